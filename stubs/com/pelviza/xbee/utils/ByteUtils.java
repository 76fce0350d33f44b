/* Stand-in for the maker's radio module library (com.pelviza.xbee.utils): bit helpers. */
package com.pelviza.xbee.utils;

/**
 * Bit helpers.
 */
public class ByteUtils {

	private ByteUtils() {
	}

	/**
	 * Returns whether a bit of a value is set.
	 * 
	 * @param value The value.
	 * @param bit The bit index, 0 being the least significant bit.
	 * @return {@code true} if the bit is set, {@code false} if not or if the index is outside 0..31.
	 */
	public static boolean isBitEnabled(int value, int bit) {
		if (bit < 0 || bit > 31)
			return false;
		return ((value >>> bit) & 1) == 1;
	}
}
