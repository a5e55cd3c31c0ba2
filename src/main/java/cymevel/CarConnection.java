/*
 * Stores Bluetooth car connections in Preferences, one entry per Bluetooth address, whose value is
 * the connection URL and friendly name joined by ']'. saveCarConnections writes each non-null
 * element through saveCarConnection, which saves the store after every put. loadCarConnections
 * walks every key of the preferences table and rebuilds entries through getCarConnection, skipping
 * keys whose value is null or empty.
 */
package cymevel;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordStoreException;

//A data class that describes a MFCSport Connection
public class CarConnection {
	public String btAddress;
	public String btFriendlyName;
	public String connectionURL;

	final public static char seperator = ']';

	public CarConnection(String newConnectionURL, String newBTAddr,
			String newBTFriendlyName) {
		connectionURL = newConnectionURL;
		btAddress = newBTAddr;
		btFriendlyName = newBTFriendlyName;
	}

	// Saves A Car Connection to persistent storage
	public static void saveCarConnection(Preferences mPrefs,
			CarConnection theConnection) {
		// The address is the key, so it is left out of the value; saving a second connection with
		// the same address replaces the first.
		String parameters = new StringBuffer()
				.append(theConnection.connectionURL).append(seperator)
				.append(theConnection.btFriendlyName).toString();
		mPrefs.put(theConnection.btAddress, parameters);
		try {
			// A failed save is swallowed, and callers get no sign of it.
			mPrefs.save();
		} catch (RecordStoreException rse) {
		}
	}

	// Saves a list of CarConnections
	public static void saveCarConnections(Preferences mPrefs,
			Vector carConnections) {
		Enumeration elements = carConnections.elements();
		while (elements.hasMoreElements()) {
			CarConnection mConnection = (CarConnection) elements.nextElement();
			if (mConnection != null) {
				saveCarConnection(mPrefs, mConnection);
			}
		}
	}

	// Loads a list of CarConnections
	public static Vector loadCarConnections(Preferences mPrefs) {
		Vector carConnections = new Vector();
		Enumeration btAddresses = mPrefs.mHashtable.keys();
		while (btAddresses.hasMoreElements()) {
			CarConnection mConnection = CarConnection.getCarConnection(mPrefs,
					(String) btAddresses.nextElement());
			if (mConnection != null) {
				carConnections.addElement(mConnection);
			}
		}
		return carConnections;
	}

	// Loads a Car Connection from persistent storage
	public static CarConnection getCarConnection(Preferences mPrefs,
			String btAddress) {
		String parameter = mPrefs.get(btAddress);
		if (parameter == null || parameter.equals("")) {
			return null;
		}

		// Splits at the first ']': for "url]My]Car" the URL is "url" and the name is "My]Car".
		int index = parameter.indexOf(seperator);
		String connectionURL = parameter.substring(0, index);
		String btFriendlyName = parameter.substring(index + 1);
		return new CarConnection(connectionURL, btAddress, btFriendlyName);
	}
}
