/*
 * Stand-in for the JSR-256 Mobile Sensor API (javax.microedition.sensor), written for this
 * project from its callers, together with a stand-in accelerometer device. No package in any
 * registry provides JSR-256 for MicroEmulator.
 */
package javax.microedition.sensor;

/**
 * Describes a channel of a sensor, such as "axis_x" of an accelerometer.
 */
public interface ChannelInfo {

    /**
     * JSR-256's ChannelInfo declares more methods.
     */
    String getName();
}
