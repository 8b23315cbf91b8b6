/*
 * Starts the game, checks that its game thread runs, and reaches screen 0 with sound on
 * (options[0] is 1) and a "player" record saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Start: load, sound question, splash, main menu. */
public class StartTest {
    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        GameHarness.start();
        assertTrue(((Thread) GameHarness.get("gameThread")).isAlive());
        GameHarness.toMainMenu(true);
        assertEquals(1, ((byte[]) GameHarness.get("options"))[0]);
        assertEquals(0, GameHarness.screen());
        assertNotNull(GameHarness.call("readRecordStore", new Class<?>[] {String.class}, "player"));
    }
}
