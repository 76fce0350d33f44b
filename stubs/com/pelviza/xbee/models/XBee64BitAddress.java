/* Stand-in for the maker's radio module library (com.pelviza.xbee.models): the 64-bit (MAC) address of a module. */
package com.pelviza.xbee.models;

import java.util.Locale;

/**
 * 64-bit address of a module. Its text is 16 upper case hexadecimal digits, the same text as
 * {@code XBeeDevice.getAddressString()}.
 */
public final class XBee64BitAddress {

	private final String address;

	/**
	 * Creates an address from its hexadecimal text.
	 * 
	 * @param address Up to 16 hexadecimal digits, with or without {@code 0x} prefix.
	 * @throws IllegalArgumentException if the text is not such an address.
	 */
	public XBee64BitAddress(String address) {
		this.address = digits(address, 16);
	}

	/**
	 * Returns the text of an address of a given length: its digits in upper case, with leading zeros.
	 * 
	 * @param address Up to {@code digits} hexadecimal digits, with or without {@code 0x} prefix.
	 * @param digits The number of digits of the address (4 for a 16-bit address, 16 for a 64-bit one).
	 * @return The text.
	 * @throws IllegalArgumentException if the text is not such an address.
	 */
	static String digits(String address, int digits) {
		String hex = address.trim();
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.isEmpty() || hex.length() > digits || !hex.matches("[0-9a-fA-F]+"))
			throw new IllegalArgumentException(String.format("'%s' is not a %d-bit address.", address, digits * 4));
		return "0".repeat(digits - hex.length()) + hex.toUpperCase(Locale.ROOT);
	}

	/**
	 * Returns the broadcast address, which reaches every module of the network.
	 * 
	 * @return The broadcast address.
	 */
	public static XBee64BitAddress BroadcastAddress() {
		return new XBee64BitAddress("FFFF");
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XBee64BitAddress && ((XBee64BitAddress) obj).address.equals(address);
	}

	@Override
	public int hashCode() {
		return address.hashCode();
	}

	@Override
	public String toString() {
		return address;
	}
}
