/*
 * Plays a round to its end as ANNA, checks that stats[0] and stats[16] are 1, then goes from
 * screen 0 to screen 10 and finds each count printed after its label, texts[51] and texts[67].
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The statistics screen shows the counts that a played round raised. */
public class StatisticsTest {
    @Test
    public void showsTheCountsOfAPlayedRound() throws Exception {
        GameHarness.playRoundToItsEnd("ANNA");
        int[] stats = (int[]) GameHarness.get("stats");
        assertEquals(1, stats[0]);
        assertEquals(1, stats[16]);

        GameHarness.choose(1004);
        GameHarness.waitForScreen(0);
        GameHarness.choose(2);
        GameHarness.waitForScreen(10);
        String[] texts = (String[]) GameHarness.get("texts");
        String shown = (String) GameHarness.get("layoutString");
        assertTrue(shown, shown.contains(texts[51] + ": 1\n"));
        assertTrue(shown, shown.contains(texts[67] + ": 1\n"));
        GameHarness.waitForTextShown();
    }
}
