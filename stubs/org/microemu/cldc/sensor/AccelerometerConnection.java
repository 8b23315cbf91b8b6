/*
 * Stand-in for the JSR-256 Mobile Sensor API, written for this project from its callers: the
 * stand-in accelerometer device. No package in any registry provides JSR-256 for MicroEmulator.
 *
 * Once a listener is set, a daemon thread sends it a sample every 50 ms: three Data, channels
 * "axis_x", "axis_y" and "axis_z", one double value each. The values are read at each sample
 * from the system properties accel.x, accel.y and accel.z (default 0), so they can be changed
 * while the program runs.
 */
package org.microemu.cldc.sensor;

import javax.microedition.sensor.ChannelInfo;
import javax.microedition.sensor.Data;
import javax.microedition.sensor.DataListener;
import javax.microedition.sensor.SensorConnection;

/**
 * Connection to the stand-in accelerometer.
 */
public class AccelerometerConnection implements SensorConnection, Runnable {

    /** Time between two samples, in milliseconds. */
    public static final long PERIOD_MILLIS = 50;

    private static final String[] CHANNELS = { "axis_x", "axis_y", "axis_z" };

    private static final String[] PROPERTIES = { "accel.x", "accel.y", "accel.z" };

    private volatile DataListener listener;

    private volatile Thread thread;

    private volatile boolean closed;

    /**
     * bufferSize is ignored here, and each sample holds one value per channel. JSR-256 delivers
     * bufferSize values at a time.
     */
    public synchronized void setDataListener(DataListener listener, int bufferSize) {
        if (closed) {
            throw new IllegalStateException("connection closed");
        }
        this.listener = listener;
        if (listener != null && thread == null) {
            thread = new Thread(this, "accelerometer");
            thread.setDaemon(true);
            thread.start();
        }
    }

    public void close() {
        Thread running;
        synchronized (this) {
            closed = true;
            listener = null;
            running = thread;
            thread = null;
        }
        if (running != null && running != Thread.currentThread()) {
            running.interrupt();
        }
    }

    public void run() {
        Thread self = Thread.currentThread();
        while (thread == self) {
            try {
                Thread.sleep(PERIOD_MILLIS);
            } catch (InterruptedException e) {
                return;
            }
            DataListener current = listener;
            if (thread != self || current == null) {
                return;
            }
            Data[] data = new Data[CHANNELS.length];
            for (int i = 0; i < CHANNELS.length; i++) {
                data[i] = new Sample(CHANNELS[i], readAxis(PROPERTIES[i]));
            }
            try {
                // isDataLost is always false in this stub.
                current.dataReceived(this, data, false);
            } catch (RuntimeException e) {
                // A faulty listener must not stop the device.
                e.printStackTrace();
            }
        }
    }

    private static double readAxis(String property) {
        String value = System.getProperty(property);
        if (value == null) {
            return 0;
        }
        try {
            return Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** One channel's reading, which is also its own ChannelInfo. */
    private static final class Sample implements Data, ChannelInfo {

        private final String name;

        private final double value;

        Sample(String name, double value) {
            this.name = name;
            this.value = value;
        }

        public ChannelInfo getChannelInfo() {
            return this;
        }

        public double[] getDoubleValues() {
            return new double[] { value };
        }

        public String getName() {
            return name;
        }
    }
}
