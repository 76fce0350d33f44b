/* Stand-in for GMapsFX's GeocodingServiceCallback: receives the answer of a geocoding request. */
package com.lynden.gmapsfx.service.geocoding;

/**
 * Receiver of geocoding answers.
 */
public interface GeocodingServiceCallback {

	/**
	 * Receives the answer.
	 * 
	 * @param results The places found (empty when none).
	 * @param status The status of the request.
	 */
	void geocodedResultsReceived(GeocodingResult[] results, GeocoderStatus status);
}
