/* Stand-in for the maker's radio module library (com.pelviza.xbee.models): an entry of the neighbour table of a
 * module, as the stand-in answers a neighbour table request. */
package com.pelviza.xbee.models;

import com.pelviza.xbee.XBeeDevice;

/**
 * An entry of the neighbour table of a module: a module it hears, how well, and how they are related.
 */
public class Neighbor {

	/**
	 * Relation of the neighbour to the module whose table holds it.
	 */
	public enum Relationship {
		/** The neighbour is the module's parent. */
		PARENT,
		/** The neighbour is a child of the module. */
		CHILD,
		/** Neither parent nor child. */
		SIBLING
	}

	private final XBeeDevice device;
	private final Relationship relationship;
	private final int quality;

	/**
	 * Creates an entry.
	 * 
	 * @param device The neighbour, a remote device reached through the local module.
	 * @param relationship The relation of the neighbour to the module.
	 * @param quality The quality the module receives the neighbour with (LQI 0..255 on ZigBee, RSSI in dBm on
	 *                the other protocols).
	 */
	public Neighbor(XBeeDevice device, Relationship relationship, int quality) {
		this.device = device;
		this.relationship = relationship;
		this.quality = quality;
	}

	/**
	 * Returns the neighbour.
	 * 
	 * @return The remote device of the neighbour, with its addresses, role and protocol read.
	 */
	public XBeeDevice getDevice() {
		return device;
	}

	/**
	 * Returns the relation of the neighbour to the module.
	 * 
	 * @return The relation.
	 */
	public Relationship getRelationship() {
		return relationship;
	}

	/**
	 * Returns the quality the module receives the neighbour with.
	 * 
	 * @return LQI 0..255 on ZigBee, RSSI in dBm on the other protocols.
	 */
	public int getQuality() {
		return quality;
	}
}
