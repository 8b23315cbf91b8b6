import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** The end of a round: a new best score asks for the name, both are saved in table 0, and restart plays again. */
public class ResultTest {
    @Test
    public void newHighScoreAsksTheNameAndSavesIt() throws Exception {
        GameHarness.playRoundToItsEnd("ANNA");
        int score = GameHarness.getInt("score");
        assertTrue(score > 0);

        // Record store "4200" holds table 0: 50 score ints, then the names. A new best score lands
        // in row 0, so its score is the first int and its name the first string.
        byte[] table = (byte[]) GameHarness.call("readRecordStore", new Class<?>[] {String.class}, "4200");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(table));
        assertEquals(score, in.readInt());
        // Skips the other 49 scores, because the names come after all 50.
        for (int i = 1; i < 50; i++) {
            in.readInt();
        }
        assertEquals("ANNA", in.readUTF());
        assertNotNull(GameHarness.call("readRecordStore", new Class<?>[] {String.class}, "stats"));
        byte[] player = (byte[]) GameHarness.call("readRecordStore", new Class<?>[] {String.class}, "player");
        assertEquals("ANNA", new DataInputStream(new ByteArrayInputStream(player)).readUTF());

        GameHarness.choose(1005); // restart: the round begins again from the bottom
        // widgetCount 0 means the three-button end menu has gone. A score below the last round's
        // shows that the count started again.
        GameHarness.waitFor("round again", () -> GameHarness.getInt("widgetCount") == 0 && GameHarness.getInt("score") < score);
        assertTrue(GameHarness.getBoolean("inGame") && !GameHarness.getBoolean("outOfStage"));
        // the player starts from altitude 0 again and moves (whether it climbs depends on the blocks)
        GameHarness.waitFor("moving", () -> GameHarness.getInt("positionY") > 0);
    }
}
