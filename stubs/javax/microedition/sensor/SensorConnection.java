/*
 * Stand-in for the JSR-256 Mobile Sensor API (javax.microedition.sensor), written for this
 * project from its callers, together with a stand-in accelerometer device. No package in any
 * registry provides JSR-256 for MicroEmulator.
 */
package javax.microedition.sensor;

import javax.microedition.io.Connection;

/**
 * Connection to a sensor, as returned by Connector.open on a SensorInfo URL. close() comes
 * from Connection.
 */
public interface SensorConnection extends Connection {

    /**
     * Starts delivering data to the listener, bufferSize samples of each channel at a time.
     */
    void setDataListener(DataListener listener, int bufferSize);
}
