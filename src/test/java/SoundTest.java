import static org.junit.Assert.assertEquals;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import org.junit.Test;

/** Sound on: a round loads the stage's sounds as Players, and a fall plays its sound to the end. */
public class SoundTest {
    @Test
    public void roundWithSoundOnPlaysTheFallSound() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(true);
        assertEquals(1, ((byte[]) GameHarness.get("options"))[0]);
        GameHarness.startRound();
        assertEquals(2, ((byte[]) GameHarness.get("soundStates"))[0]);
        Player fall = (Player) ((Object[]) GameHarness.get("sounds"))[1]; // sound 7, the fall
        final String[] event = new String[1];
        // The listener is added before the fall so that END_OF_MEDIA cannot be missed.
        fall.addPlayerListener((player, name, data) -> event[0] = name);
        GameHarness.fall();
        // Waiting for END_OF_MEDIA, not just a start, checks that the sound played to its end.
        GameHarness.waitFor("fall sound played", () -> PlayerListener.END_OF_MEDIA.equals(event[0]));
    }
}
