package cymevel.lbs.externalgps;

import cymevel.lbs.externalgps.datatypes.Record;

/**
 * Receives the fixes read from the external Bluetooth GPS.
 */
public interface ExternalGPSListener {

	void dataReceived(Record record);

	void gpsException(Exception ex);
}
