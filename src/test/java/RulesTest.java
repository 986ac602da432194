/*
 * Checks single game rules, partly in stages started through PlayTest's helpers and partly on
 * Actor and Body objects built directly. With no fixed method order, each test begins from the
 * main menu through PlayTest.backToMainMenu and sets up what it needs itself.
 */
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** The rules that stage play rests on: lane order, splitting, turning and meeting bodies, power-up kinds and timeouts (helpers in PlayTest). */
public class RulesTest extends Harness {

    @Before
    public void toMainMenu() throws Exception {
        PlayTest.backToMainMenu();
    }

    @Test
    public void planet2BreaksLanesInOrderAndPlanet6SplitsBlocks() throws Exception {
        Actor.resetAll();
        Actor.acquire().placeAt(0, 0, 28);    // a stage whose first lane is empty: a long block alone
        // One block placed with 28 at the origin must make minLane 1, not 0.
        assertEquals("the lowest lane is the long blocks'", 1, Actor.minLane);
        Actor.resetAll();
        PlayTest.startStage(1);
        // Index 1 is the second planet, whose stage sets Actor.lockLane and shows the hint with
        // labelsB[64].
        assertTrue(Actor.lockLane);
        press(FIRE);
        PlayTest.waitFor(() -> PlayTest.hint(game.labelsB[64]).equals(game.messageText));
        PlayTest.flyingBall();
        int live = Actor.liveCount;
        // A block in column 2 or beyond must hold, while one in column 1 breaks.
        Actor wrong = PlayTest.shoot(t -> t.type == 0 && t.column >= 2);
        PlayTest.waitBounce();
        assertFalse("a long block holds while big ones stand", wrong.dead);
        assertEquals(live, Actor.liveCount);
        PlayTest.flyingBall();
        Actor big = PlayTest.shoot(t -> t.type == 0 && t.column == 1);
        PlayTest.waitFor(() -> big.dead);
        PlayTest.backToMainMenu();
        // On index 5, the sixth planet, a broken block places two halves: bonusCount rises by 2
        // and liveCount by 1, one block gone and two added.
        PlayTest.startStage(5);
        assertTrue(Actor.splitBlocks);
        press(FIRE);
        PlayTest.flyingBall();
        int placed = Actor.bonusCount;
        int count = Actor.liveCount;
        Actor split = PlayTest.shoot(t -> t.type == 0 && t.column > 0);
        PlayTest.waitFor(() -> split.dead);
        Thread.sleep(100);
        assertEquals("two halves placed", placed + 2, Actor.bonusCount);
        assertEquals(count + 1, Actor.liveCount);
    }

    @Test
    public void bodiesTurnWholeAndMeetStillBodies() throws Exception {
        Body capsule = new Body();
        capsule.baseSpeed = 40;
        capsule.velocityX = 40;
        capsule.rotate(64);    // a quarter turn
        // A quarter turn takes (40, 0) to (0, ±40), keeping the length 40.
        assertEquals(0, capsule.velocityX);
        assertEquals(40, Math.abs(capsule.velocityY));
        Body still = new Body();
        Body block = new Body();
        still.width = still.height = block.width = block.height = 80;
        // Two 80 by 80 bodies at the same default position overlap, so collideWith must flag a hit
        // even though neither moves.
        block.collideWith(still);
        assertTrue("overlapping, with no velocity", block.hit);
    }

    @Test
    public void powerUpsActShowInTheHudAndTimeOut() throws Exception {
        PlayTest.startStage(0, false);   // power-ups applied during the title, while the game thread leaves them alone
        int score = PlayTest.intOf("score");
        // Kind 0 adds exactly 500 points.
        game.applyPowerUp(0, 0);
        assertEquals(score + 500, PlayTest.intOf("score"));
        for (int i = 0; i < 3; i++) {
            // From the 3 lives e_ sees at a fresh start, three more would make 6, so a result of 5
            // shows the cap.
            game.applyPowerUp(1, 0);
        }
        assertEquals("lives stop at 5", 5, PlayTest.intOf("livesLeft"));
        for (int kind = 2; kind <= 6; kind++) {
            game.applyPowerUp(kind, 1);
        }
        assertEquals(game.labelsB[58], game.messageText);
        // Kinds 2 to 6 take HUD slots 0 to 4 in the order applied, leaving slot 5 at −1; their
        // counts start at 200, 200, 1, 1 and 200.
        assertArrayEquals(new int[] {2, 3, 4, 5, 6, -1}, (int[]) PlayTest.field(StarMapCanvas.class, game, "slotOccupants"));
        assertArrayEquals(new int[] {0, 0, 200, 200, 1, 1, 200}, PlayTest.ints("itemCounts"));
        // Smaller counts let the timed kinds run out within seconds; kind 3, in HUD slot 1, drops
        // to 15.
        PlayTest.ints("itemCounts")[3] = 15;
        PlayTest.ints("itemCounts")[2] = 50;
        PlayTest.ints("itemCounts")[6] = 50;
        press(FIRE);
        // paddleHalfWidth reads 18 while kind 3 lasts and 12 once it runs out, after which HUD
        // slot 1 is freed.
        PlayTest.waitFor(() -> game.paddleHalfWidth == 18);
        PlayTest.waitFor(() -> game.paddleHalfWidth == 12);
        assertEquals("wide paddles run out", -1, ((int[]) PlayTest.field(StarMapCanvas.class, game, "slotOccupants"))[1]);
        PlayTest.waitBall(1);
        PlayTest.waitFor(() -> BumpVisual.peekPool().glowing);
        assertFalse(BumpVisual.flashPending);
        press(FIRE);
        // FIRE leaves three active balls, after which splitPending must be clear.
        PlayTest.waitFor(() -> BumpVisual.activeCount == 3 && BumpVisual.ballCount == 3);
        assertFalse(BumpVisual.splitPending);
        assertTrue(BumpVisual.peekPool().chasing);
        // Waits for grabbed and canTrack to clear; by then every count must be 0 and every HUD
        // slot −1.
        PlayTest.waitFor(() -> !BumpVisual.grabbed && !BumpVisual.canTrack);
        assertArrayEquals(new int[] {0, 0, 0, 0, 0, 0, 0}, PlayTest.ints("itemCounts"));
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1}, (int[]) PlayTest.field(StarMapCanvas.class, game, "slotOccupants"));
    }
}
