package cymevel.lbs;

/**
 * Turns bytes into hex digits for the tracking reports.
 */
public class HexCodec {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * @return two hex digits a byte, high nibble first
	 */
	public static char[] bytesToHex(byte[] data) {
		char[] hex = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			hex[2 * i] = DIGITS[(data[i] >> 4) & 0x0F];
			hex[2 * i + 1] = DIGITS[data[i] & 0x0F];
		}
		return hex;
	}
}
