/* Stand-in for GMapsFX's GMapPoint: a point in pixels or world coordinates. */
package com.lynden.gmapsfx.javascript.object;

/**
 * A two-dimensional point.
 */
public class GMapPoint {

	/**
	 * Plain Java values here; in GMapsFX a point is a JavascriptObject.
	 */
	private final double x;
	private final double y;

	public GMapPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public double getY() {
		return y;
	}
}
