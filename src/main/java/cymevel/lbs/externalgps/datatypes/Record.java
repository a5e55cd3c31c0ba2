package cymevel.lbs.externalgps.datatypes;

/**
 * One GPS fix as read from the NMEA sentences; fields a sentence did not
 * give stay "".
 */
public class Record {

	public String warning = "";
	public String quality = "";
	public String magneticVariation = "";
	public String dateTimeOfFix = "";
	/** ddmm.mmmm */
	public String lattitude = "";
	/** dddmm.mmmm */
	public String longitude = "";
	public String lattitudeDirection = "";
	public String longitudeDirection = "";
	public String altitude = "";
	public String groundSpeed = "";
	public String courseMadeGood = "";
	public String satelliteCount = "";
}
