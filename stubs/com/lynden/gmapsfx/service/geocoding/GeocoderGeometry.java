/* Stand-in for GMapsFX's GeocoderGeometry: the location and viewport of a geocoding result. */
package com.lynden.gmapsfx.service.geocoding;

import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.LatLongBounds;

/**
 * Where a geocoding result is.
 */
public class GeocoderGeometry {

	private final LatLong location;
	private final LatLongBounds viewPort;

	public GeocoderGeometry(LatLong location, LatLongBounds viewPort) {
		this.location = location;
		this.viewPort = viewPort;
	}

	public LatLong getLocation() {
		return location;
	}

	/**
	 * Returns the area recommended to show the result.
	 * 
	 * @return The viewport.
	 */
	public LatLongBounds getViewPort() {
		return viewPort;
	}
}
