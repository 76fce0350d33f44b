/* Stand-in for the maker's radio module library (com.pelviza.xbee.utils): conversions between bytes, numbers and
 * hexadecimal text. */
package com.pelviza.xbee.utils;

import java.util.Locale;

/**
 * Conversions between bytes, numbers and hexadecimal text (upper case, two digits per byte, no prefix).
 */
public class HexUtils {

	private HexUtils() {
	}

	/**
	 * Converts hexadecimal text into bytes. An odd number of digits is read as if it had a leading zero; an
	 * optional {@code 0x} prefix is skipped.
	 * 
	 * @param value The hexadecimal text, for example {@code "00"} or {@code "FF"}.
	 * @return The bytes.
	 * @throws IllegalArgumentException if the text is not hexadecimal.
	 */
	public static byte[] hexStringToByteArray(String value) {
		String hex = value.trim();
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			int high = Character.digit(hex.charAt(2 * i), 16);
			int low = Character.digit(hex.charAt(2 * i + 1), 16);
			if (high < 0 || low < 0)
				throw new IllegalArgumentException(String.format("'%s' is not hexadecimal text.", value));
			bytes[i] = (byte) (high << 4 | low);
		}
		return bytes;
	}

	/**
	 * Converts bytes into hexadecimal text.
	 * 
	 * @param bytes The bytes.
	 * @return The text, two upper case digits per byte, without prefix.
	 */
	public static String byteArrayToHexString(byte[] bytes) {
		StringBuilder text = new StringBuilder(bytes.length * 2);
		for (byte b : bytes)
			text.append(String.format("%02X", b & 0xFF));
		return text.toString();
	}

	/**
	 * Converts a number into hexadecimal text of at least the given number of bytes.
	 * 
	 * @param value The number.
	 * @param minBytes The least number of bytes of the text; for example {@code (11, 1)} gives {@code "0B"}.
	 * @return The text, upper case, two digits per byte.
	 */
	public static String integerToHexString(int value, int minBytes) {
		String hex = Integer.toHexString(value).toUpperCase(Locale.ROOT);
		int digits = Math.max(minBytes * 2, hex.length() + hex.length() % 2);
		StringBuilder text = new StringBuilder();
		for (int i = hex.length(); i < digits; i++)
			text.append('0');
		return text.append(hex).toString();
	}
}
