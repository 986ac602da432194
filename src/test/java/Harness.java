import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;

/**
 * Starts the MIDlet once per test class (Surefire forks a JVM a class) in MicroEmulator's
 * headless runner, with the game classes on the system class loader, and drives it by keys.
 */
public abstract class Harness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static Main midlet;
    static GameScreen game;

    @BeforeClass
    public static void startEmulator() throws Exception {
        // Static fields keep the MIDlet for the other tests of the class.
        if (game != null) {
            return;
        }
        // RMS is kept in memory, and the game classes load on the system class loader so the casts
        // below match. The screen is 240x320.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320", "Main"});
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s until the MIDlet shows its screen.
        while (game == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            midlet = (Main) MIDletBridge.getCurrentMIDlet();
            if (midlet != null) {
                game = (GameScreen) Display.getDisplay(midlet).getCurrent();
            }
        }
    }

    // Answers the start's "sound on?" question with the given item and waits for the main menu.
    static void startToMainMenu(int soundItem) throws Exception {
        waitMenu(9);
        while (game.menuIndex != soundItem) {
            press(DOWN);
        }
        press(FIRE);
        waitMenu(0);
    }

    static void waitMenu(int id) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        // inputMode 1 waits until the menu takes keys; the assertions check only state and menu.
        while ((game.state != 60 || game.menuId != id || game.inputMode != 1) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("state", 60, game.state);
        assertEquals("menu", id, game.menuId);
    }

    static void waitState(int state) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (game.state != state && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals("state", state, game.state);
    }

    static void press(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        game.keyReleased(keyCode);
        // Gives the game thread time to act on the key.
        Thread.sleep(250);
    }

    // Picks the menu item with the given text: moves the cursor there and selects it.
    static void choose(String item) throws Exception {
        // Bounded by the item count, so a missing item fails the assertion instead of looping.
        int tries = game.menuItems.length;
        while (!item.equals(game.menuItems[game.menuIndex]) && --tries >= 0) {
            press(DOWN);
        }
        assertEquals(item, game.menuItems[game.menuIndex]);
        press(FIRE);
    }

    static boolean hasItem(String item) {
        for (int i = 0; i < game.menuItems.length; i++) {
            if (item.equals(game.menuItems[i])) {
                return true;
            }
        }
        return false;
    }
}
