import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The help screen shows its long text and scroll arrows, scrolls it line by line with the keys, and with a finger. */
public class HelpTest {
    @Test
    public void helpTextScrollsDownAndBack() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        // Item 4 opens help, screen 3.
        GameHarness.choose(4);
        GameHarness.waitForScreen(3);
        int lines = GameHarness.getInt("lineCount");
        // More than 20 lines, so the text is longer than the box and can scroll.
        assertTrue(lines > 20);
        assertEquals(0, GameHarness.getInt("textScroll"));
        GameHarness.waitForTextShown();
        // the scroll arrows sit at the box's right edge, the down arrow under it, the up arrow over it
        int width = GameHarness.getInt("screenWidth");
        // The right edge of the box, kept within width - 22, minus 8 centres the 16-pixel probe.
        // Example: width 240 and boxWidth 200 give min(220, 218) - 8 = 210.
        int arrowX = Math.min(width / 2 + GameHarness.getInt("boxWidth") / 2, width - 22) - 8;
        int boxY = GameHarness.getInt("boxY");
        int belowBox = boxY + GameHarness.getInt("boxHeight") + 1;
        GameHarness.waitFor("down arrow", () -> GameHarness.inkIn(arrowX, belowBox, 16, 10) > 0);
        // At the top of the text there is no up arrow.
        assertEquals(0, GameHarness.inkIn(arrowX, boxY - 11, 16, 10));
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.waitFor("scrolled down", () -> GameHarness.getInt("textScroll") > 0);
        GameHarness.waitFor("up arrow", () -> GameHarness.inkIn(arrowX, boxY - 11, 16, 10) > 0);
        int down = GameHarness.getInt("textScroll");
        GameHarness.press(GameHarness.UP);
        GameHarness.waitFor("scrolled back", () -> GameHarness.getInt("textScroll") < down);
        // The slide must end before the finger test, or its motion would add to the drag.
        GameHarness.waitFor("slide ended", () -> !((Boolean) GameHarness.call("isAnimating", new Class<?>[0])).booleanValue());

        // a finger held on the text and moved up 10 pixels moves the text by as much, no more
        int at = GameHarness.getInt("textScroll");
        GameScreen screen = (GameScreen) GameHarness.display().getCurrent();
        int y = boxY + GameHarness.getInt("boxHeight") / 2;
        screen.pointerPressed(width / 2, y);
        for (int step = 1; step <= 10; step++) {
            // Small steps spread over time, as a finger moves.
            Thread.sleep(30);
            screen.pointerDragged(width / 2, y - step);
        }
        // Waits so that any drift past the drag would show.
        Thread.sleep(300);
        // textScroll has 10 fraction bits, so 10 pixels are 10 << 10 = 10240.
        assertEquals(at + (10 << 10), GameHarness.getInt("textScroll"));
        screen.pointerReleased(width / 2, y - 10);
        GameHarness.back();
        GameHarness.waitForScreen(0);
    }
}
