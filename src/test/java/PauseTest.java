/*
 * Climbs until the score rises, pauses with the soft key onto screen 2 and checks that the score
 * stays put. It resumes with item 29, pauses again by hiding and showing the canvas, and quits
 * with item 12 to the main menu, which unloads the stage.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Pause with the soft key or by hiding the application, resume the same round, quit it. */
public class PauseTest {
    @Test
    public void pausesResumesAndQuits() throws Exception {
        GameScreen screen = GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.startRound();
        GameHarness.climb();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(2);
        int score = GameHarness.getInt("score");
        Thread.sleep(500);
        // A score that stays frozen over half a second shows the round has stopped.
        assertEquals(score, GameHarness.getInt("score"));

        GameHarness.choose(29);
        GameHarness.waitForScreen(-1);
        assertTrue(GameHarness.getBoolean("stageLoaded"));
        assertTrue(GameHarness.getInt("score") >= score);

        screen.hideNotify();
        Thread.sleep(300);
        screen.showNotify();
        GameHarness.waitForScreen(2);

        GameHarness.choose(12);
        GameHarness.waitForScreen(0);
        assertFalse(GameHarness.getBoolean("stageLoaded"));
        assertTrue(GameHarness.getBoolean("outOfStage"));
    }
}
