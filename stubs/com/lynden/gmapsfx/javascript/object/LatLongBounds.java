/* Stand-in for GMapsFX's LatLongBounds: a rectangle of latitudes and longitudes. */
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

/**
 * A rectangle in geographic coordinates, grown point by point.
 */
public class LatLongBounds extends JavascriptObject {

	private boolean empty = true;
	private double north;
	private double south;
	private double east;
	private double west;

	/**
	 * Creates empty bounds.
	 */
	public LatLongBounds() {
	}

	/**
	 * Creates the bounds with the given corners.
	 * 
	 * @param southWest The south-west corner.
	 * @param northEast The north-east corner.
	 */
	public LatLongBounds(LatLong southWest, LatLong northEast) {
		extend(southWest);
		extend(northEast);
	}

	/**
	 * Grows the bounds so they hold the given point.
	 * 
	 * @param point The point to include.
	 * @return These bounds.
	 */
	public LatLongBounds extend(LatLong point) {
		if (empty) {
			north = south = point.getLatitude();
			east = west = point.getLongitude();
			empty = false;
		} else {
			north = Math.max(north, point.getLatitude());
			south = Math.min(south, point.getLatitude());
			// Longitudes are not wrapped at 180 here, unlike Google Maps bounds across the
			// antimeridian.
			east = Math.max(east, point.getLongitude());
			west = Math.min(west, point.getLongitude());
		}
		return this;
	}

	public LatLong getNorthEast() {
		return new LatLong(north, east);
	}

	public LatLong getSouthWest() {
		return new LatLong(south, west);
	}

	/**
	 * Returns whether no point was added yet.
	 * 
	 * @return {@code true} if the bounds hold no point.
	 */
	public boolean isEmpty() {
		return empty;
	}
}
