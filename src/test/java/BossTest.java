import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.*;

/**
 * The boss stages and the ending by keys in one running MIDlet, then the rules they rest on.
 * Hits are aimed: between two frames of the game loop the flying ball is put just below a cell the boss can be
 * hit on (GameEngine's private tracks and grids, read through reflection), moving up with it, and the ball's own
 * update in the game thread runs into the cell. Private progress (stage, records, unlocked planets) is set
 * through reflection where keys would take minutes. The boss scripts keep their own pace: about five minutes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BossTest extends Harness {

    /**
     * Tests share one MIDlet; only the first needs to answer the start's question.
     */
    @Before
    public void started() throws Exception {
        if (!game.running) {
            startToMainMenu(1);
        }
    }

    @Test
    public void bossHitsWavesAndBarWinClearsThePlanetOpensTheNextAndNamesTheRecord() throws Exception {
        debug("Skip stage: key 0");
        Method reset = GameScreen.class.getDeclaredMethod("resetProgress", boolean.class);
        reset.setAccessible(true);
        reset.invoke(game, false);    // progress as a first start has it: planets 1 and 2 open
        // This writes through to the field only because recordScores is an int[]. Zero makes the
        // new score a record.
        ints("recordScores")[0] = 0;
        newGame(0);
        waitTitle("Level 1-1");
        set("stageIndex", 7);    // the planet's last stage
        press(FIRE);
        waitState(0);
        press('0');
        waitTitle("Stage clear!");
        press(FIRE);
        waitTitle("Boss stage");
        assertEquals(0, GameEngine.hitCount);
        assertEquals(16, GameEngine.hitsNeeded);
        press(FIRE);
        waitState(0);
        beat();
        press(FIRE);
        waitState(52);
        // The fixed 5000 also needs the score to start at 0 here.
        assertEquals(game.labelsB[31], game.topText);
        assertEquals("7 waves x 500 + 1500 for the last", 5000, ints("score")[0]);
        assertEquals("Ferros opens: one planet cleared", 2, ints("newlyUnlocked")[0]);
        press(SOFT_LEFT);
        waitState(31);
        press('2');
        press(SOFT_LEFT);
        // The record is named. The carousel must finish sliding before it is read.
        waitFor(() -> game.state == 50 && game.slideDelta == 0 && game.pendingSlide == 0, 10);
        assertEquals("the carousel moves on", 1, game.selectedSlot);
        assertEquals(5000, ints("recordScores")[0]);
        slide(2);
        // softKeyIcon 0 is shown for a choosable planet and 2 for a locked one.
        assertEquals("Ferros can be chosen", 0, game.softKeyIcon(0));
        slide(3);
        assertEquals("Numeria stays locked", 2, game.softKeyIcon(0));
        press(SOFT_LEFT);
        waitMenu(0);
    }

    @Test
    public void endingAfterTheLastPlanetsBossTypesItsPagesExplodesAndReturnsToTheMenus() throws Exception {
        debug("Unlock planets");
        // Opening on planet 5 spares newGame any slides.
        game.selectedSlot = 5;    // the carousel opens on it
        newGame(5);
        waitTitle("Level 6-1");
        set("stageIndex", 7);
        press(FIRE);
        waitState(0);
        press('0');
        waitTitle("Stage clear!");
        press(FIRE);
        waitTitle("Final boss");
        press(FIRE);
        waitState(0);
        press('0');    // the debug skip: the boss crumbles
        waitTitle("Stage clear!");
        press(FIRE);
        waitState(52);
        press(SOFT_LEFT);
        waitState(70);
        assertEquals(6, game.stageTexts.length);
        waitFor(() -> game.state == 71, 40);
        assertEquals("after three pages", 2, ints(StarMapCanvas.class, "stageIndex")[0]);
        assertEquals(6, engine("level"));
        waitFor(() -> GameEngine.allRemoved && GameEngine.activeCount == 0, 20);
        waitFor(() -> game.state == 72, 40);
        assertEquals(5, ints(StarMapCanvas.class, "stageIndex")[0]);
        assertEquals("OK", 1, game.softKeyIcon(0));
        press(SOFT_LEFT);
        waitMenu(0);
    }

    @Test
    public void rulesBoss4EndsOnKey0WhileTwoDecoyLanesShowOneSheet() throws Exception {
        debug("Skip stage: key 0");
        debug("Unlock planets");
        bossTest(2);
        assertEquals(4, engine("level"));
        boolean[] active = (boolean[]) engine("active");
        FrameSequence[] frames = (FrameSequence[]) engine("frames");
        long end = System.currentTimeMillis() + 30000;
        // Keeps aiming until lane 2 is active and at least two of lanes 0..2 show the same frame.
        while (!active[2] || frames[0].current() != frames[1].current() && frames[1].current() != frames[2].current()
                && frames[0].current() != frames[2].current()) {
            assertTrue("no decoy lanes", System.currentTimeMillis() < end);
            aim();
        }
        press('0');
        waitFor(() -> GameEngine.allRemoved && GameEngine.activeCount == 0, 10);
        waitTitle("Stage clear!");
        toMenu();
    }

    @Test
    public void rulesEachBossScriptReachesItsEndOnItsData() throws Exception {
        debug("Unlock planets");
        for (int planet = 1; planet < 6; planet++) {
            bossTest(planet);
            beat();
            toMenu();
        }
    }

    @Test
    public void rulesTracksMoveTheirWholeWayAndLoopAsOften() throws Exception {
        Tween track = new Tween(game);
        track.setCell(200, 100);
        track.setSpeed(0, 0, -2, -10);
        steps(track);
        assertEquals("turned back by 10", 90, track.accumY);
        track.setCell(0, 100);
        track.setSpeed(0, 0, 2, 10);
        steps(track);
        assertEquals("turned at the centre by 10", 110, track.accumY);
        track.setOffsets(new byte[] {1, 2}, null);
        steps(track);
        track.setCell(200, 0);
        track.setSpeed(20, 40, 0, 0);
        steps(track);
        assertEquals("after a path, out by 40", 240, track.accumX);
        FrameSequence frames = new FrameSequence();
        frames.play(new byte[] {0, 1}, 1, 2);
        for (int i = 0; i < 10; i++) {
            frames.advance();
        }
        assertEquals("two loops, then the last frame", 2, frames.loopCount);
        assertEquals(1, frames.current());
    }

    // --- helpers ---

    static void steps(Tween track) {
        // The cap of 20 steps turns a track that never finishes into a failed assertion.
        for (int i = 0; i < 20 && !track.finished; i++) {
            track.step();
        }
        assertTrue(track.finished);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(Check check, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.ok()) {
            assertTrue("timed out in state " + game.state, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void waitTitle(String text) throws Exception {
        waitFor(() -> game.state == 20 && text.equals(game.centerText), 20);
    }

    static Object field(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.set(game, value);
        }
        // GameEngine's fields are static, so they are read without an instance.
        return f.get(c == GameEngine.class ? null : game);
    }

    static Object engine(String name) throws Exception {
        return field(GameEngine.class, name, null);
    }

    static int[] ints(String name) throws Exception {
        return ints(GameScreen.class, name);
    }

    static int[] ints(Class<?> c, String name) throws Exception {
        Object v = field(c, name, null);
        // A scalar comes back boxed in a new one-element array; writes to that copy never reach
        // the field.
        return v instanceof int[] ? (int[]) v : new int[] {(Integer) v};
    }

    static void set(String name, int value) throws Exception {
        field(GameScreen.class, name, value);
    }

    static void debug(String item) throws Exception {
        // The Debug item shows only after '#' has toggled it on.
        if (!hasItem("Debug")) {
            press('#');
            waitMenu(0);
        }
        choose("Debug");
        waitMenu(4);
        choose(item);
        // Boss test leads to the carousel, not back to menu 0.
        if (!item.equals("Boss test")) {
            waitMenu(0);
        }
    }

    static void slide(int planet) throws Exception {
        press(planet > game.selectedSlot ? RIGHT : LEFT);
        waitFor(() -> game.state == 50 && game.slideDelta == 0 && game.pendingSlide == 0
                && game.selectedSlot == planet, 10);
    }

    // From the main menu: the planet carousel, the planet, its info page, and the start of its first stage.
    static void newGame(int planet) throws Exception {
        choose("New game");
        // A question may come first, and it is answered Yes.
        waitFor(() -> game.state == 50 || game.state == 60 && game.menuId == 5 && game.inputMode == 1, 10);
        if (game.state == 60) {
            choose("Yes");
        }
        waitFor(() -> game.state == 50 && game.slideDelta == 0 && game.pendingSlide == 0, 10);
        while (game.selectedSlot != planet) {
            slide(planet > game.selectedSlot ? game.selectedSlot + 1 : game.selectedSlot - 1);
        }
        press(SOFT_LEFT);
        waitState(51);
        press(SOFT_LEFT);
    }

    // The debug menu's boss test: the chosen planet's boss stage, past its title.
    static void bossTest(int planet) throws Exception {
        debug("Boss test");
        waitFor(() -> game.state == 50 && game.slideDelta == 0 && game.pendingSlide == 0, 10);
        game.selectedSlot = planet;
        press(SOFT_LEFT);
        waitState(51);
        press(SOFT_LEFT);
        // Planet 5 has its own title; the others share one.
        waitTitle(game.labelsB[planet == 5 ? 29 : 28]);
        assertEquals(GameEngine.order[planet], engine("level"));
        press(FIRE);
        waitState(0);
    }

    // From a boss test's "Stage clear!": a record is named, then "Try again?" No, and the main menu.
    static void toMenu() throws Exception {
        press(FIRE);
        // State 31 asks for a name only when the score is a record.
        waitFor(() -> game.state == 31 || game.state == 60 && game.menuId == 6, 10);
        if (game.state == 31) {
            press('2');
            press(SOFT_LEFT);
        }
        waitMenu(6);
        choose("No");
        waitMenu(0);
    }

    // Waits for the end of a frame of the game loop (it sleeps about 90 ms after each).
    static void nextFrame() throws Exception {
        long t = game.frameTime;
        while (game.frameTime == t) {
            Thread.sleep(2);
        }
        // Lands inside the loop's pause, before the next update.
        Thread.sleep(40);
    }

    static int wait;

    // A frame on, and at least three after the last aim (a hit registers two updates after it is made; one ball never
    // hits sooner), puts the flying ball 40 units below a cell of the current target type on an active track, moving
    // up with the track, so that its next update runs into the cell; with no such cell it parks the ball, still and
    // out of play, far out (where boss 4 looks for it).
    static void aim() throws Exception {
        nextFrame();
        BumpVisual b = BumpVisual.peekPool();
        // Aims only every third frame, so a hit registers before the next one is set up.
        if (--wait > 0) {
            return;
        }
        if (b == null || b.state != 2) {
            // State 1 means the ball is waiting to be launched.
            if (b != null && b.state == 1) {
                press(FIRE);
            }
            return;
        }
        int type = (Integer) engine("targetType");
        int level = (Integer) engine("level");
        boolean[] active = (boolean[]) engine("active");
        FrameSequence[] frames = (FrameSequence[]) engine("frames");
        Tween[] movers = (Tween[]) engine("movers");
        byte[][] overlays = (byte[][]) engine("overlayGrids");
        // Tracks are tried from 3 down; the first with a matching cell wins.
        for (int t = 3; t >= 0; t--) {
            int ov = active[t] && type >= 0 ? ((byte[][]) engine("overlayIndex"))[level][frames[t].current()] : -1;
            int first = -1;
            int last = -1;
            // Each grid is 28x28 = 784 cells.
            for (int c = 0; ov >= 0 && c < 784; c++) {
                if (overlays[ov][c] == type) {
                    last = c;
                    first = first < 0 ? c : first;
                }
            }
            if (first >= 0) {
                // The middle of the matching span is used if it matches too; otherwise the first
                // match.
                int c = overlays[ov][(first + last) / 2] == type ? (first + last) / 2 : first;
                Tween m = movers[t];
                b.velocityX = m.deltaX;
                // Moves with the track plus 40 upward, which covers the 40 units it is placed
                // below the cell.
                b.velocityY = m.deltaY - 40;
                // Cells are 32 wide on a grid centred on the track, so half of 28*32 is 448.
                // Example: cell 29 is column 1, row 1, giving x = posX-448+32+16 = posX-400.
                b.x = m.posX - 448 + c % 28 * 32 + 16;
                b.y = m.posY - 448 + c / 28 * 32 + 16 + 40;
                b.dying = false;
                wait = 3;
                return;
            }
        }
        b.velocityX = 0;
        b.velocityY = 0;
        b.x = 0;
        b.y = -680;
        b.dying = true;
    }

    // Launches the ball and hits the boss until its script is done: the bar empty, then the crumble and "Stage clear!".
    static void beat() throws Exception {
        long end = System.currentTimeMillis() + 120000;
        int hits = 0;
        boolean debris = false;
        while (!GameEngine.levelDone) {
            assertTrue("boss " + engine("level") + " not beaten", System.currentTimeMillis() < end);
            // Fails if two hits count between two checks.
            assertTrue("one hit at a time", GameEngine.hitCount - hits <= 1);
            hits = GameEngine.hitCount;
            debris |= GameEngine.activeCount > 0;
            aim();
        }
        assertTrue("hits break cells away", debris);
        assertTrue("the removal starts at its slowest pace", (Integer) engine("waveIndex") < 4);
        assertEquals("the bar is empty", GameEngine.hitsNeeded, GameEngine.hitCount);
        waitFor(() -> GameEngine.allRemoved && GameEngine.activeCount == 0, 20);
        waitTitle("Stage clear!");
    }
}
