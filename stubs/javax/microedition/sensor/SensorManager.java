/*
 * Stand-in for the JSR-256 Mobile Sensor API (javax.microedition.sensor), written for this
 * project from its callers, together with a stand-in accelerometer device. No package in any
 * registry provides JSR-256 for MicroEmulator.
 */
package javax.microedition.sensor;

/**
 * Finds sensors. The stand-in device has one sensor: an accelerometer reached through the
 * "sensor:" connection scheme (see org.microemu.cldc.sensor.Connection).
 */
public final class SensorManager {

    private static final String ACCELERATION = "acceleration";

    private static final String ACCELEROMETER_URL =
            "sensor:" + ACCELERATION + ";contextType=" + SensorInfo.CONTEXT_TYPE_USER
            + ";model=stub";

    private SensorManager() {
    }

    /**
     * Returns the sensors that measure the quantity in the context type; null matches any.
     */
    public static SensorInfo[] findSensors(String quantity, String contextType) {
        boolean quantityMatches = quantity == null || ACCELERATION.equals(quantity);
        boolean contextMatches = contextType == null
                || SensorInfo.CONTEXT_TYPE_USER.equals(contextType);
        if (!quantityMatches || !contextMatches) {
            return new SensorInfo[0];
        }
        // Always returns this one fixed accelerometer, whereas JSR-256 lists the device's real
        // sensors.
        SensorInfo accelerometer = new SensorInfo() {
            public String getUrl() {
                return ACCELEROMETER_URL;
            }
        };
        return new SensorInfo[] { accelerometer };
    }
}
