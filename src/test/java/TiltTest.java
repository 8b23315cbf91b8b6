/*
 * Sets the accel.x system property, which the accelerometer connection reads at each 50 ms sample,
 * and waits for velocityX to turn negative at 0.5 and positive at -0.5.
 */
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** With tilt on, the stand-in accelerometer's reading steers the player. */
public class TiltTest {
    @After
    public void level() {
        // Cleared after each test, so later tests read an x value of 0.
        System.clearProperty("accel.x");
    }

    @Test
    public void tiltingSteersThePlayer() throws Exception {
        GameHarness.start();
        GameHarness.toMainMenu(false);
        assertEquals(1, ((byte[]) GameHarness.get("options"))[2]);
        GameHarness.startRound();
        System.setProperty("accel.x", "0.5");
        GameHarness.waitFor("moving left", () -> GameHarness.getInt("velocityX") < 0);
        System.setProperty("accel.x", "-0.5");
        GameHarness.waitFor("moving right", () -> GameHarness.getInt("velocityX") > 0);
    }
}
