import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The main menu's carousel chooses the world that the next round starts with. */
public class WorldTest {
    @Test
    public void carouselChoiceIsTheNextRoundsStageType() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.RIGHT);
        // options[7] holds the chosen world, and the next round takes it as its stageType.
        GameHarness.waitFor("world 2", () -> ((byte[]) GameHarness.get("options"))[7] == 2);
        GameHarness.startRound();
        assertEquals(2, GameHarness.getInt("stageType"));
        GameHarness.quitRound();
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor("world 1", () -> ((byte[]) GameHarness.get("options"))[7] == 1);
        GameHarness.startRound();
        assertEquals(1, GameHarness.getInt("stageType"));
        GameHarness.quitRound();
        // Waits until the main menu is laid out again, so that screenWidth and panelY are current
        // before the drag.
        GameHarness.waitFor("main menu laid out", () -> GameHarness.focusedId() == 0);

        // a finger drawn from right to left over the carousel turns it on to a later world
        GameScreen screen = (GameScreen) GameHarness.display().getCurrent();
        int width = GameHarness.getInt("screenWidth");
        // 40 pixels below panelY lies over the carousel.
        int y = GameHarness.getInt("panelY") + 40;
        screen.pointerPressed(width - 10, y);
        for (int x = width - 10; x >= 10; x -= 10) {
            // The pauses spread the moves over time, like a real finger drag.
            Thread.sleep(50);
            screen.pointerDragged(x, y);
        }
        Thread.sleep(100);
        screen.pointerReleased(10, y);
        // It is enough for the drag to turn past world 1, the world the left press chose.
        GameHarness.waitFor("a later world by drag", () -> ((byte[]) GameHarness.get("options"))[7] > 1);
    }
}
