/*
 * Reads NMEA sentences from the external Bluetooth GPS whose URL is stored in UserPrefs and passes
 * each fix to the registered listeners. run loops without end. On each pass it reads the URL
 * again, opens the stream, cuts the stream into lines at '\n' and parses each line. A missing
 * pairing, the end of the stream or an error is reported through gpsException; the streams are
 * then closed and the loop sleeps before the next pass. Every listener gets the same Record
 * instance, and each sentence type updates only part of it.
 */
package cymevel.lbs.externalgps;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import cymevel.UserPrefs;
import cymevel.lbs.externalgps.datatypes.Record;

/**
 * Reads the NMEA sentences of the paired external Bluetooth GPS
 * (UserPrefs.extGPSdevice1) and hands each fix to its listeners. While no
 * GPS is paired, or the link is lost, it reports so and tries again later.
 */
public class GPS implements Runnable {

	static final long RETRY_DELAY = 5000;

	private Vector listeners = new Vector();

	/**
	 * The record is reused for every fix. A $GPGGA sentence leaves the date, speed and course of
	 * the last $GPRMC in place, and a $GPRMC leaves the altitude and satellite count.
	 */
	private Record record = new Record();

	public void addListener(ExternalGPSListener listener) {
		listeners.addElement(listener);
	}

	public void run() {
		while (true) {
			// The URL is read again on every pass, so a GPS paired later is used on the next
			// attempt.
			String url = UserPrefs.extGPSdevice1.connectionURL;
			if (url.equals("NONE")) {
				fireException(new Exception("NO GPS DEVICE PAIRED"));
			} else {
				StreamConnection con = null;
				InputStream in = null;
				try {
					con = (StreamConnection) Connector.open(url);
					in = con.openInputStream();
					StringBuffer line = new StringBuffer();
					int c;
					while ((c = in.read()) != -1) {
						if (c == '\n') {
							// trim drops a '\r' before the '\n' as well as any surrounding spaces.
							parseSentence(line.toString().trim());
							line.setLength(0);
						} else
							line.append((char) c);
					}
					fireException(new Exception("GPS CONNECTION CLOSED"));
				} catch (Exception ex) {
					fireException(new Exception("GPS CONNECTION LOST: "
							+ ex.getMessage()));
				} finally {
					try {
						if (in != null)
							in.close();
						if (con != null)
							con.close();
					} catch (Exception ex) {
					}
				}
			}
			try {
				Thread.sleep(RETRY_DELAY);
			} catch (InterruptedException ex) {
			}
		}
	}

	/**
	 * Fills the record from a $GPRMC or $GPGGA sentence with a valid checksum
	 * and hands it on; other sentences are skipped.
	 */
	void parseSentence(String sentence) {
		int star = sentence.indexOf('*');
		if (!sentence.startsWith("$") || star < 0)
			return;
		// The checksum is the XOR of every character between '$' and '*'. For a body "AB" it is
		// 0x41 ^ 0x42 = 0x03, so the text after '*' must parse in base 16 to 3.
		int sum = 0;
		for (int i = 1; i < star; i++)
			sum ^= sentence.charAt(i);
		try {
			if (Integer.parseInt(sentence.substring(star + 1), 16) != sum)
				return;
		} catch (NumberFormatException ex) {
			return;
		}
		String[] f = split(sentence.substring(1, star));
		// The length checks keep every index that is read below f.length. Field 8 of $GPGGA is not
		// read.
		if (f[0].equals("GPRMC") && f.length >= 12) {
			record.dateTimeOfFix = f[9] + " " + f[1];
			record.warning = f[2];
			record.lattitude = f[3];
			record.lattitudeDirection = f[4];
			record.longitude = f[5];
			record.longitudeDirection = f[6];
			record.groundSpeed = f[7];
			record.courseMadeGood = f[8];
			record.magneticVariation = f[10] + f[11];
		} else if (f[0].equals("GPGGA") && f.length >= 10) {
			record.lattitude = f[2];
			record.lattitudeDirection = f[3];
			record.longitude = f[4];
			record.longitudeDirection = f[5];
			record.quality = f[6];
			record.satelliteCount = f[7];
			record.altitude = f[9];
		} else
			return;
		Enumeration e = listeners.elements();
		while (e.hasMoreElements())
			((ExternalGPSListener) e.nextElement()).dataReceived(record);
	}

	/**
	 * Empty fields are kept: "a,,b" gives "a", "" and "b", and a trailing comma gives a last "".
	 */
	private static String[] split(String s) {
		Vector fields = new Vector();
		int start = 0, comma;
		while ((comma = s.indexOf(',', start)) >= 0) {
			fields.addElement(s.substring(start, comma));
			start = comma + 1;
		}
		fields.addElement(s.substring(start));
		String[] result = new String[fields.size()];
		fields.copyInto(result);
		return result;
	}

	private void fireException(Exception ex) {
		Enumeration e = listeners.elements();
		while (e.hasMoreElements())
			((ExternalGPSListener) e.nextElement()).gpsException(ex);
	}
}
