/*
 * Saves 1234 for BOB, opens screen 5 and then screen 7 from the main menu, and checks that the
 * score text lists the score. It leaves back to screen 0, confirms the reset-scores dialog from
 * screen 1 and reads record store "4200" to check that its first entry is empty again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The single-play score table: a saved score shows on its screen, and reset scores empties it. */
public class ScoresTest {
    @Test
    public void showsASavedScoreAndResetsTheTable() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.call("addScore", new Class<?>[] {int.class, String.class, int.class, int.class, int.class, String.class},
                0, "BOB", 1234, 0, 0, "");

        GameHarness.choose(1);
        GameHarness.waitForScreen(5);
        GameHarness.choose(21);
        GameHarness.waitForScreen(7);
        String text = (String) GameHarness.get("description");
        // An empty slot holds -1, so a "-1" in the text would mean an empty row printed its value.
        assertTrue(text, text.contains("BOB") && text.contains("1234") && !text.contains("-1"));
        GameHarness.waitForTextShown();
        assertTrue(GameHarness.getInt("lineCount") >= 10); // a line a row, empty rows too
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(5);
        GameHarness.back();
        GameHarness.waitForScreen(0);

        GameHarness.choose(26);
        GameHarness.waitForScreen(1);
        GameHarness.choose(5);
        GameHarness.waitFor("confirm dialog", () -> GameHarness.getBoolean("confirmDialogOpen"));
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("dialog closed", () -> !GameHarness.getBoolean("confirmDialogOpen"));

        byte[] table = (byte[]) GameHarness.call("readRecordStore", new Class<?>[] {String.class}, "4200");
        // Record store "4200" is read as 50 ints followed by the names, so the first name comes
        // after 49 skipped ints.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
        assertEquals(-1, in.readInt());
        for (int i = 1; i < 50; i++) {
            in.readInt();
        }
        assertEquals("", in.readUTF());
    }
}
