/*
 * Saves a score and changes an option, then resets all data through its confirm dialog and
 * restarts the game, checking afterwards that the options, the score table and the player record
 * hold their first-start values. The restart makes the checks read what was stored, not what was
 * left in memory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Reset all data deletes the records and leaves first-start defaults that survive a restart. */
public class ResetAllTest {
    @Test
    public void resetAllDataLeavesDefaultsThatSurviveARestart() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        // Saves 1234 for BOB in table 0 first, so the reset has a score to remove and
        // scoreValues[0] can be seen to return to -1.
        GameHarness.call("addScore", new Class<?>[] {int.class, String.class, int.class, int.class, int.class, String.class},
                0, "BOB", 1234, 0, 0, "");
        GameHarness.toggleOption(8);
        // Toggling option 8 moves options[1] from 1 to 0, so the later check for 1 proves the
        // reset restored it.
        assertEquals(0, ((byte[]) GameHarness.get("options"))[1]);

        GameHarness.choose(26);
        GameHarness.waitForScreen(1);
        GameHarness.choose(10);
        GameHarness.waitFor("confirm dialog", () -> GameHarness.getBoolean("confirmDialogOpen"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("dialog closed", () -> !GameHarness.getBoolean("confirmDialogOpen"));

        GameHarness.restart();
        GameHarness.toMainMenu(false);
        byte[] options = (byte[]) GameHarness.get("options");
        assertEquals(1, options[1]);
        assertEquals(1, options[6]);
        assertEquals(-1, ((int[]) GameHarness.get("scoreValues"))[0]);
        assertNotNull(GameHarness.call("readRecordStore", new Class<?>[] {String.class}, "player"));
    }
}
