/*
 * Plays stages through key presses and, where keys alone would take too long, by writing ball,
 * block and counter fields directly. Each test starts from the main menu through backToMainMenu,
 * which finds the way back from whatever state the last test left. The tests run in name order, so
 * f_, which hands the MIDlet to the host's launcher, comes last. shoot aims the ball by placing it
 * beside a chosen block and sending it inward, free checks that nothing else is on that path, and
 * waitBounce waits for the ball to turn back. field, intOf, ints and setInt reach private members
 * by reflection, and RulesTest calls these same static helpers.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.launcher.Launcher;

import static org.junit.Assert.*;

/**
 * The planet carousel, a stage, power-ups, planet rules, time up and records, and the host closing the
 * game, driven by keys; RulesTest uses the helpers here. Private counters (score,
 * lives, timer, records) are read, and where reaching them by keys would take minutes set, through
 * reflection.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends Harness {

    @Before
    public void toMainMenu() throws Exception {
        backToMainMenu();
    }

    // From the start, a stage, a menu or the planet pages back to the main menu.
    static void backToMainMenu() throws Exception {
        // When game.running is false, the sound question is answered first, with item 1.
        if (!game.running) {
            startToMainMenu(1);
        }
        // The walk fails after 30 seconds, naming the state it was stuck in.
        long end = System.currentTimeMillis() + 30000;
        while (game.state != 60 || game.menuId != 0 || game.inputMode != 1) {
            assertTrue("back to the main menu from state " + game.state, System.currentTimeMillis() < end);
            int s = game.state;
            // In an open menu, No is taken before Main menu, so a yes/no question is declined. Any
            // other menu is left with SOFT_RIGHT.
            if (s == 60 && game.inputMode == 1) {
                if (hasItem("Main menu") || hasItem("No")) {
                    choose(hasItem("No") ? "No" : "Main menu");
                } else {
                    press(SOFT_RIGHT);
                }
            } else if (s == 31) {
                // State 31 is the name entry e_ types in; a key and then SOFT_LEFT move on from
                // it, as at the end of e_.
                press('2');
                press(SOFT_LEFT);
            } else if (s == 0 || s == 20 || s == 30 || s == 80 || (s == 50 || s == 51) && game.softKeyIcon(0) == 2) {
                press(SOFT_LEFT);
            } else if (s == 50 || s == 51) {
                press(SOFT_RIGHT);
            } else {
                // Any other state is passing, so the loop only waits for it to change.
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void a_carouselLocksPlanetsAndOpensTheInfoPage() throws Exception {
        choose("New game");
        waitState(50);
        // The bottom line names the planet: labelsB[5] on slot 0, then 6 and 7 as the carousel
        // turns.
        assertEquals(game.labelsB[5], game.bottomText);
        assertEquals("select", 0, game.softKeyIcon(0));
        slide(RIGHT, 1);
        assertEquals(game.labelsB[6], game.bottomText);
        assertNull(game.messageText);
        slide(RIGHT, 2);
        assertEquals(game.labelsB[7], game.bottomText);
        assertEquals(game.labelsB[38], game.messageText);
        assertEquals("no select on a locked planet, back instead", 2, game.softKeyIcon(0));
        // SOFT_LEFT on a locked planet leads back to the main menu, and reopening New game keeps
        // the carousel on slot 2.
        press(SOFT_LEFT);
        waitMenu(0);
        choose("New game");
        waitState(50);
        assertEquals(2, game.selectedSlot);
        slide(LEFT, 1);
        slide(LEFT, 0);
        press(SOFT_LEFT);
        waitState(51);
        assertEquals(game.labelsB[26], game.topText);
        assertEquals(0, intOf("levelIndex"));
        // The info page is drawn into a 240 by 300 image, and single pixels at x 120 are read at y
        // 200, inside the panel, and at y 262, below its edge at 258; the colours must differ.
        Image page = Image.createImage(240, 300);
        game.drawInfo(page.getGraphics(), 0, "", 0);
        int[] panel = new int[2];
        page.getRGB(panel, 0, 1, 120, 200, 1, 1);
        page.getRGB(panel, 1, 1, 120, 262, 1, 1);
        assertNotEquals("the panel stops at its bottom edge (258)", panel[0], panel[1]);
        press(SOFT_RIGHT);
        waitState(50);
    }

    @Test
    public void b_stageAppearsLaunchesTurnsScoresAndLeadsToTheNext() throws Exception {
        game.selectedSlot = 0;    // the carousel opens on the first planet
        choose("New game");
        // New game may first ask in menu 5; Yes goes on to the carousel.
        waitFor(() -> game.state == 50 || game.state == 60 && game.menuId == 5 && game.inputMode == 1);
        if (game.state == 60) {
            choose("Yes");
        }
        waitState(50);
        press(SOFT_LEFT);
        waitState(51);
        press(SOFT_LEFT);
        waitFor(() -> game.state == 1);
        assertTrue(Actor.spriteCount > 0);
        assertFalse("blocks appear over several frames", Actor.drawOrderReady);
        waitState(20);
        assertEquals("Level 1-1", game.centerText);
        // timeLeft holds minutes times 100 plus seconds, as e_ shows with 100 for 1:00. So 500 is
        // 5:00, and the 459 awaited below is 4:59, one second after launch.
        assertEquals(500, intOf("timeLeft"));
        press(FIRE);
        waitBall(1);
        assertEquals(game.labelsB[50], game.messageText);
        Thread.sleep(300);
        assertEquals("the timer waits for the launch", 500, intOf("timeLeft"));
        int view = game.ringAngle;
        press(FIRE);
        // The second FIRE launches; the pooled ball reaching state 2 or beyond marks the flight.
        waitFor(() -> BumpVisual.peekPool() != null && BumpVisual.peekPool().state >= 2);
        waitFor(() -> intOf("timeLeft") == 459);
        hold(LEFT, 600);
        // Adding 256 before the modulo lets a turn across 0 count as small, e.g. from 250 to 10
        // gives (10 − 250 + 256) % 256 = 16. The 10 to 127 window rules out no turn and a turn the
        // other way.
        int turned = (game.ringAngle - view + 256) % 256;
        assertTrue("LEFT turns the paddles clockwise: " + turned, turned > 10 && turned < 128);
        view = game.ringAngle;
        hold(RIGHT, 600);
        // The subtraction is reversed, so the same window checks the opposite direction.
        turned = (view - game.ringAngle + 256) % 256;
        assertTrue("RIGHT turns them back: " + turned, turned > 10 && turned < 128);
        int live = Actor.liveCount;
        // Breaking one plain block must lower liveCount by exactly one and then raise the score.
        shoot(t -> t.type == 0);
        waitFor(() -> Actor.liveCount == live - 1);
        waitFor(() -> intOf("score") > 0);
        int score = intOf("score");
        int lives = intOf("livesLeft");
        Actor.liveCount = 0;    // as when the last block breaks
        waitState(20);
        assertEquals(game.labelsB[30], game.centerText);
        press(FIRE);
        waitFor(() -> game.state == 1);
        // The next stage has index 1 and carries score and lives over unchanged.
        assertEquals(1, intOf("stageIndex"));
        assertEquals(score, intOf("score"));
        assertEquals(lives, intOf("livesLeft"));
    }

    @Test
    public void c_capsuleFromAType3BlockFliesToAPaddleAndActs() throws Exception {
        startStage(0);
        Actor cover = shoot(t -> t.type == 0 && nextTo(t, 3));    // opens the way to a type-3 block
        waitFor(() -> cover.dead);
        // Score and lives are noted after the cover falls, so the capsule's effect is measured
        // from here.
        int score = intOf("score");
        int lives = intOf("livesLeft");
        Actor block = shoot(t -> t.type == 3);
        // angleFromVector gives the block's angle about the centre from its position and
        // approximate distance.
        int angle = game.angleFromVector(block.x, block.y, GameScreen.approxLength(block.x, block.y));
        // The double modulo keeps the result within 0 to 255 when the difference is negative: 10 −
        // 40 gives (−30 % 256 + 256) % 256 = 226.
        game.ringAngle = ((angle - game.playerX[0]) % 256 + 256) % 256;    // a paddle where the capsule comes out
        waitFor(() -> block.dead);
        waitFor(() -> kindOf(game.messageText) >= 0);
        int kind = kindOf(game.messageText);
        // Kind 0 adds at least 500 points and kind 1 one life; any other kind stores a count and
        // takes the first HUD slot.
        if (kind == 0) {
            assertTrue(intOf("score") >= score + 500);
        } else if (kind == 1) {
            assertEquals(lives + 1, intOf("livesLeft"));
        } else {
            assertTrue(ints("itemCounts")[kind] > 0);
            assertEquals("HUD slot", kind, ((int[]) field(StarMapCanvas.class, game, "slotOccupants"))[0]);
        }
    }

    @Test
    public void d_planet4BreaksNumberedBlocksInOrderWithHints() throws Exception {
        // Index 3 is the fourth planet, whose stage sets Actor.lockSlot.
        startStage(3);
        assertTrue(Actor.lockSlot);
        press(FIRE);
        // The hint is labelsB[63] with labelsB[66] put in for %rule%, and it shows once FIRE is
        // pressed.
        waitFor(() -> hint(game.labelsB[66]).equals(game.messageText));
        flyingBall();
        int live = Actor.liveCount;
        // Slot 3 is block no. 4; hit while a slot-0 block stands, it must send the ball back
        // unbroken.
        Actor wrong = shoot(t -> t.type == 0 && t.slot == 3);
        waitBounce();
        assertFalse("block no. 4 holds while no. 1 stands", wrong.dead);
        assertEquals(live, Actor.liveCount);
        // Slot-0 blocks are broken one at a time until minSlot moves to 1; the hint then changes
        // to labelsB[67].
        while (Actor.minSlot == 0) {
            Actor first = shoot(t -> t.type == 0 && t.slot == 0);
            waitFor(() -> first.dead);
        }
        assertEquals(1, Actor.minSlot);
        waitFor(() -> hint(game.labelsB[67]).equals(game.messageText));
    }

    @Test
    public void e_timeUpAndGameOverLeadToNameEntryOrRetryAndRecords() throws Exception {
        startStage(0);
        int live = Actor.liveCount;
        shoot(t -> t.type == 0);
        waitFor(() -> Actor.liveCount < live);
        setInt("timeLeft", 100);    // 1:00
        setInt("secondTicks", 0);
        // Both counters run down together: one second after both are set to 1:00, each reads 59.
        waitFor(() -> intOf("timeLeft") == 59);
        assertEquals("0:59 after 1:00", 59, intOf("secondTicks"));
        // With one second left and the top record cleared to 0, time runs out and any positive
        // score takes the first record.
        setInt("timeLeft", 1);
        setInt("secondTicks", 1);
        ints("recordScores")[0] = 0;
        waitState(20);
        assertEquals(game.labelsB[32], game.centerText);
        assertEquals(0, intOf("timeLeft"));
        int score = intOf("score");
        assertTrue(score > 0);
        press(FIRE);
        waitState(31);
        Thread.sleep(200);
        while (game.softKeyIcon(1) == 4) {
            press(SOFT_RIGHT);
        }
        press('2');
        press('2');
        // The keys around this pause must leave the name BF in the first record, as checked once
        // menu 6 opens.
        Thread.sleep(1100);
        press('6');
        press(SOFT_RIGHT);
        press('3');
        press('3');
        press('3');
        press(SOFT_LEFT);
        waitMenu(6);
        assertArrayEquals(new String[] {"Yes", "No"}, game.menuItems);
        assertEquals("BF", ((String[]) field(GameScreen.class, game, "recordNames"))[0]);
        assertEquals(score, ints("recordScores")[0]);
        // Yes in menu 6 restarts stage 1-1 with 3 lives and a score of 0.
        choose("Yes");
        waitFor(() -> game.state == 20 && "Level 1-1".equals(game.centerText));
        assertEquals(3, intOf("livesLeft"));
        assertEquals(0, intOf("score"));
        press(FIRE);
        // With one life set, losing the ball leaves 0 lives and a fresh ball; losing that one ends
        // the game with livesLeft at −1.
        setInt("livesLeft", 1);
        loseBall();
        waitFor(() -> intOf("livesLeft") == 0 && BumpVisual.ballCount == 1);
        waitBall(1);
        loseBall();
        waitState(20);
        assertEquals(game.labelsB[33], game.centerText);
        assertEquals(-1, intOf("livesLeft"));
        press(FIRE);
        // No in menu 6 returns to the main menu, where Records opens state 30.
        waitMenu(6);
        choose("No");
        waitMenu(0);
        choose("More");
        waitMenu(2);
        choose("Records");
        waitState(30);
        assertEquals(game.labels[9], game.topText);
    }

    // File > Close MIDlet: the host destroys the MIDlet and starts its launcher (runs last).
    @Test
    public void f_closingFromThePhoneSavesTheReachedStage() throws Exception {
        startStage(0);
        Actor.liveCount = 0;    // as when the last block breaks
        waitState(20);
        press(FIRE);
        waitFor(() -> intOf("stageIndex") == 1);
        // The emulator's startLauncher is called by reflection with this MIDlet's context, the
        // same step the host's Close takes.
        Method close = Common.class.getDeclaredMethod("startLauncher", MIDletContext.class);
        close.setAccessible(true);
        close.invoke(MIDletBridge.getMicroEmulator(), MIDletBridge.getMIDletContext(midlet));
        // The save's second int must become 1, the stage index reached; the first int is skipped.
        waitFor(() -> {
            DataInputStream save = new DataInputStream(new ByteArrayInputStream(game.readRecord(0)));
            save.readInt();
            return save.readInt() == 1;
        });
        Thread.sleep(500);
        assertTrue("the host's launcher still runs", MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    // --- helpers ---

    interface Check {
        /**
         * A condition polled by waitFor; an exception it throws ends the wait and fails the test.
         */
        boolean ok() throws Exception;
    }

    /**
     * Chooses which block shoot aims at.
     */
    interface Pick {
        boolean ok(Actor block) throws Exception;
    }

    static void waitFor(Check check) throws Exception {
        // Polls every 20 ms and fails after 15 seconds, naming the game's state.
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            assertTrue("timed out in state " + game.state, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    static void hold(int keyCode, int millis) throws Exception {
        // The key stays down for the whole period between press and release; 150 ms follow before
        // returning.
        game.keyPressed(keyCode);
        Thread.sleep(millis);
        game.keyReleased(keyCode);
        Thread.sleep(150);
    }

    // Turns the carousel one planet and waits until it stands on the given one.
    static void slide(int keyCode, int slot) throws Exception {
        press(keyCode);
        // softKeyIcon(0) >= 0 also waits for the left soft key to be set for the new planet.
        waitFor(() -> game.state == 50 && game.slideDelta == 0 && game.selectedSlot == slot && game.softKeyIcon(0) >= 0);
    }

    static void startStage(int planet) throws Exception {
        startStage(planet, true);
    }

    // New game on the given planet (opened if still locked), its title, then unless told
    // otherwise FIRE past it to the ball waiting on a paddle.
    static void startStage(int planet, boolean play) throws Exception {
        ((boolean[]) field(GameScreen.class, game, "levelUnlocked"))[planet] = true;
        // At most two rounds. selectedSlot is reset when the carousel first shows, so a first
        // round can open on another planet; SOFT_RIGHT then leaves for the main menu, and the slot
        // is set again.
        for (int tries = 0; game.state != 51; tries++) {
            assertTrue("planet " + planet, tries < 2);
            game.selectedSlot = planet;    // the carousel opens on it (reset on its first showing)
            choose("New game");
            waitFor(() -> game.state == 50 || game.state == 60 && game.menuId == 5 && game.inputMode == 1);
            if (game.state == 60) {
                choose("Yes");
            }
            waitState(50);
            press(game.selectedSlot == planet ? SOFT_LEFT : SOFT_RIGHT);
            waitFor(() -> game.state == 51 || game.state == 60 && game.menuId == 0 && game.inputMode == 1);
        }
        // SOFT_LEFT on the info page opens the stage title.
        press(SOFT_LEFT);
        waitState(20);
        if (play) {
            press(FIRE);
            // The ball then waits on a paddle in state 1.
            waitBall(1);
        }
    }

    static void waitBall(int state) throws Exception {
        waitFor(() -> BumpVisual.peekPool() != null && BumpVisual.peekPool().state == state);
    }

    // The ball in flight; a ball waiting on a paddle is launched.
    static BumpVisual flyingBall() throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            BumpVisual b = BumpVisual.peekPool();
            // States 2 and 10 count as in flight. A ball in state 1 is launched with FIRE, and a
            // missing ball is waited for.
            if (b != null && (b.state == 2 || b.state == 10)) {
                return b;
            }
            assertTrue("no ball in state " + game.state, System.currentTimeMillis() < end);
            if (b != null && b.state == 1) {
                press(FIRE);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Direction of the last shot, kept for waitBounce.
     */
    static int shotX, shotY;

    // Waits until the shot ball comes back off the block it was sent at.
    static void waitBounce() throws Exception {
        BumpVisual b = BumpVisual.peekPool();
        // The shot starts against (shotX, shotY), so the dot product is negative, e.g. −40 for a
        // shot from the right with dx 1. It turns positive once the ball heads away; the wait also
        // ends if the ball leaves state 2.
        waitFor(() -> b.velocityX * shotX + b.velocityY * shotY > 0 || b.state != 2);
    }

    // Sends the flying ball straight at a block that `want` accepts, from a side no other block covers.
    static Actor shoot(Pick want) throws Exception {
        BumpVisual b = flyingBall();
        Actor[] all = (Actor[]) field(Actor.class, null, "ALL_SPRITES");
        int n = Actor.spriteCount;
        for (int i = 0; i < n; i++) {
            Actor t = all[i];
            // The loop header skips dead, busy or unwanted blocks before any side is tried; sides
            // follow Actor.DIR_DX and DIR_DY.
            for (int d = 0; d < 4 && !t.dead && t.state == 0 && want.ok(t); d++) {
                int dx = Actor.DIR_DX[d];
                int dy = Actor.DIR_DY[d];
                // The ball starts 45 units past the block's edge on that side, e.g. 85 from the
                // centre of an 80-wide block.
                int x = t.x + dx * (t.width / 2 + 45);
                int y = t.y + dy * (t.height / 2 + 45);
                // The box checked spans the ball's start and the block's centre, widened by 33 on
                // each side, so no other block lies on the path.
                if (free(all, n, t, Math.min(x, t.x) - 33, Math.min(y, t.y) - 33, Math.max(x, t.x) + 33, Math.max(y, t.y) + 33)) {
                    // Resetting cooldown, boost and speed gives a plain shot, straight inward at
                    // 40.
                    b.state = 2;
                    b.cooldown = 0;
                    b.boost = 0;
                    b.baseSpeed = 40;
                    b.x = x;
                    b.y = y;
                    b.velocityX = -40 * dx;
                    b.velocityY = -40 * dy;
                    shotX = dx;
                    shotY = dy;
                    return t;
                }
            }
        }
        // fail throws, so the null return is never reached.
        fail("no open block to shoot at");
        return null;
    }

    private static boolean free(Actor[] all, int n, Actor target, int left, int top, int right, int bottom) {
        for (int i = 0; i < n; i++) {
            Actor a = all[i];
            // Subtracting offsetX and offsetY gives each actor's top-left corner for the overlap
            // test.
            int x = a.x - a.offsetX;
            int y = a.y - a.offsetY;
            // Only other live actors below state 10 block the path; the four comparisons test
            // whether the two boxes overlap.
            if (a != target && !a.dead && a.state < 10 && x < right && x + a.width > left && y < bottom && y + a.height > top) {
                return false;
            }
        }
        return true;
    }

    // Whether a block of the given type touches this one side by side.
    static boolean nextTo(Actor block, int type) throws Exception {
        Actor[] all = (Actor[]) field(Actor.class, null, "ALL_SPRITES");
        for (int i = 0; i < Actor.spriteCount; i++) {
            Actor a = all[i];
            int dx = a.x - block.x;
            int dy = a.y - block.y;
            // Only an exact distance of 80 along one axis counts, since dx*dx + dy*dy must be 6400
            // with one of them 0; diagonal or farther blocks do not.
            if (!a.dead && a.type == type && (dx == 0 || dy == 0) && (dx * dx + dy * dy == 6400)) {
                return true;
            }
        }
        return false;
    }

    // Sends the ball out of the ring between the paddles.
    static void loseBall() throws Exception {
        BumpVisual b = flyingBall();
        // A quarter turn (64 of 256) from paddle 0's angle leads between paddles. The ball is set
        // at radius 650 on that line and moves outward at 40, with y negated for both position and
        // velocity.
        int angle = game.getAngle(0) + 64;
        b.state = 2;
        b.cooldown = 0;
        b.x = game.scaleX(angle, 650);
        b.y = -game.scaleY(angle, 650);
        b.velocityX = game.scaleX(angle, 40);
        b.velocityY = -game.scaleY(angle, 40);
    }

    static String hint(String rule) {
        // Builds a hint as the game words it: labelsB[63] with %rule% replaced.
        return GameScreen.replace(game.labelsB[63], "%rule%", rule);
    }

    // The power-up kind whose message this is, or -1.
    static int kindOf(String message) {
        // Each of the seven kinds is matched against the label powerUpTextIds gives it.
        for (int kind = 0; kind < 7; kind++) {
            if (game.labelsB[GameScreen.powerUpTextIds[kind]].equals(message)) {
                return kind;
            }
        }
        return -1;
    }

    static Object field(Class<?> owner, Object of, String name) throws Exception {
        // getDeclaredField finds only fields declared on owner itself, and a null object reads a
        // static one.
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    static int intOf(String name) throws Exception {
        // Reflection returns an int field boxed as an Integer, unboxed here.
        return ((Integer) field(GameScreen.class, game, name)).intValue();
    }

    static int[] ints(String name) throws Exception {
        return (int[]) field(GameScreen.class, game, name);
    }

    static void setInt(String name, int value) throws Exception {
        // Writes the private int field in place.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(game, value);
    }
}
