/* Stand-in for GMapsFX's GeocoderStatus: the answers of the stand-in geocoder (found / nothing found). */
package com.lynden.gmapsfx.service.geocoding;

/**
 * Status of a geocoding request.
 */
public enum GeocoderStatus {
	/**
	 * Google's geocoder also answers error statuses, such as OVER_QUERY_LIMIT, which this enum
	 * lacks.
	 */
	OK, ZERO_RESULTS
}
