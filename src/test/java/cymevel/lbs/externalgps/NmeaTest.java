package cymevel.lbs.externalgps;

import static org.junit.Assert.*;

import java.util.Calendar;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnectionNotifier;

import org.junit.Before;
import org.junit.Test;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.RemoteDeviceHelper;

import cymevel.RunningAppAccess;
import cymevel.UserPrefs;
import cymevel.lbs.EventNotify;
import cymevel.lbs.externalgps.datatypes.Record;

/**
 * The GPS reader's NMEA parsing and the tracking report's degrees.
 */
public class NmeaTest {

	private GPS gps;

	private Record received;

	/**
	 * Volatile because the GPS thread of the last test writes it while the test thread polls it;
	 * it starts as "" so equals never meets null.
	 */
	private volatile String exception = "";

	@Before
	public void reader() throws Exception {
		RunningAppAccess.start();
		gps = new GPS();
		gps.addListener(new ExternalGPSListener() {
			public void dataReceived(Record record) {
				received = record;
			}

			public void gpsException(Exception ex) {
				exception = ex.getMessage();
			}
		});
	}

	/**
	 * XOR of every body character, printed as uppercase hex and padded to two digits, so a sum of
	 * 0x5 gives "*05".
	 */
	static String sentence(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++)
			sum ^= body.charAt(i);
		String hex = Integer.toHexString(sum).toUpperCase();
		return "$" + body + "*" + (hex.length() < 2 ? "0" : "") + hex;
	}

	@Test
	public void rmcAndGgaFillOneRecord() {
		// RMC fills position, speed, course and status but no satellite count, which stays "".
		gps.parseSentence(sentence("GPRMC,123519,A,4807.0380,N,01131.0000,E,022.4,084.4,230394,003.1,W"));
		assertEquals("4807.0380", received.lattitude);
		assertEquals("E", received.longitudeDirection);
		assertEquals("022.4", received.groundSpeed);
		assertEquals("084.4", received.courseMadeGood);
		assertEquals("A", received.warning);
		assertEquals("", received.satelliteCount);
		// GGA updates the position and adds satellites and altitude while the RMC speed stays, so
		// both sentences fill one record.
		gps.parseSentence(sentence("GPGGA,123520,4807.0390,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,"));
		assertEquals("4807.0390", received.lattitude);
		assertEquals("08", received.satelliteCount);
		assertEquals("545.4", received.altitude);
		assertEquals("022.4", received.groundSpeed);
	}

	@Test
	public void badChecksumOrOtherSentencesAreSkipped() {
		String rmc = sentence("GPRMC,123519,A,4807.0380,N,01131.0000,E,022.4,084.4,230394,003.1,W");
		// A changed checksum digit, a GSV sentence and a line with neither "$" nor a checksum must
		// each give no record.
		gps.parseSentence(rmc.substring(0, rmc.length() - 1) + "0");
		gps.parseSentence(sentence("GPGSV,2,1,08,01,40,083,46"));
		gps.parseSentence("GPRMC,123519,A");
		assertNull(received);
	}

	@Test
	public void reportTurnsDegreesAndMinutesIntoSignedDegrees() {
		EventNotify report = new EventNotify();
		gps.addListener(report);
		// 3352.1200 S is -(33 + 52.12 / 60) degrees and 15112.6000 W is -(151 + 12.6 / 60) =
		// -151.21; the speed goes into the report as its text.
		gps.parseSentence(sentence("GPRMC,123519,A,3352.1200,S,15112.6000,W,010.0,090.0,230394,,"));
		String xml = EventNotify.toXml();
		assertTrue(xml, xml.indexOf("<NAME>GPS_LAT</NAME><VALUE>-33.868668</VALUE>") > 0);
		assertTrue(xml, xml.indexOf("<NAME>GPS_LONG</NAME><VALUE>-151.21</VALUE>") > 0);
		assertTrue(xml, xml.indexOf("<NAME>GPS_VEL</NAME><VALUE>010.0</VALUE>") > 0);
	}

	/**
	 * Hours, minutes and seconds without zero padding, in the form the report's TIME is compared
	 * with.
	 */
	static String clock() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.HOUR_OF_DAY) + ":" + c.get(Calendar.MINUTE) + ":"
				+ c.get(Calendar.SECOND);
	}

	@Test
	public void reportKeepsTheLastFixAndItsTimeWhileTheGpsHasNone()
			throws Exception {
		gps.addListener(new EventNotify());
		Thread.sleep(1100);
		String before = clock();
		gps.parseSentence(sentence("GPRMC,123519,A,4807.0380,N,01131.0000,E,022.4,084.4,230394,003.1,W"));
		String after = clock();
		// A GGA with fix quality 0 and empty fields; the report must keep the RMC fix, 48 + 7.038
		// / 60 = 48.1173 and 11 + 31 / 60 = 11.5166, and that fix's time.
		gps.parseSentence(sentence("GPGGA,123520,,,,,0,00,,,M,,M,,"));
		String xml = EventNotify.toXml();
		assertTrue(xml, xml.indexOf("<NAME>GPS_LAT</NAME><VALUE>+48.11") > 0);
		assertTrue(xml, xml.indexOf("<NAME>GPS_LONG</NAME><VALUE>+11.51") > 0);
		int lat = xml.indexOf("<NAME>GPS_LAT");
		// The TIME element just before GPS_LAT; the clock is read before and after the RMC in case
		// a second ticks over between them.
		String time = xml.substring(xml.lastIndexOf("<TIME>", lat) + 6,
				xml.lastIndexOf("</TIME>", lat));
		assertTrue(time + " not " + before, time.equals(before)
				|| time.equals(after));
	}

	@Test
	public void aLinkTheGpsDropsIsClosedBeforeTheNextTry() throws Exception {
		final StreamConnectionNotifier[] service = { null };
		// Device 4 runs its own BlueCove stack and closes every connection as soon as it accepts
		// it, so the reader loses its link.
		Thread device = new Thread(() -> {
			try {
				BlueCoveImpl.useThreadLocalBluetoothStack();
				BlueCoveImpl.setConfigProperty("bluecove.deviceID", "4");
				service[0] = (StreamConnectionNotifier) Connector
						.open("btspp://localhost:1101;name=GPS");
				while (true)
					service[0].acceptAndOpen().close();
			} catch (Exception ex) {
			}
		});
		device.setDaemon(true);
		device.start();
		String url = UserPrefs.extGPSdevice1.connectionURL;
		// Points the paired GPS at device 4; the finally block restores the URL for the later
		// tests.
		UserPrefs.extGPSdevice1.connectionURL = "btspp://0B1000000004:1;authenticate=false;encrypt=false;master=false";
		try {
			new Thread(gps).start();
			long end = System.currentTimeMillis() + 20000;
			while (!exception.equals("GPS CONNECTION CLOSED")
					&& System.currentTimeMillis() < end)
				Thread.sleep(50);
			assertEquals("GPS CONNECTION CLOSED", exception);
		} finally {
			UserPrefs.extGPSdevice1.connectionURL = url;
		}
		Thread.sleep(500);
		// After a short pause no link to device 4 may still be open, so the reader closed the
		// dropped one.
		assertEquals(0, RemoteDeviceHelper.openConnections(0x0B1000000004L));
		service[0].close();
	}
}
