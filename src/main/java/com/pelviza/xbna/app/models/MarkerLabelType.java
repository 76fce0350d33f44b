package com.pelviza.xbna.app.models;

import com.pelviza.xbna.app.addon.XBNAAddon;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * This enum represents all the possible {@code GoogleMap}'s markers labels
 * types.
 */
public enum MarkerLabelType {

	/**
	 * No label type.
	 */
	NO_LABEL(0, XBNAAddon.getBundle().getString("map.marker.no_label")),

	/**
	 * Show the device's MAC address.
	 */
	SHOW_MAC(1, XBNAAddon.getBundle().getString("map.marker.show_mac")),

	/**
	 * Show the device's Node Identifier.
	 */
	SHOW_NI(2, XBNAAddon.getBundle().getString("map.marker.show_ni"));

	private int id;
	private String description;

	/**
	 * Class constructor instantiates a new {@code MarkerLabelType} enum with
	 * the given parameters.
	 * 
	 * @param id
	 *            The marker labels type id.
	 * @param description
	 *            The marker labels type description.
	 */
	private MarkerLabelType(int id, String description) {
		this.id = id;
		this.description = description;
	}

	/**
	 * Returns the options type ID.
	 * 
	 * @return The options type ID.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Returns the options type description.
	 * 
	 * @return The options type description.
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the marker labels type that matches with the provided ID.
	 * 
	 * @param id
	 *            The marker labels type id to be used to retrieve the label
	 *            type.
	 * 
	 * @return The marker labels type with the given ID, {@code #NO_LABEL} if
	 *         there is no marker labels type with that ID.
	 */
	public static MarkerLabelType get(int id) {
		// Unknown IDs fall back to no label instead of null.
		for (MarkerLabelType type : values()) {
			if (type.getID() == id) {
				return type;
			}
		}
		return NO_LABEL;
	}

	// Variables.
	// Define a map the will be used to retrieve a marker label type through a
	// given ID.
	private static HashMap<Integer, MarkerLabelType> lookupTable = new HashMap<Integer, MarkerLabelType>();
	static {
		for (MarkerLabelType type : EnumSet.allOf(MarkerLabelType.class)) {
			lookupTable.put(type.getID(), type);
		}
	}
}
