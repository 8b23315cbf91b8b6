import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** An option changed in the options screen is saved and read back at the next start. */
public class OptionsTest {
    @Test
    public void vibrationChangeSurvivesARestart() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        // The live array, so toggling shows in it at once.
        byte[] options = (byte[]) GameHarness.get("options");
        assertEquals(1, options[1]);
        // Action 8 toggles vibration, options[1].
        GameHarness.toggleOption(8);
        assertEquals(0, options[1]);

        GameHarness.restart();
        GameHarness.toMainMenu(false);
        options = (byte[]) GameHarness.get("options");
        assertEquals(0, options[1]);
        // options[6] also reads 1 after the restart.
        assertEquals(1, options[6]);
    }
}
