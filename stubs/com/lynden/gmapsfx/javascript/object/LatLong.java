/* Stand-in for GMapsFX's LatLong: a geographic position (members "lat" and "lng"). */
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

import java.util.Locale;

import netscape.javascript.JSObject;

/**
 * A latitude and longitude in degrees.
 */
public class LatLong extends JavascriptObject {

	private static final String LAT = "lat";
	private static final String LNG = "lng";

	/**
	 * Creates a position.
	 * 
	 * @param latitude The latitude in degrees.
	 * @param longitude The longitude in degrees.
	 */
	public LatLong(double latitude, double longitude) {
		setProperty(LAT, latitude);
		setProperty(LNG, longitude);
	}

	/**
	 * Wraps a position handed over by an event.
	 * 
	 * @param jsObject The object with the members {@code lat} and {@code lng}.
	 */
	public LatLong(JSObject jsObject) {
		super(jsObject);
	}

	public double getLatitude() {
		return getProperty(LAT, Number.class).doubleValue();
	}

	public double getLongitude() {
		return getProperty(LNG, Number.class).doubleValue();
	}

	@Override
	public String toString() {
		return String.format(Locale.ROOT, "%.6f, %.6f", getLatitude(), getLongitude());
	}
}
