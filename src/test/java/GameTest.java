import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

public class GameTest {
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Main"});
        long end = System.currentTimeMillis() + 20000;
        while (game == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            Main midlet = (Main) MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                game = (GameScreen) Display.getDisplay(midlet).getCurrent();
            }
        }
    }

    static void waitFor(int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (game.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(state, game.state);
    }

    static void waitMenu(int id) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while ((game.state != 60 || game.optionIndex != id || game.pendingCue != 1) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(60, game.state);
        assertEquals(id, game.optionIndex);
    }

    static void press(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        Thread.sleep(150);
    }

    @Test
    public void startReachesMainMenu() throws Exception {
        waitMenu(9);
        press(-5);
        waitMenu(0);
        assertEquals("New game", game.menuItems[game.menuIndex]);
        Image image = Image.createImage(240, 300);
        game.paint(image.getGraphics());
    }
}
