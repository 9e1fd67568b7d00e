/*
 * Turns bytes into lowercase two-digit hex; for example, byte 0xab becomes "ab" and the array {1,
 * 0xab} becomes "01ab".
 */
package tw.com.valnevel.util;

public class ToolUtils {

	public static String byteToHexString(byte b) {
		return String.format("%02x", b);
	}

	public static String bytesToHexString(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes) {
			sb.append(byteToHexString(b));
		}
		return sb.toString();
	}
}
