/*
 * Part of the stand-ins: an emulated Bluetooth device (its own BlueCove stack, bluecove.deviceID N, address
 * 0B1000000000+N) that offers one Serial Port service and serves one client at a time, accepting the next one
 * when it goes. MfcStandIn and GpsStandIn say what they do with a client.
 */
package stubs;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.BlueCoveImpl;

abstract class SppDevice {
    private final String name;
    private final String deviceId;
    private final String serviceUrl;
    private final CountDownLatch registered = new CountDownLatch(1);
    private volatile boolean offered;

    SppDevice(String name, String deviceId, String serviceUrl) {
        this.name = name;
        this.deviceId = deviceId;
        this.serviceUrl = serviceUrl;
    }

    /** Talks to one connected client until it goes. */
    abstract void serve(StreamConnection client) throws IOException, InterruptedException;

    /** Starts the device thread; returns at once (see awaitRegistered). */
    public void start() {
        Thread t = new Thread(this::run, name + " stand-in");
        t.setDaemon(true);
        t.start();
    }

    /** Waits until the Serial Port service is registered; false on timeout or when it could not start. */
    public boolean awaitRegistered(long millis) throws InterruptedException {
        return registered.await(millis, TimeUnit.MILLISECONDS) && offered;
    }

    private void run() {
        StreamConnectionNotifier server;
        try {
            BlueCoveImpl.useThreadLocalBluetoothStack();
            BlueCoveImpl.setConfigProperty("bluecove.deviceID", deviceId);
            LocalDevice local = LocalDevice.getLocalDevice();
            local.setDiscoverable(DiscoveryAgent.GIAC);
            server = (StreamConnectionNotifier) Connector.open(serviceUrl);
            System.out.println(name + ": " + local.getFriendlyName() + " (" + local.getBluetoothAddress()
                    + ") offers " + serviceUrl);
            offered = true;
        } catch (IOException | RuntimeException e) {
            System.out.println(name + ": cannot start: " + e);
            return;
        } finally {
            registered.countDown();
        }
        while (true) {
            StreamConnection client;
            try {
                client = server.acceptAndOpen();
            } catch (IOException | RuntimeException e) {
                System.out.println(name + ": stopped: " + e);
                return;
            }
            System.out.println(name + ": client connected");
            try {
                serve(client);
            } catch (IOException | RuntimeException e) { // BlueCove throws RuntimeException once shut down
                System.out.println(name + ": link error: " + e.getMessage());
            } catch (InterruptedException e) {
                return;
            } finally {
                try {
                    client.close();
                } catch (IOException | RuntimeException e) {
                    // already gone, or BlueCove shut down
                }
            }
            System.out.println(name + ": client gone");
        }
    }
}
