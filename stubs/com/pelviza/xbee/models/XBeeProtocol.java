/* Stand-in for the maker's radio module library (com.pelviza.xbee.models): the protocol a module's firmware runs. */
package com.pelviza.xbee.models;

/**
 * Protocol of a module's firmware.
 */
public enum XBeeProtocol {

	ZIGBEE(0, "Zigbee"),
	RAW_802_15_4(1, "802.15.4"),
	ZNET(2, "ZNet 2.5"),
	DIGI_MESH(3, "DigiMesh"),
	SMART_ENERGY(4, "Smart Energy"),
	DIGI_POINT(5, "Point-to-multipoint"),
	SX(6, "SX"),
	GENERIC(99, "Generic");

	private final int id;
	private final String description;

	private XBeeProtocol(int id, String description) {
		this.id = id;
		this.description = description;
	}

	/**
	 * Returns the identifier of the protocol.
	 * 
	 * @return The identifier.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the name shown for the protocol.
	 * 
	 * @return The description, for example "Zigbee".
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the protocol with an identifier.
	 * 
	 * @param id The identifier.
	 * @return The protocol, {@link #GENERIC} if none has it.
	 */
	public static XBeeProtocol get(int id) {
		for (XBeeProtocol protocol : values())
			if (protocol.id == id)
				return protocol;
		return GENERIC;
	}

	@Override
	public String toString() {
		return description;
	}
}
