/* Stand-in for GMapsFX's GeocoderGeometry: the viewport of a geocoding result. */
package com.lynden.gmapsfx.service.geocoding;

import com.lynden.gmapsfx.javascript.object.LatLongBounds;

/**
 * Where a geocoding result is.
 */
public class GeocoderGeometry {

	private final LatLongBounds viewPort;

	/**
	 * Creates the geometry of a result.
	 * 
	 * @param viewPort The area recommended to show the result.
	 */
	public GeocoderGeometry(LatLongBounds viewPort) {
		this.viewPort = viewPort;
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
