/*
 * Drives one running game through three tests that share it. The game is started once before the
 * class, and the tests run in name order, so "first", "second" and "then" fix their sequence; each
 * begins where the previous one left the main menu. The last one answers the exit dialog yes and
 * ends the game thread, so no test may sort after it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Walking the menus: focus, select, back, and a confirm dialog answered both ways. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        GameHarness.start();
        // Answers no to the sound question; the tests begin on the main menu with play focused.
        GameHarness.toMainMenu(false);
    }

    @Test
    public void firstEntersASubScreenAndGoesBack() throws Exception {
        assertEquals(0, GameHarness.focusedId()); // the menu opens on its item 0, play
        GameHarness.choose(26);
        GameHarness.waitForScreen(1);
        // Options sits one screen above the root menu at stack index 0.
        assertEquals(1, GameHarness.getInt("screenStackTop"));
        GameHarness.back();
        GameHarness.waitForScreen(0);
        assertEquals(0, GameHarness.getInt("screenStackTop"));
    }

    @Test
    public void secondScrollsTheListToTheFocusedItemAndBack() throws Exception {
        GameHarness.focus(3, GameHarness.DOWN); // exit, the last item, lies below the view at first
        // Polled rather than asserted at once, so the list may take several frames to reach its
        // scroll.
        GameHarness.waitFor("exit scrolled into view", GameHarness::focusedInView);
        GameHarness.focus(0, GameHarness.UP);
        GameHarness.waitFor("play scrolled back into view", GameHarness::focusedInView);
    }

    @Test
    public void thenAnswersTheExitDialogNoAndYes() throws Exception {
        GameHarness.choose(3);
        GameHarness.waitFor("confirm dialog", () -> GameHarness.getBoolean("confirmDialogOpen"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("dialog closed", () -> !GameHarness.getBoolean("confirmDialogOpen"));
        // Gives the game thread time to stop, so the check below would catch a "no" that ended the
        // game.
        Thread.sleep(300);
        assertTrue(((Thread) GameHarness.get("gameThread")).isAlive());
        assertEquals(0, GameHarness.screen());

        GameHarness.choose(3);
        GameHarness.waitFor("confirm dialog", () -> GameHarness.getBoolean("confirmDialogOpen"));
        // The first press only gives the dialog the focus; the second answers yes.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("game thread ended", () -> GameHarness.get("gameThread") == null);
        assertFalse(GameHarness.getBoolean("confirmDialogOpen"));
    }
}
