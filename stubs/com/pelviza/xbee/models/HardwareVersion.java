/* Stand-in for the maker's radio module library (com.pelviza.xbee.models): the hardware type of a module. */
package com.pelviza.xbee.models;

/**
 * Hardware type of a module: the high byte of its HV parameter.
 */
public final class HardwareVersion {

	private final int value;

	private HardwareVersion(int value) {
		this.value = value;
	}

	/**
	 * Returns the hardware version with a value.
	 * 
	 * @param value The hardware type value.
	 * @return The hardware version.
	 */
	public static HardwareVersion get(int value) {
		return new HardwareVersion(value);
	}

	/**
	 * Returns the hardware type value, comparable with {@link HardwareVersionEnum#getValue()}.
	 * 
	 * @return The value.
	 */
	public int getValue() {
		return value;
	}

	@Override
	public String toString() {
		HardwareVersionEnum type = HardwareVersionEnum.get(value);
		return type != null ? type.getDescription() : String.format("0x%02X", value);
	}
}
