/*
 * Turns accelerometer readings from the sensor API into one horizontal tilt value stored in
 * GameScreen.accelerometerX, taking the x or y channel depending on whether the screen is portrait
 * or landscape.
 */
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

final class TiltSensorListener implements DataListener {

    /**
     * @see DataListener#dataReceived(SensorConnection, Data[], boolean)
     */
    public final void dataReceived(final SensorConnection sensorConnection, final Data[] data, final boolean dataLost) {
        // Any channel missing from this batch leaves its axis at zero.
        int axisX = 0;
        int axisY = 0;

        int invertFactor = -1;
        int orientation = 0;
        // Portrait screens use the x axis, landscape screens the inverted y axis
        if (GameScreen.screenWidth < GameScreen.screenHeight) {
            orientation = 0;
        } else {
            orientation = -1;
        }

        for (int i = 0; i < data.length; i++) {
            if (data[i].getChannelInfo().getName().compareTo("axis_x") == 0) {
                // Multiplication binds tighter than the shift, so a reading of 2.0 becomes -200 <<
                // 16 = -13107200, and dividing by 800 gives -16384.
                axisX = invertFactor * (int) (data[i].getDoubleValues()[0] * 100) << 16;
                axisX /= 800;
            } else if (data[i].getChannelInfo().getName().compareTo("axis_y") == 0) {
                axisY = invertFactor * (int) (data[i].getDoubleValues()[0] * 100) << 16;
                axisY /= 800;
            } else if (data[i].getChannelInfo().getName().compareTo("axis_z") == 0) {
                data[i].getDoubleValues();
            }
        }

        if (orientation == 0) {
            GameScreen.accelerometerX = axisX;
        } else {
            // Negating the already inverted y value means landscape tilt keeps the sign of the raw
            // y reading.
            GameScreen.accelerometerX = -axisY;
        }
    }
}
