import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Two players take a turn each, give their names, and see the hot-seat result. */
public class HotSeatTest {
    private static void turn(String name) throws Exception {
        GameHarness.waitFor("turn", () -> GameHarness.getBoolean("finished") && !GameHarness.getBoolean("outOfStage"));
        for (int i = 0; i < 6 && GameHarness.getBoolean("popupVisible"); i++) {
            GameHarness.press(GameHarness.FIRE);
        }
        GameHarness.fall();
        GameHarness.answerName(name);
    }

    @Test
    public void twoPlayersPlayATurnEachAndSeeTheResult() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.choose(30);
        GameHarness.waitForScreen(14);
        assertEquals(1, GameHarness.getInt("lastPlayerIndex"));
        GameHarness.choose(11);
        turn("ANNA");
        GameHarness.waitFor("next player button", () -> GameHarness.getInt("widgetCount") == 2);
        GameHarness.press(GameHarness.FIRE); // gives the next-player button the focus
        GameHarness.press(GameHarness.FIRE);
        turn("BOB");
        GameHarness.waitForScreen(15);

        byte[] multi = (byte[]) GameHarness.call("readRecordStore", new Class<?>[] {String.class}, "multi");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(multi));
        assertEquals(1, in.readInt());
        assertEquals(1, in.readInt());
        assertEquals("ANNA", in.readUTF());
        assertEquals("BOB", in.readUTF());
        String scores = (String) GameHarness.get("layoutString");
        assertEquals(true, scores.contains("ANNA") && scores.contains("BOB"));

        GameHarness.press(GameHarness.FIRE); // focus on the back item
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitForScreen(0);
        assertFalse(GameHarness.getBoolean("multiMode"));
    }
}
