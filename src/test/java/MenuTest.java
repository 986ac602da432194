/*
 * Walks the menus of one running MIDlet through six tests that JUnit runs in name order, each
 * starting where the previous one left the screen. For example, b_ ends in menu 2, where c_ picks
 * Options, and d_ leaves the Debug item shown for f_ to use. The Harness helpers press key codes
 * and poll the game's state, menu id and menu items, so every step waits for its screen before the
 * next key. The last test writes the save on exit, then builds a fresh GameScreen on the same
 * MIDlet to read it back.
 */
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

// The menus, texts, options, pause, save and exit, in one running MIDlet, in order.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends Harness {

    @Test
    public void a_menusMoveSelectAndGoBack() throws Exception {
        // Item 1 of the opening sound question leaves the sound at level 0; f_ later answers with
        // item 0 instead.
        startToMainMenu(1);
        assertEquals(0, game.soundLevel);
        assertEquals(0, game.softKeyIcon(0));
        choose("More");
        waitMenu(2);
        assertEquals(2, game.softKeyIcon(1));
        press(SOFT_RIGHT);
        waitMenu(0);
        choose("Exit");
        // The Exit confirmation opens with its cursor on No, so FIRE alone cancels it.
        waitMenu(7);
        assertEquals("No", game.menuItems[game.menuIndex]);
        press(FIRE);
        waitMenu(0);
    }

    @Test
    public void b_helpScrollsAndAboutShowsTheVersion() throws Exception {
        choose("Help");
        waitState(61);
        // Help opens at the top with scroll flags 2, and one DOWN must change them to 3.
        assertEquals(2, game.scrollFlags());
        press(DOWN);
        assertEquals(3, game.scrollFlags());
        press(SOFT_LEFT);
        waitMenu(0);
        choose("More");
        waitMenu(2);
        choose("About");
        waitState(61);
        assertEquals(1, game.scrollTextId);
        // An index above 0 needs the version from the application descriptor inside the third
        // About line after some leading text, not at its very start.
        assertTrue(game.labelsB[2].indexOf(String.valueOf(midlet.getAppProperty("MIDlet-Version"))) > 0);
        press(SOFT_LEFT);
        waitMenu(2);
        choose("Power-ups");
        waitState(61);
        assertEquals(2, game.scrollTextId);
        press(SOFT_LEFT);
        waitMenu(2);
    }

    @Test
    public void c_optionsToggleSoundAndVibration() throws Exception {
        choose("Options");
        waitMenu(3);
        // Choosing the off entry turns sound on at level 30 and rewrites that same entry in place,
        // so the cursor still stands on it and RIGHT brings the level back to 0.
        choose("Sound: off");
        assertEquals(30, game.soundLevel);
        assertEquals("Sound: on", game.menuItems[game.menuIndex]);
        press(RIGHT);
        assertEquals(0, game.soundLevel);
        choose("Vibration: off");
        // Vibration stays on for the rest of the class; f_ checks that it survives the save and
        // the restart.
        assertTrue(game.vibrationOn);
        assertEquals("Vibration: on", game.menuItems[game.menuIndex]);
        choose("Language");
        waitMenu(10);
        choose("English");
        waitMenu(2);
    }

    @Test
    public void d_debugMenuToggleAndUnlockAll() throws Exception {
        press(SOFT_RIGHT);
        waitMenu(0);
        // '#' shows the Debug item, a repeated '#' hides it, and a third shows it again, so it is
        // there for the choices below and for f_.
        assertFalse(hasItem("Debug"));
        game.keyPressed('#');
        game.keyReleased('3');    // Shift let go first: the emulator hands each later '#' on as a repeat
        Thread.sleep(250);
        waitMenu(0);
        assertTrue(hasItem("Debug"));
        game.keyRepeated('#');
        Thread.sleep(250);
        waitMenu(0);
        assertFalse(hasItem("Debug"));
        game.keyRepeated('#');
        Thread.sleep(250);
        waitMenu(0);
        assertTrue(hasItem("Debug"));
        choose("Debug");
        waitMenu(4);
        // Going 1, then LEFT twice, still reads 0, so the sound test does not go below 0.
        assertEquals("Sound test: 0", game.menuItems[0]);
        press(RIGHT);
        assertEquals("Sound test: 1", game.menuItems[0]);
        press(LEFT);
        press(LEFT);
        assertEquals("Sound test: 0", game.menuItems[0]);
        // FIRE on this entry keeps menu 4 open, unlike Unlock planets below.
        press(FIRE);
        assertEquals(4, game.menuId);
        choose("Unlock planets");
        waitMenu(0);
        choose("New game");
        waitState(50);
        // After the unlock, slots 1 to 5 are each reached. The slot is read only once slideDelta
        // and pendingSlide are both 0, so the carousel has stopped, and every planet must offer
        // icon 0 on the left soft key.
        for (int planet = 1; planet < 6; planet++) {
            press(RIGHT);
            while (game.slideDelta != 0 || game.pendingSlide != 0) {
                Thread.sleep(20);
            }
            assertEquals(planet, game.selectedSlot);
            assertEquals(0, game.softKeyIcon(0));
        }
        press(SOFT_RIGHT);
        waitMenu(0);
    }

    @Test
    public void e_pauseMenuResumeAndHideNotify() throws Exception {
        choose("New game");
        waitState(50);
        press(SOFT_LEFT);
        waitState(51);
        press(SOFT_LEFT);
        waitState(20);
        // The title counts the carousel slot from 1, so slot 0 reads Level 1-1.
        assertEquals("Level " + (game.selectedSlot + 1) + "-1", game.centerText);
        press(FIRE);
        waitState(0);
        press(SOFT_LEFT);
        waitMenu(1);
        choose("Resume");
        waitState(0);
        press(SOFT_LEFT);
        waitMenu(1);
        choose("Main menu");
        waitMenu(0);
        // Leaving through the pause menu adds Resume to the main menu, and it goes straight back
        // to state 0.
        choose("Resume");
        waitState(0);
        // hideNotify, as when the phone hides the canvas, moves the game to state 80; FIRE brings
        // play back.
        game.hideNotify();
        waitState(80);
        press(FIRE);
        waitState(0);
    }

    @Test
    public void f_exitSavesAndContinueResumesTheSavedStage() throws Exception {
        press(SOFT_LEFT);
        waitMenu(1);
        choose("Main menu");
        waitMenu(0);
        choose("Debug");
        waitMenu(4);
        choose("Skip stage: key 0");
        waitMenu(0);
        // The score is read before the 500 points are added; PlayTest.intOf reads the private
        // field by reflection.
        int score = PlayTest.intOf("score");
        game.applyPowerUp(0, 0);    // 500 points, shown as they drain in
        choose("Resume");
        waitState(0);
        press('0');
        waitState(20);
        assertEquals("Stage clear!", game.centerText);
        int cleared = PlayTest.intOf("score");
        // The window accepts the 500 points plus under 100 earned otherwise, e.g. from 1200 only
        // 1700 to 1799, so points counted twice fail.
        assertTrue("the pending points count once: " + (cleared - score), cleared >= score + 500 && cleared < score + 600);
        press(FIRE);
        waitState(20);
        // Stage two of the same planet is kept to compare with what Continue opens after the
        // restart.
        String stage = "Level " + (game.selectedSlot + 1) + "-2";
        assertEquals(stage, game.centerText);
        press(SOFT_LEFT);
        waitState(0);
        press(SOFT_LEFT);
        waitMenu(1);
        choose("Main menu");
        waitMenu(0);
        choose("Exit");
        waitMenu(7);
        choose("Yes");
        long end = System.currentTimeMillis() + 10000;
        // Polls up to 10 seconds for record 0 to exist, then allows another 500 ms before the
        // screen is replaced.
        while (game.readRecord(0) == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        Thread.sleep(500);

        // The new screen knows only what the record store kept, which the launch option holds in
        // memory for this JVM.
        game = new GameScreen(midlet, midlet.display);
        midlet.display.setCurrent(game);
        game.startThread();
        // Item 0 answers the sound question this time; vibration must still be on from c_, and the
        // save must offer Continue.
        startToMainMenu(0);
        assertTrue(game.vibrationOn);
        assertTrue(hasItem("Continue"));
        choose("Continue");
        waitState(20);
        assertEquals(stage, game.centerText);
    }
}
