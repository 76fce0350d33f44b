/* Stand-in for the maker's radio module library (com.pelviza.xbee.models): the operating mode of the serial
 * interface of a module (parameter AP). */
package com.pelviza.xbee.models;

/**
 * Operating mode of a module's serial interface: transparent with AT command mode, or API frames. The
 * identifier is the value of the AP parameter.
 */
public enum XBeeMode {

	AT(0, "AT"),
	API(1, "API");

	private final int id;
	private final String description;

	private XBeeMode(int id, String description) {
		this.id = id;
		this.description = description;
	}

	/**
	 * Returns the identifier of the mode, the value of the AP parameter.
	 * 
	 * @return The identifier.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the name shown for the mode.
	 * 
	 * @return The description, for example "API".
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the mode of an AP value: 0 is AT, any other value (1 and the escaped API 2) is API.
	 * 
	 * @param ap The AP value.
	 * @return The mode.
	 */
	public static XBeeMode get(int ap) {
		return ap == 0 ? AT : API;
	}
}
