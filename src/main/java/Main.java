/*
 * MIDlet entry point that creates one GameScreen on its Display. startApp makes the screen current
 * and starts its thread, and destroyApp marks it destroyed before stopping the thread.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet {

    private GameScreen game;
    public Display display = Display.getDisplay(this);

    public Main() {
        game = new GameScreen(this, display);
    }

    static {
        System.gc();
    }

    public final void startApp() {
        display.setCurrent(game);
        game.startThread();
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        game.destroyed = true;
        game.stopThread();
    }
}
