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
        GameHarness.waitFor("world 2", () -> ((byte[]) GameHarness.get("options"))[7] == 2);
        GameHarness.startRound();
        assertEquals(2, GameHarness.getInt("stageType"));
        GameHarness.press(GameHarness.SOFT_RIGHT);
        GameHarness.waitForScreen(2);
        GameHarness.choose(12);
        GameHarness.waitForScreen(0);
        GameHarness.press(GameHarness.LEFT);
        GameHarness.waitFor("world 1", () -> ((byte[]) GameHarness.get("options"))[7] == 1);
        GameHarness.startRound();
        assertEquals(1, GameHarness.getInt("stageType"));
    }
}
