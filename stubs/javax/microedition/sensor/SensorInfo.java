/*
 * Stand-in for the JSR-256 Mobile Sensor API (javax.microedition.sensor), written for this
 * project from its callers, together with a stand-in accelerometer device. No package in any
 * registry provides JSR-256 for MicroEmulator.
 */
package javax.microedition.sensor;

/**
 * Describes a sensor found by SensorManager.findSensors.
 */
public interface SensorInfo {

    /** Context type of sensors that measure the user, such as the device's own accelerometer. */
    String CONTEXT_TYPE_USER = "user";

    /** Returns the URL to pass to javax.microedition.io.Connector.open. */
    String getUrl();
}
