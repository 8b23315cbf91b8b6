/*
 * Stand-in for the JSR-256 Mobile Sensor API, written for this project from its callers: this
 * class plugs the stand-in accelerometer device into MicroEmulator. No package in any registry
 * provides JSR-256 for MicroEmulator.
 *
 * MicroEmulator's Connector.open("scheme:...") loads the class org.microemu.cldc.<scheme>.Connection
 * with Class.forName (from its own class loader, so this class must be on the emulator's class
 * path), creates it with its no-argument constructor and calls ClosedConnection.open(url).
 */
package org.microemu.cldc.sensor;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.cldc.ClosedConnection;

/**
 * Opens "sensor:" URLs. The only sensor is the accelerometer.
 */
public class Connection implements ClosedConnection {

    private static final String ACCELERATION = "sensor:acceleration";

    public javax.microedition.io.Connection open(String name) throws IOException {
        if (name != null && name.startsWith(ACCELERATION)) {
            return new AccelerometerConnection();
        }
        throw new ConnectionNotFoundException("no such sensor: " + name);
    }
}
