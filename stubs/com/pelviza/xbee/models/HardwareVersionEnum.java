/* Stand-in for the maker's radio module library (com.pelviza.xbee.models): the known module hardware types that the
 * program treats in a special way. */
package com.pelviza.xbee.models;

/**
 * Module hardware types, by the high byte of the HV parameter (the value of {@link HardwareVersion#getValue()}).
 */
public enum HardwareVersionEnum {

	XB24_AXX_XX(0x17, "XB24-AXX-XX"),
	XBP24_AXX_XX(0x18, "XBP24-AXX-XX"),
	XB24_BXIX_XXX(0x19, "XB24-BxIx-xxx"),
	XBP24_BXIX_XXX(0x1A, "XBP24-BxIx-xxx"),
	XBP24B(0x1E, "XBP24B");

	private final int value;
	private final String description;

	private HardwareVersionEnum(int value, String description) {
		this.value = value;
		this.description = description;
	}

	/**
	 * Returns the hardware type value.
	 * 
	 * @return The value.
	 */
	public int getValue() {
		return value;
	}

	/**
	 * Returns the name of the hardware type.
	 * 
	 * @return The name.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the hardware type with a value.
	 * 
	 * @param value The value.
	 * @return The type, {@code null} if none has it.
	 */
	public static HardwareVersionEnum get(int value) {
		for (HardwareVersionEnum type : values())
			if (type.value == value)
				return type;
		return null;
	}
}
