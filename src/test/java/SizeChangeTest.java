/*
 * Starts a resizable 176x220 device and resizes it in the main menu, in a round and in the end
 * menu, waiting each time until the game's own fields show the new size. Screen stays 0 in the
 * menu and -1 in the round, so a resize does not change the screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A size change lays the current menu, the round and the end menu out again at the new size. */
public class SizeChangeTest {
    @Test
    public void newSizeIsUsedInAMenuAndInARound() throws Exception {
        GameHarness.start("--resizableDevice", "176", "220");
        GameHarness.toMainMenu(false);
        GameHarness.resize(240, 320);
        // The panel sits 85 pixels above the bottom, so at a height of 320 panelY is 235.
        GameHarness.waitFor("menu laid out", () -> GameHarness.getInt("panelY") == 320 - 85);
        assertEquals(240, GameHarness.getInt("screenWidth"));
        assertEquals(0, GameHarness.screen());

        GameHarness.startRound();
        assertEquals(0, GameHarness.getInt("borderWidth"));
        GameHarness.resize(320, 240);
        GameHarness.waitFor("round laid out", () -> GameHarness.getInt("screenHeight") == 240);
        // borderWidth is 0 at 240x320 and above 0 at 320x240.
        assertTrue(GameHarness.getInt("borderWidth") > 0);
        assertEquals(-1, GameHarness.screen());

        GameHarness.fall();
        GameHarness.answerName("ANNA");
        GameHarness.waitFor("end menu", () -> GameHarness.getInt("widgetCount") == 3);
        GameHarness.resize(240, 320);
        GameHarness.waitFor("end menu laid out", () -> GameHarness.getInt("screenHeight") == 320);
        GameHarness.choose(1005); // its keys still work: restart
        GameHarness.waitFor("round again", () -> GameHarness.getInt("widgetCount") == 0);
    }
}
