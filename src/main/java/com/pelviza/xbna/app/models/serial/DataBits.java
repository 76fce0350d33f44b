package com.pelviza.xbna.app.models.serial;

import java.util.HashMap;

/**
 * Enumeration with basic serial connection data bits values.
 *
 */
public enum DataBits {

	/**
	 * Only 7 and 8 data bits are offered; other widths have no constant.
	 */
	DATA_7(7, "7"),
	DATA_8(8, "8");
	
	// Private variables.
	private int value;
	private String description;

	/**
	 * Keyed by the number of data bits; the code fills this table but never reads it.
	 */
	private static HashMap<Integer, DataBits> lookupTable = new HashMap<Integer, DataBits>();
	
	// Static initialization. 
	static {
		for (DataBits db : values())
			lookupTable.put(db.getValue(), db);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code DataBits} enum item with the given parameters.
	 * 
	 * @param value The data bits value. For example: 8.
	 * @param description The data bits description. Normally the data bits value as 
	 * {@code String} (for example "8").
	 */
	private DataBits(int value, String description) {
		this.value = value;
		this.description = description;
	}
	
	/**
	 * Returns the data bits value.
	 * 
	 * @return The data bits value (for example: 8). 
	 */
	public int getValue() {
		return this.value;
	}
	
	/**
	 * Returns the data bits description.
	 * 
	 * @return The data bits description.
	 */
	public String getDescription() {
		return this.description;
	}
	
	/*
	 *  (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// Returns the plain number text, so lists show "8" instead of DATA_8.
		return getDescription();
	}
}
