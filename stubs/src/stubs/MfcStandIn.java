/*
 * Stand-in for the car's MFC (multi-function controller), the Bluetooth Serial Port device that SoftDash drives.
 * It stands for the real controller box: an emulated BlueCove device (bluecove.deviceID 1, address 0B1000000001,
 * friendly name "MFC SPORT" from stubs/bluecove.emulator.properties) offering "btspp://localhost:1101;name=MFC".
 * It keeps 8 output states, an engine rpm and the ignition input, and speaks the MFC protocol as the app uses it
 * (Connect2Car.initializeSwitches, Controller): every command is 'A', a length byte n, then n bytes.
 *   v2 output      'A',5,'S','O'|'F',secs,mins,code  codes 0x15..0x18 = outputs 1..4, 0x11..0x14 = outputs 5..8
 *   v1 outputs     'A',3,'S',1,mask sets the outputs whose bits are set; 'A',3,'S',0,mask clears those whose bits are 0
 *   tach poll      'A',1,'1'   -> v2: 'A',3,'1',low,high   v1: low,high   (raw count = rpm * 17 / 3069)
 *   input poll     'A',2,'M',n -> 'A',3,'M',n,state        (input 7 = ignition, 1 when on)
 *   safe time      'A',2,28,t      outputs kept on at disconnect  'A',2,27,mask (bit = code - 0x11)
 * When the client goes, the MFC accepts the next client.
 */
package stubs;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.io.StreamConnection;

public class MfcStandIn extends SppDevice {
    public static final String DEVICE_ID = "1";
    public static final String SERVICE_URL = "btspp://localhost:1101;name=MFC";
    /** MFC v2 output codes for outputs 1..8. */
    static final int[] CODES = { 0x15, 0x16, 0x17, 0x18, 0x11, 0x12, 0x13, 0x14 };

    private final boolean[] outputs = new boolean[8];
    private volatile int rpm = 850;
    private volatile boolean ignition = true;
    private volatile int version = 2;

    public MfcStandIn() {
        super("MFC", DEVICE_ID, SERVICE_URL);
    }

    public void setRpm(int rpm) {
        this.rpm = Math.max(0, rpm);
        System.out.println("MFC: engine " + this.rpm + " rpm");
    }

    public void setIgnition(boolean on) {
        ignition = on;
        System.out.println("MFC: ignition " + (on ? "ON" : "OFF"));
    }

    /** The protocol version of this MFC (2 by default, 1 = old MFC with a 2-byte tach reply). */
    public void setVersion(int version) {
        this.version = version;
        System.out.println("MFC: version " + version);
    }

    /** @param output 1..8 */
    public synchronized boolean isOn(int output) {
        return outputs[output - 1];
    }

    void serve(StreamConnection client) throws IOException {
        try (DataInputStream in = client.openDataInputStream(); OutputStream out = client.openOutputStream()) {
            while (true) {
                int b = in.read();
                if (b < 0)
                    return;
                if (b != 'A')
                    continue; // not the start of a command
                byte[] cmd = new byte[in.readUnsignedByte()];
                in.readFully(cmd);
                byte[] reply = handle(cmd);
                if (reply != null) {
                    out.write(reply);
                    out.flush();
                }
            }
        } catch (EOFException e) {
            // client closed the link in the middle of a command
        }
    }

    /** Carries out one command (the bytes after 'A' and the length); returns the reply or null. */
    private byte[] handle(byte[] c) {
        if (c.length == 5 && c[0] == 'S' && (c[1] == 'O' || c[1] == 'F')) {
            int output = outputForCode(c[4] & 0xFF);
            if (output == 0) {
                System.out.println("MFC: unknown output code " + (c[4] & 0xFF));
            } else if (c[1] == 'O') {
                set(output, true);
            } else {
                set(output, false);
            }
        } else if (c.length == 3 && c[0] == 'S' && (c[1] == 0 || c[1] == 1)) {
            int mask = c[2] & 0xFF;
            for (int output = 1; output <= 8; output++) {
                boolean bit = (mask & (1 << (output - 1))) != 0;
                if (c[1] == 1 && bit)
                    set(output, true);
                else if (c[1] == 0 && !bit)
                    set(output, false);
            }
        } else if (c.length == 1 && c[0] == '1') {
            int raw = rpm * 17 / 3069;
            byte low = (byte) raw, high = (byte) (raw >> 8);
            return version == 1 ? new byte[] { low, high } : new byte[] { 'A', 3, '1', low, high };
        } else if (c.length == 2 && c[0] == 'M') {
            int state = (c[1] == 7 && ignition) ? 1 : 0;
            return new byte[] { 'A', 3, 'M', c[1], (byte) state };
        } else if (c.length == 2 && c[0] == 28) {
            System.out.println("MFC: safe time " + (c[1] & 0xFF));
        } else if (c.length == 2 && c[0] == 27) {
            System.out.println("MFC: outputs kept on at disconnect, mask " + (c[1] & 0xFF));
        } else {
            System.out.println("MFC: unknown command " + hex(c));
        }
        return null;
    }

    private static int outputForCode(int code) {
        for (int i = 0; i < CODES.length; i++)
            if (CODES[i] == code)
                return i + 1;
        return 0;
    }

    private synchronized void set(int output, boolean on) {
        if (outputs[output - 1] != on) {
            outputs[output - 1] = on;
            System.out.println("MFC: output " + output + (on ? " ON" : " OFF"));
        }
    }

    /** One line with the 8 output states, e.g. "1:off 2:ON 3:off ...". */
    public synchronized String describeOutputs() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 8; i++)
            s.append(i + 1).append(outputs[i] ? ":ON " : ":off ");
        return s.toString().trim() + " | " + rpm + " rpm, ignition " + (ignition ? "on" : "off");
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b)
            s.append(String.format("%02x ", x & 0xFF));
        return s.toString().trim();
    }
}
