import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

/** Back at the main menu's root asks first (clear answers no), then ends the game and saves the options. */
public class ExitTest {
    @Test
    public void backAtTheRootExitsAndSavesTheOptions() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        // get returns the live array, so comparing against it later would always pass. The copy
        // keeps the values the store must end up holding.
        byte[] options = ((byte[]) GameHarness.get("options")).clone();
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("confirm dialog", () -> GameHarness.getBoolean("confirmDialogOpen"));
        GameHarness.press(GameHarness.CLEAR); // clear, a back key, answers no
        // The widget count waits until the menu is laid out again, not only until the dialog has
        // closed.
        GameHarness.waitFor("main menu", () -> !GameHarness.getBoolean("confirmDialogOpen") && GameHarness.getInt("widgetCount") > 2);
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitFor("confirm dialog again", () -> GameHarness.getBoolean("confirmDialogOpen"));
        // The first press only gives the dialog the focus, and the second answers yes.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("game thread ended", () -> GameHarness.get("gameThread") == null);
        // Ending the game must have written the options to "ropt" unchanged.
        assertArrayEquals(options, (byte[]) GameHarness.call("readRecordStore", new Class<?>[] {String.class}, "ropt"));
    }
}
