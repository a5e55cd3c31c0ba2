/*
 * Keeps string keys and values in memory in a Hashtable that is filled from a named RMS record
 * store when the object is built and written back only when save is called. get, put and remove
 * change only the map, so nothing reaches the store until save runs. Each record holds a key
 * followed by its value, both written with writeUTF, and load reads them back in that order. Each
 * load or save opens the store and closes it again before returning.
 */
package cymevel;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * A named RMS record store held as a map of strings.
 * Each record holds one key and its value.
 */
public class Preferences {

	private String mRecordStoreName;

	public Hashtable mHashtable;

	public Preferences(String recordStoreName) throws RecordStoreException {
		mRecordStoreName = recordStoreName;
		mHashtable = new Hashtable();
		load();
	}

	public String get(String key) {
		return (String) mHashtable.get(key);
	}

	public void put(String key, String value) {
		// null is stored as "" because save writes each value with writeUTF, which cannot take
		// null.
		if (value == null)
			value = "";
		mHashtable.put(key, value);
	}

	public void remove(String key) {
		mHashtable.remove(key);
	}

	private void load() throws RecordStoreException {
		// true creates the store when it is missing, so a first run yields an empty map.
		RecordStore rs = RecordStore.openRecordStore(mRecordStoreName, true);
		try {
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			while (re.hasNextElement()) {
				DataInputStream in = new DataInputStream(
						new ByteArrayInputStream(re.nextRecord()));
				// The key is read before the value, matching the order save writes them; a later
				// record with the same key replaces an earlier one.
				mHashtable.put(in.readUTF(), in.readUTF());
			}
			re.destroy();
		} catch (IOException ex) {
			// I/O errors are rethrown as RecordStoreException, so callers handle a single
			// exception type.
			throw new RecordStoreException(ex.getMessage());
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Replaces the records of the store with the current map.
	 */
	public void save() throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(mRecordStoreName, true);
		try {
			RecordEnumeration re = rs.enumerateRecords(null, null, false);
			// Every old record is removed first, so keys removed from the map do not come back on
			// the next load.
			while (re.hasNextElement())
				rs.deleteRecord(re.nextRecordId());
			re.destroy();
			Enumeration keys = mHashtable.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(bytes);
				out.writeUTF(key);
				out.writeUTF((String) mHashtable.get(key));
				byte[] record = bytes.toByteArray();
				rs.addRecord(record, 0, record.length);
			}
		} catch (IOException ex) {
			throw new RecordStoreException(ex.getMessage());
		} finally {
			// Closing in finally releases the store even when writing fails, but the records
			// deleted above stay deleted.
			rs.closeRecordStore();
		}
	}
}
