/* Stand-in for GMapsFX's Projection: the Web-Mercator projection of the map (world coordinates 0..256 at zoom
 * 0), which the stand-in also draws with. */
package com.lynden.gmapsfx.javascript.object;

/**
 * Converts between positions and world coordinates.
 */
public class Projection {

	/** Size of the world in world coordinates. */
	public static final double WORLD_SIZE = 256;
	/** Latitude limit of the projection. */
	public static final double MAX_LATITUDE = 85.0511287798;

	/**
	 * Returns the world coordinates of a position.
	 * 
	 * @param latLong The position.
	 * @return The world coordinates (0..256 on both axes).
	 */
	public GMapPoint fromLatLngToPoint(LatLong latLong) {
		return toWorld(latLong);
	}

	/**
	 * Returns the world coordinates of a position.
	 */
	static GMapPoint toWorld(LatLong latLong) {
		double sin = Math.sin(Math.toRadians(clampLatitude(latLong.getLatitude())));
		double x = WORLD_SIZE * (latLong.getLongitude() + 180) / 360;
		double y = WORLD_SIZE * (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI));
		return new GMapPoint(x, y);
	}

	/**
	 * Returns the position of world coordinates; longitudes are wrapped into -180..180.
	 */
	static LatLong fromWorld(double x, double y) {
		double longitude = x * 360 / WORLD_SIZE - 180;
		longitude = ((longitude + 180) % 360 + 360) % 360 - 180;
		double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / WORLD_SIZE))));
		return new LatLong(clampLatitude(latitude), longitude);
	}

	static double clampLatitude(double latitude) {
		return Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
	}
}
