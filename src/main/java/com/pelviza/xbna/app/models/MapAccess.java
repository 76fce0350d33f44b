package com.pelviza.xbna.app.models;

import com.pelviza.xbna.app.addon.XBNAAddon;

import java.util.HashMap;

/**
 * Representation of the map access types.
 *
 */
public enum MapAccess {

	/**
	 * The description is read from the add-on bundle when the enum class is first loaded, so the
	 * bundle must be available by then.
	 */
	GLOBAL(0,
		   XBNAAddon.getBundle().getString("map.access.global"), //$NON-NLS-1$
		   "https://maps.googleapis.com/maps/api/js", //$NON-NLS-1$
		   "en", //$NON-NLS-1$
		   "US"), //$NON-NLS-1$

	CHINA(1,
		  XBNAAddon.getBundle().getString("map.access.china"), //$NON-NLS-1$
		  "http://ditu.google.cn/maps/api/js", //$NON-NLS-1$
		  "zh", //$NON-NLS-1$
		  "CN"); //$NON-NLS-1$

	private int id;

	private String description;

	private String url;

	private String language;

	private String region;

	// lookup table from integer to enum value
	private static HashMap<Integer, MapAccess> lookupTable = new HashMap<Integer, MapAccess>();
	static {
		// IDs are expected to be unique; a repeated ID would make the later constant replace the
		// earlier one in the table.
		for (MapAccess ma : MapAccess.values())
			lookupTable.put(ma.getID(), ma);
	}

	// Constructor
	MapAccess(int id, String description, String url, String language, String region) {
		this.id = id;
		this.description = description;
		this.url = url;
		this.language = language;
		this.region = region;
	}

	public int getID() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public String getUrl() {
		return url;
	}

	public String getLanguage() {
		return language;
	}

	public String getRegion() {
		return region;
	}

	/**
	 * Gets the map access enum corresponding to the given ID.
	 *
	 * @param ID The map access ID to get.
	 *
	 * @return The map access corresponding to the given ID or GLOBAL if not found.
	 *
	 * @see #getID()
	 */
	public static MapAccess get(int ID) {
		for(MapAccess ma : MapAccess.values()) {
			if(ma.getID() == ID)
				return ma;
		}
		// An unknown ID falls back to GLOBAL instead of null, so callers never need a null check.
		// For example, get(7) returns GLOBAL.
		return GLOBAL;
	}

}
