/*
 * The start of SoftDash with its stand-ins (mvn -q compile exec:exec): it stands for the world around the phone.
 * One emulated BlueCove Bluetooth world in this JVM (-Dbluecove.stack=emulator -Dbluecove.emu.rmiRegistryPort=0):
 * the phone (bluecove.deviceID 2, "SOFTDASH PHONE"), the car's MFC (MfcStandIn, ID 1) and an external GPS
 * (GpsStandIn, ID 3), each device with its own per-thread BlueCove stack; the recipe web site (RecipeSite) on
 * 127.0.0.1; a console for the MFC (rpm <n>, ign on|off, outputs, version 1|2); then the MIDlet in MicroEmulator.
 * Tests call startDevices() and then start org.microemu.app.Headless themselves.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Map;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.BlueCoveImpl;

public class StandInWorld {
    public static final String PHONE_DEVICE_ID = "2";
    public static MfcStandIn mfc;
    public static GpsStandIn gps;

    /**
     * Makes the calling thread the phone (and the default stack of all threads that have none, so the MIDlet's
     * threads are the phone too), then starts the MFC and the GPS and waits until both services are registered.
     * Only the first call in a JVM does anything.
     */
    public static synchronized void startDevices() throws BluetoothStateException, InterruptedException {
        if (mfc != null)
            return;
        BlueCoveImpl.useThreadLocalBluetoothStack();
        BlueCoveImpl.setConfigProperty("bluecove.deviceID", PHONE_DEVICE_ID);
        LocalDevice phone = LocalDevice.getLocalDevice(); // creates the phone's stack on this thread
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        System.out.println("Phone: " + phone.getFriendlyName() + " (" + phone.getBluetoothAddress() + ")");
        keepLinks(Long.parseLong(phone.getBluetoothAddress(), 16));

        MfcStandIn newMfc = new MfcStandIn();
        GpsStandIn newGps = new GpsStandIn();
        newMfc.start();
        newGps.start();
        if (!newMfc.awaitRegistered(30000) || !newGps.awaitRegistered(30000))
            throw new IllegalStateException("the MFC or GPS stand-in did not start (see its output)");
        mfc = newMfc;
        gps = newGps;
    }

    /**
     * BlueCove-emu 2.1.0 forgets all links of a device whenever it opens a link to another device
     * (Device.getConnectionBuffer(address, port) clears the device's link table when it finds no link to that
     * port). A real phone holds several links at once, e.g. the MFC and the GPS while tracking, so the phone's
     * link table here ignores that clear(); a closed link is still removed when it is closed.
     */
    private static void keepLinks(long phoneAddress) {
        try {
            Field devices = Class.forName("com.intel.bluetooth.emu.DeviceManagerServiceImpl").getDeclaredField("devices");
            devices.setAccessible(true);
            Object phone = ((Map<?, ?>) devices.get(null)).get(phoneAddress);
            Field links = phone.getClass().getDeclaredField("connections");
            links.setAccessible(true);
            links.set(phone, new Hashtable<Object, Object>((Map<?, ?>) links.get(phone)) {
                public synchronized void clear() {
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot reach BlueCove's emulated phone", e);
        }
    }

    public static void main(String[] args) throws Exception {
        startDevices();
        RecipeSite.start(Integer.getInteger("recipesite.port", 8765),
                System.getProperty("recipesite.dir", "stubs/recipesite"));
        Thread console = new Thread(StandInWorld::console, "MFC console");
        console.setDaemon(true);
        console.start();
        System.out.println("MFC console: rpm <n> | ign on|off | outputs | version 1|2");
        org.microemu.app.Main.main(new String[] { "cymevel.Connect2Car" });
    }

    /** Reads commands for the MFC from the standard input. */
    private static void console() {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try {
            for (String line; (line = in.readLine()) != null;) {
                String[] w = line.trim().split("\\s+");
                if (w.length == 2 && w[0].equals("rpm") && w[1].matches("\\d+"))
                    mfc.setRpm(Integer.parseInt(w[1]));
                else if (w.length == 2 && w[0].equals("ign") && (w[1].equals("on") || w[1].equals("off")))
                    mfc.setIgnition(w[1].equals("on"));
                else if (w.length == 2 && w[0].equals("version") && w[1].matches("[12]"))
                    mfc.setVersion(Integer.parseInt(w[1]));
                else if (w.length == 1 && w[0].equals("outputs"))
                    System.out.println("MFC: " + mfc.describeOutputs());
                else if (!line.trim().isEmpty())
                    System.out.println("MFC console: rpm <n> | ign on|off | outputs | version 1|2");
            }
        } catch (IOException e) {
            // no console
        }
    }
}
