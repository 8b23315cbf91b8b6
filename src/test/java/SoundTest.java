import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Sound on: a round loads the stage's sound bank. This machine has no audio
 * device, so MicroEmulator cannot create the Player; the test checks the game's side of the path.
 */
public class SoundTest {
    @Test
    public void roundWithSoundOnLoadsItsSounds() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(true);
        assertEquals(1, ((byte[]) GameHarness.get("options"))[0]);
        GameHarness.startRound();
        assertEquals(2, ((byte[]) GameHarness.get("soundStates"))[0]);
        assertTrue(GameHarness.getBoolean("soundsLoaded"));
    }
}
