/* Stand-in for GMapsFX's GeocodingResult: one place found by the stand-in geocoder. */
package com.lynden.gmapsfx.service.geocoding;

/**
 * A place found for a query.
 */
public class GeocodingResult {

	private final GeocoderGeometry geometry;

	public GeocodingResult(GeocoderGeometry geometry) {
		this.geometry = geometry;
	}

	public GeocoderGeometry getGeometry() {
		return geometry;
	}
}
