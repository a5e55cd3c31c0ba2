package cymevel;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.RemoteDevice;

/**
 * Small helpers shared by the Bluetooth code.
 */
public class Util {

	/**
	 * Prints a found device's address, name and, when given, its class.
	 */
	public static void printRemoteDevice(RemoteDevice device,
			DeviceClass deviceClass) {
		String name;
		try {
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
}
