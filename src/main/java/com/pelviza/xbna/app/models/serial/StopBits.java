package com.pelviza.xbna.app.models.serial;

import java.util.HashMap;

/**
 * Enumeration with basic serial connection stop bits values.
 *
 */
public enum StopBits {

	/**
	 * Only one and two stop bits are offered; there is no constant for 1.5.
	 */
	SB_1(1, "1"),
	SB_2(2, "2");
		
	// Private variables.
	private int value;
	private String description;
	
	/**
	 * Keyed by the stop bit count; the code fills it but never reads it.
	 */
	private static HashMap<Integer, StopBits> lookupTable = new HashMap<Integer, StopBits>();
	
	// Static initialization. 
	static {
		for (StopBits sb : values())
			lookupTable.put(sb.getValue(), sb);
	}
		
	/**
	 * Class constructor. Instantiates a new {@code StopBits} enum item with the given parameters.
	 * 
	 * @param value The stop bits value. For example: 1.
	 * @param description The stop bits description. Normally the stop bits value as 
	 * {@code String} (for example "1").
	 */
	private StopBits(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	/**
	 * Returns the stop bits value.
	 * 
	 * @return The stop bits value (for example: 1). 
	 */
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Returns the stop bits description.
	 * 
	 * @return The stop bits description.
	 */
	public String getDescription() {
		return this.description;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Returns the digit text used for display, for example "1".
		return getDescription();
	}
}
