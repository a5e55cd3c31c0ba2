package cymevel.lbs.externalgps;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

import cymevel.RunningAppAccess;
import cymevel.lbs.EventNotify;
import cymevel.lbs.externalgps.datatypes.Record;

/**
 * The GPS reader's NMEA parsing and the tracking report's degrees.
 */
public class NmeaTest {

	private GPS gps;

	private Record received;

	@Before
	public void reader() throws Exception {
		RunningAppAccess.start();
		gps = new GPS();
		gps.addListener(new ExternalGPSListener() {
			public void dataReceived(Record record) {
				received = record;
			}

			public void gpsException(Exception ex) {
			}
		});
	}

	static String sentence(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++)
			sum ^= body.charAt(i);
		String hex = Integer.toHexString(sum).toUpperCase();
		return "$" + body + "*" + (hex.length() < 2 ? "0" : "") + hex;
	}

	@Test
	public void rmcAndGgaFillOneRecord() {
		gps.parseSentence(sentence("GPRMC,123519,A,4807.0380,N,01131.0000,E,022.4,084.4,230394,003.1,W"));
		assertEquals("4807.0380", received.lattitude);
		assertEquals("E", received.longitudeDirection);
		assertEquals("022.4", received.groundSpeed);
		assertEquals("084.4", received.courseMadeGood);
		assertEquals("A", received.warning);
		assertEquals("", received.satelliteCount);
		gps.parseSentence(sentence("GPGGA,123520,4807.0390,N,01131.0000,E,1,08,0.9,545.4,M,46.9,M,,"));
		assertEquals("4807.0390", received.lattitude);
		assertEquals("08", received.satelliteCount);
		assertEquals("545.4", received.altitude);
		assertEquals("022.4", received.groundSpeed);
	}

	@Test
	public void badChecksumOrOtherSentencesAreSkipped() {
		String rmc = sentence("GPRMC,123519,A,4807.0380,N,01131.0000,E,022.4,084.4,230394,003.1,W");
		gps.parseSentence(rmc.substring(0, rmc.length() - 1) + "0");
		gps.parseSentence(sentence("GPGSV,2,1,08,01,40,083,46"));
		gps.parseSentence("GPRMC,123519,A");
		assertNull(received);
	}

	@Test
	public void reportTurnsDegreesAndMinutesIntoSignedDegrees() {
		EventNotify report = new EventNotify();
		gps.addListener(report);
		gps.parseSentence(sentence("GPRMC,123519,A,3352.1200,S,15112.6000,W,010.0,090.0,230394,,"));
		String xml = EventNotify.toXml();
		assertTrue(xml, xml.indexOf("<NAME>GPS_LAT</NAME><VALUE>-33.868668</VALUE>") > 0);
		assertTrue(xml, xml.indexOf("<NAME>GPS_LONG</NAME><VALUE>-151.21</VALUE>") > 0);
		assertTrue(xml, xml.indexOf("<NAME>GPS_VEL</NAME><VALUE>010.0</VALUE>") > 0);
	}
}
