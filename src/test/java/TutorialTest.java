import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The first round shows the three hints one after another; the next round shows none. */
public class TutorialTest {
    @Test
    public void stepsThroughTheHintsAndClearsTheFlag() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.choose(0);
        GameHarness.waitForScreen(13);
        GameHarness.choose(11);
        for (int hint = 1; hint <= 3; hint++) {
            // Copied into a final local because the lambda cannot capture the changing loop
            // variable.
            final int step = hint;
            GameHarness.waitFor("hint " + hint, () -> GameHarness.getBoolean("popupVisible")
                    && GameHarness.getInt("tutorialStep") == step);
            GameHarness.press(GameHarness.FIRE);
            // Presses again only while the same hint is still shown, so a second press never skips
            // the next hint.
            if (GameHarness.getBoolean("popupVisible") && GameHarness.getInt("tutorialStep") == step) {
                GameHarness.press(GameHarness.FIRE); // the first press may only give the button the focus
            }
        }
        GameHarness.waitFor("hints done", () -> !GameHarness.getBoolean("popupVisible"));
        assertFalse(GameHarness.getBoolean("titleVisible"));

        GameHarness.quitRound();
        GameHarness.choose(0);
        GameHarness.waitForScreen(13);
        GameHarness.choose(11);
        GameHarness.waitForScreen(-1);
        GameHarness.waitFor("moving", () -> GameHarness.getInt("positionY") > 0); // past the round's first frame
        assertFalse(GameHarness.getBoolean("popupVisible"));
        // Step 4 lies past the three hints, so a later round shows none of them.
        assertEquals(4, GameHarness.getInt("tutorialStep"));
    }
}
