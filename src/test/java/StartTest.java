/*
 * Checks that the game reaches its main menu with a map image and sound level 30, then that UP and
 * DOWN move the menu selection.
 */
import org.junit.Test;

import static org.junit.Assert.*;

public class StartTest extends Harness {

    @Test
    public void startShowsSplashesSoundQuestionLoadingThenMainMenu() throws Exception {
        waitState(90);
        assertNotNull(game.mapImage);
        startToMainMenu(0);
        assertEquals(30, game.soundLevel);
        assertArrayEquals(new String[] {"New game", "Help", "More", "Exit"}, game.menuItems);
        press(DOWN);
        assertEquals(1, game.menuIndex);
        // From index 1, two UP presses give 3, so UP wraps from the first item to the last of the
        // four.
        press(UP);
        press(UP);
        assertEquals(3, game.menuIndex);
    }
}
