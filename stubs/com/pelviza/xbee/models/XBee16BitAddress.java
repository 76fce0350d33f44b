/* Stand-in for the maker's radio module library (com.pelviza.xbee.models): the 16-bit network address of a module. */
package com.pelviza.xbee.models;

import java.util.Locale;

/**
 * 16-bit network address of a module. Its text is 4 upper case hexadecimal digits; {@code FFFE} means unknown.
 */
public final class XBee16BitAddress {

	private final String address;

	/**
	 * Creates an address from its hexadecimal text.
	 * 
	 * @param address Up to 4 hexadecimal digits, with or without {@code 0x} prefix (for example {@code "0xFFFE"}).
	 * @throws IllegalArgumentException if the text is not such an address.
	 */
	public XBee16BitAddress(String address) {
		String hex = address.trim();
		if (hex.startsWith("0x") || hex.startsWith("0X"))
			hex = hex.substring(2);
		if (hex.isEmpty() || hex.length() > 4 || !hex.matches("[0-9a-fA-F]+"))
			throw new IllegalArgumentException(String.format("'%s' is not a 16-bit address.", address));
		this.address = "0000".substring(hex.length()) + hex.toUpperCase(Locale.ROOT);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XBee16BitAddress && ((XBee16BitAddress) obj).address.equals(address);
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
