import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help screen lays its long text out and scrolls it line by line with the keys. */
public class HelpTest {
    @Test
    public void helpTextScrollsDownAndBack() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.choose(4);
        GameHarness.waitForScreen(3);
        int lines = GameHarness.getInt("lineCount");
        assertTrue(lines > 20);
        assertEquals(0, GameHarness.getInt("textScroll"));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitFor("scrolled down", () -> GameHarness.getInt("textScroll") > 0);
        int down = GameHarness.getInt("textScroll");
        GameHarness.press(GameHarness.UP);
        GameHarness.waitFor("scrolled back", () -> GameHarness.getInt("textScroll") < down);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(0);
    }
}
