package cymevel;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;

/**
 * Small helpers shared by the Bluetooth code and the XML writers.
 */
public class Util {

	/**
	 * Prints a found device's address, name and, when given, its class.
	 */
	public static void printRemoteDevice(RemoteDevice device,
			DeviceClass deviceClass) {
		String name;
		try {
			// With false, a name already known is used without asking the device again. Any
			// failure prints a placeholder name.
			name = device.getFriendlyName(false);
		} catch (Exception ex) {
			name = "UNKNOWN NAME";
		}
		StringBuffer info = new StringBuffer("BT DEVICE: ");
		info.append(device.getBluetoothAddress()).append(" ").append(name);
		if (deviceClass != null)
			info.append(" MAJOR: ").append(deviceClass.getMajorDeviceClass())
					.append(" MINOR: ")
					.append(deviceClass.getMinorDeviceClass());
		System.out.println(info.toString());
	}

	/**
	 * Escapes the characters that are special in XML text and attribute
	 * values, so a name typed by the user reads back as it was written.
	 */
	public static String escapeXml(String text) {
		// Null passes through unchanged.
		if (text == null)
			return null;
		StringBuffer out = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			// Each character is looked at once, so an entity just written is never escaped again.
			// For example, "R&B <2>" becomes "R&amp;B &lt;2&gt;".
			if (c == '&')
				out.append("&amp;");
			else if (c == '<')
				out.append("&lt;");
			else if (c == '>')
				out.append("&gt;");
			else if (c == '"')
				out.append("&quot;");
			else
				out.append(c);
		}
		return out.toString();
	}
}
