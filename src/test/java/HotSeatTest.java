import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Two players take a turn each, give their names, and see the hot-seat result; a session left from the pause menu
 * leaves hot-seat mode, so Play then starts a single game. */
public class HotSeatTest {
    private static void turn(String name) throws Exception {
        GameHarness.waitForRound();
        GameHarness.fall();
        GameHarness.answerName(name);
    }

    @Test
    public void twoPlayersPlayATurnEachAndSeeTheResult() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        // a session left from the pause menu: Play then starts a single game
        GameHarness.choose(30);
        GameHarness.waitForScreen(14);
        GameHarness.choose(11);
        GameHarness.waitForRound();
        GameHarness.quitRound();
        GameHarness.startRound();
        // Quitting from the pause menu left hot-seat mode, so Play started a single game.
        assertFalse(GameHarness.getBoolean("multiMode"));
        GameHarness.quitRound();

        // An old high score that must not appear in the hot-seat result.
        GameHarness.call("addScore", new Class<?>[] {int.class, String.class, int.class, int.class, int.class, String.class},
                1, "OLD", 9999, 0, 0, "");
        GameHarness.choose(30);
        GameHarness.waitForScreen(14);
        // The player slider opens at 1.
        assertEquals(1, GameHarness.getInt("lastPlayerIndex"));
        GameHarness.focus(1009, GameHarness.DOWN); // the slider under Start
        GameHarness.press(GameHarness.RIGHT);
        // RIGHT and LEFT move the slider by one.
        assertEquals(2, GameHarness.getInt("lastPlayerIndex"));
        GameHarness.press(GameHarness.LEFT);
        assertEquals(1, GameHarness.getInt("lastPlayerIndex"));
        GameHarness.focus(11, GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        turn("ANNA");
        // Two elements mark the next player button.
        GameHarness.waitFor("next player button", () -> GameHarness.getInt("widgetCount") == 2);
        GameHarness.select(1006); // next player
        turn("BOB");
        GameHarness.waitForScreen(15);

        byte[] multi = (byte[]) GameHarness.call("readRecordStore", new Class<?>[] {String.class}, "multi");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(multi));
        // The "multi" record holds two ints, each 1 here, then the names in turn order.
        assertEquals(1, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals("ANNA", in.readUTF());
        assertEquals("BOB", in.readUTF());
        String scores = (String) GameHarness.get("layoutString");
        // The result lists both players and leaves out the single-game score.
        assertEquals(true, scores.contains("ANNA") && scores.contains("BOB") && !scores.contains("OLD"));

        GameHarness.select(13); // back
        GameHarness.waitForScreen(0);
        // Leaving the result also leaves hot-seat mode.
        assertFalse(GameHarness.getBoolean("multiMode"));
    }
}
