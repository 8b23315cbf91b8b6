import org.junit.Test;

/** A round: steered with the keys, it rises and ends when the player falls below the screen. */
public class RoundTest {
    @Test
    public void playsARoundWithTheKeysUntilItEnds() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        GameHarness.toggleOption(20); // tilt off: the keys steer
        GameHarness.startRound();
        int x = GameHarness.getInt("positionX");
        GameHarness.display().keyPressed(GameHarness.RIGHT);
        GameHarness.waitFor("moving right", () -> GameHarness.getInt("positionX") > x);
        GameHarness.display().keyReleased(GameHarness.RIGHT);
        GameHarness.climb(); // steers with the keys
        GameHarness.fall();
        // A new best score asks for a name, and the end menu comes only after the name is
        // answered.
        GameHarness.answerName("ANNA");
        GameHarness.waitFor("round over", () -> GameHarness.getBoolean("outOfStage"));
        // The end menu has three widgets.
        GameHarness.waitFor("end menu", () -> GameHarness.getInt("widgetCount") == 3);
    }
}
