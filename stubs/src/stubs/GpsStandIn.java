/*
 * Stand-in for the external Bluetooth GPS receiver that SoftDash pairs for tracking (EventNotify / externalgps.GPS).
 * It stands for a real NMEA 0183 receiver: an emulated BlueCove device (bluecove.deviceID 3, address 0B1000000003,
 * friendly name "GPS RECEIVER" from stubs/bluecove.emulator.properties) offering "btspp://localhost:1101;name=GPS".
 * While a client is connected it sends, once a second, a $GPRMC and a $GPGGA sentence (checksum "*hh", CRLF) for
 * a vehicle that drives a slow circle (24 knots, turning 2 degrees a second), time and date from the clock (UTC).
 * One client at a time; when it goes, the receiver accepts the next one.
 */
package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.microedition.io.StreamConnection;

public class GpsStandIn extends SppDevice {
    public static final String DEVICE_ID = "3";
    public static final String SERVICE_URL = "btspp://localhost:1101;name=GPS";

    // the vehicle: position in degrees (north, east positive), speed in knots, course in degrees
    private double latitude = 48.1173;
    private double longitude = 11.5167;
    private final double knots = 24.0;
    private double course = 90.0;
    private long lastMove = System.currentTimeMillis();

    public GpsStandIn() {
        super("GPS", DEVICE_ID, SERVICE_URL);
    }

    void serve(StreamConnection client) throws IOException, InterruptedException {
        try (OutputStream out = client.openOutputStream()) {
            while (true) {
                out.write(sentences().getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(1000);
            }
        }
    }

    /** Moves the vehicle to now and returns the RMC and GGA lines for it. */
    synchronized String sentences() {
        long now = System.currentTimeMillis();
        double hours = (now - lastMove) / 3600000.0;
        lastMove = now;
        double nm = knots * hours; // one nautical mile = one minute of latitude
        double rad = Math.toRadians(course);
        latitude += nm * Math.cos(rad) / 60.0;
        longitude += nm * Math.sin(rad) / 60.0 / Math.cos(Math.toRadians(latitude));
        course = (course + 2.0 * hours * 3600.0) % 360.0;

        Date date = new Date(now);
        String time = utc("HHmmss", date) + String.format(Locale.ROOT, ".%02d", now % 1000 / 10);
        String lat = angle(latitude, 2) + (latitude >= 0 ? ",N" : ",S");
        String lon = angle(longitude, 3) + (longitude >= 0 ? ",E" : ",W");
        String rmc = String.format(Locale.ROOT, "GPRMC,%s,A,%s,%s,%.1f,%.1f,%s,,", time, lat, lon, knots, course,
                utc("ddMMyy", date));
        String gga = String.format(Locale.ROOT, "GPGGA,%s,%s,%s,1,07,0.9,520.0,M,47.0,M,,", time, lat, lon);
        return sentence(rmc) + sentence(gga);
    }

    /** "$" + body + "*" + XOR checksum of the body in two hex digits + CRLF. */
    static String sentence(String body) {
        int sum = 0;
        for (int i = 0; i < body.length(); i++)
            sum ^= body.charAt(i);
        return String.format("$%s*%02X\r\n", body, sum);
    }

    /** Degrees as NMEA ddmm.mmmm (degreeDigits 2) or dddmm.mmmm (3), without the sign. */
    static String angle(double degrees, int degreeDigits) {
        long tenThousandthsOfMinutes = Math.round(Math.abs(degrees) * 60 * 10000);
        long whole = tenThousandthsOfMinutes / 600000;
        double minutes = (tenThousandthsOfMinutes % 600000) / 10000.0;
        return String.format(Locale.ROOT, "%0" + degreeDigits + "d%07.4f", whole, minutes);
    }

    private static String utc(String pattern, Date date) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(date);
    }
}
