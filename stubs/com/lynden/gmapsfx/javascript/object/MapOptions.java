/* Stand-in for GMapsFX's MapOptions: the options the stand-in map honours (centre, zoom, type, zoom control,
 * styles). */
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

/**
 * Options of a map; only the options set are applied.
 */
public class MapOptions extends JavascriptObject {

	public MapOptions center(LatLong center) {
		setProperty("center", center);
		return this;
	}

	public MapOptions zoom(int zoom) {
		setProperty("zoom", zoom);
		return this;
	}

	public MapOptions mapType(MapTypeIdEnum mapType) {
		setProperty("mapTypeId", mapType);
		return this;
	}

	public MapOptions zoomControl(boolean zoomControl) {
		setProperty("zoomControl", zoomControl);
		return this;
	}

	/**
	 * Sets the map styles as JSON text. The stand-in applies the first {@code lightness} styler to the
	 * whole surface.
	 * 
	 * @param styles The styles.
	 * @return These options.
	 */
	public MapOptions styleString(String styles) {
		setProperty("styles", styles);
		return this;
	}
}
