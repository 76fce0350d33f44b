/* Stand-in for the maker's radio module library (com.pelviza.xbee.models): the 16-bit network address of a module. */
package com.pelviza.xbee.models;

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
		this.address = XBee64BitAddress.digits(address, 4);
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
