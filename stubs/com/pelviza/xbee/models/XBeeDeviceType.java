/* Stand-in for the maker's radio module library (com.pelviza.xbee.models): the role of a module in its network. */
package com.pelviza.xbee.models;

/**
 * Role of a module in its network.
 */
public enum XBeeDeviceType {

	COORDINATOR(0, "Coordinator"),
	ROUTER(1, "Router"),
	END_DEVICE(2, "End Device"),
	UNKNOWN(3, "Unknown");

	private final int id;
	private final String name;

	private XBeeDeviceType(int id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Returns the identifier of the role.
	 * 
	 * @return The identifier.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Returns the name of the role.
	 * 
	 * @return The name, for example "End Device".
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the role with an identifier.
	 * 
	 * @param id The identifier.
	 * @return The role, {@link #UNKNOWN} if none has it.
	 */
	public static XBeeDeviceType get(int id) {
		for (XBeeDeviceType type : values())
			if (type.id == id)
				return type;
		return UNKNOWN;
	}

	/**
	 * Returns the role with a name.
	 * 
	 * @param name The name, as {@link #getName()} gives it.
	 * @return The role, {@link #UNKNOWN} if none has it.
	 */
	public static XBeeDeviceType get(String name) {
		for (XBeeDeviceType type : values())
			if (type.name.equals(name))
				return type;
		return UNKNOWN;
	}

	@Override
	public String toString() {
		return name;
	}
}
