package com.pelviza.xbna.app.models.serial;

import java.util.HashMap;

/**
 * Enumeration with basic serial connection flow control modes.
 *
 */
public enum FlowControl {

	/**
	 * The values are not consecutive, so they cannot be used as ordinals or list positions.
	 */
	NONE(0, "None"),
	HARDWARE(3, "Hardware"),
	SOFTWARE(12, "Xon/Xoff");

	// Private variables.
	private int value;
	private String description;
	
	/**
	 * Keyed by the mode value (0, 3 or 12); the code fills it but never reads it.
	 */
	private static HashMap<Integer, FlowControl> lookupTable = new HashMap<Integer, FlowControl>();
	
	// Static initialization. 
	static {
		for (FlowControl fc : values())
			lookupTable.put(fc.getValue(), fc);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code FlowControl} enum item with the given parameters.
	 * 
	 * @param value The flow control mode value. For example: 3.
	 * @param description The flow control mode description. 
	 */
	private FlowControl(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	/**
	 * Returns the flow control mode value.
	 * 
	 * @return The flow control mode value (for example: 3). 
	 */
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Returns the flow control mode description.
	 * 
	 * @return The flow control mode description.
	 */
	public String getDescription() {
		return this.description;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// SOFTWARE displays as "Xon/Xoff", not as its constant name.
		return getDescription();
	}
}
