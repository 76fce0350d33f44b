package com.pelviza.xbna.app.models.serial;

import java.util.HashMap;

/**
 * Enumeration with basic serial connection baudrate values.
 *
 */
public enum Baudrate {

	/**
	 * Constants are declared in ascending order of both value and index, so values() iterates from
	 * slowest to fastest.
	 */
	BD_1200(1200, 0, "1200"),
	BD_2400(2400, 1, "2400"),
	BD_4800(4800, 2, "4800"),
	BD_9600(9600, 3, "9600"),
	BD_19200(19200, 4, "19200"),
	BD_38400(38400, 5, "38400"),
	BD_57600(57600, 6, "57600"),
	BD_115200(115200, 7, "115200"),
	BD_230400(230400, 8, "230400"),
	BD_460800(460800, 9, "460800"),
	BD_921600(921600, 10, "921600");
	
	// Private variables.
	private int value;
	private int index;
	private String description;
	
	/**
	 * Keyed by the numeric baudrate; the code only fills this table and never reads it.
	 */
	private static HashMap<Integer, Baudrate> lookupTable = new HashMap<Integer, Baudrate>();
	
	// Static initialization. 
	static {
		// Each value is distinct, so no entry overwrites another.
		for (Baudrate br : values())
			lookupTable.put(br.getValue(), br);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code Baudrate} enum item with the given parameters.
	 * 
	 * @param value The baudrate value. For example: 9600.
	 * @param index The baudrate index.
	 * @param description The baudrate description. Normally the baudrate value as 
	 * {@code String} (for example "9600").
	 */
	private Baudrate(int value, int index, String description) {
		this.value = value;
		this.index = index;
		this.description = description;
	}
	
	/**
	 * Returns the baudrate value.
	 * 
	 * @return The baudrate value (for example: 9600). 
	 */
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Returns the baudrate index.
	 * 
	 * @return The baudrate index.
	 */
	public int getIndex() {
		return this.index;
	}
	
	/**
	 * Returns the baudrate description.
	 * 
	 * @return The baudrate description.
	 */
	public String getDescription() {
		return this.description;
	}
	
	/**
	 * Returns the {@code Baudrate} device value associated with the provided integer 
	 * received from the device or {@code BD_9600} if its not found.
	 * 
	 * @param index The integer with the baudrate index to find.
	 * @return The baudrate associated with the received value.
	 */
	public static Baudrate getByIndex(int index){
		// Linear scan over eleven constants; an index outside 0..10 falls through to the fallback.
		for (Baudrate br : values())
			if (br.getIndex() == index)
				return br;
		// Unknown indexes map to 9600 instead of failing, so callers never receive null.
		return Baudrate.BD_9600;
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// The description is what UI controls display, for example "115200" instead of BD_115200.
		return getDescription();
	}
}
