/* Stand-in for GMapsFX's GeocodingService: Google's geocoder can't be reached, so only text of the form
 * "lat, lng" (for example "36.6, -0.73") is found, at that position; any other text finds nothing
 * (ZERO_RESULTS). The answer comes later on the JavaFX thread, as the real service's does. */
package com.lynden.gmapsfx.service.geocoding;

import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.LatLongBounds;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;

/**
 * Finds places for text queries.
 */
public class GeocodingService {

	private static final Pattern COORDINATES = Pattern
			.compile("^\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*,\\s*([-+]?\\d+(?:\\.\\d+)?)\\s*$");
	// Half the size, in degrees, of the viewport answered around a position (a few streets).
	private static final double VIEWPORT_HALF_SPAN = 0.005;

	/**
	 * Looks up a place.
	 * 
	 * @param address The query: {@code latitude, longitude} in degrees.
	 * @param callback Receives the answer.
	 */
	public void geocode(String address, GeocodingServiceCallback callback) {
		GeocodingResult[] results = new GeocodingResult[0];
		GeocoderStatus status = GeocoderStatus.ZERO_RESULTS;
		Matcher matcher = COORDINATES.matcher(address == null ? "" : address);
		if (matcher.matches()) {
			double latitude = Double.parseDouble(matcher.group(1));
			double longitude = Double.parseDouble(matcher.group(2));
			if (Math.abs(latitude) <= 90 && Math.abs(longitude) <= 180) {
				LatLongBounds viewPort = new LatLongBounds(
						new LatLong(latitude - VIEWPORT_HALF_SPAN, longitude - VIEWPORT_HALF_SPAN),
						new LatLong(latitude + VIEWPORT_HALF_SPAN, longitude + VIEWPORT_HALF_SPAN));
				results = new GeocodingResult[] {
						new GeocodingResult(new GeocoderGeometry(viewPort)) };
				status = GeocoderStatus.OK;
			}
		}
		final GeocodingResult[] answer = results;
		final GeocoderStatus answerStatus = status;
		Platform.runLater(() -> callback.geocodedResultsReceived(answer, answerStatus));
	}
}
