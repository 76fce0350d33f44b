/* Stand-in for GMapsFX's MapTypeIdEnum: the map types; the name is the map's type id ("roadmap"...). The
 * stand-in paints its surface in a colour per type. */
package com.lynden.gmapsfx.javascript.object;

/**
 * Map types.
 */
public class MapTypeIdEnum {

	public static final MapTypeIdEnum ROADMAP = new MapTypeIdEnum("roadmap");
	public static final MapTypeIdEnum TERRAIN = new MapTypeIdEnum("terrain");
	public static final MapTypeIdEnum SATELLITE = new MapTypeIdEnum("satellite");
	public static final MapTypeIdEnum HYBRID = new MapTypeIdEnum("hybrid");

	public static final MapTypeIdEnum[] ALL = { ROADMAP, TERRAIN, SATELLITE, HYBRID };

	private final String name;

	private MapTypeIdEnum(String name) {
		this.name = name;
	}

	/**
	 * Returns the type id.
	 * 
	 * @return The type id, for example {@code roadmap}.
	 */
	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}
}
