/* Stand-in for GMapsFX's Symbol: an SVG path drawn along a polyline (dashes, dots, arrows). */
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

/**
 * A vector symbol.
 */
public class Symbol extends JavascriptObject {

	/**
	 * Sets the SVG path, in symbol coordinates where the line runs towards negative y.
	 * 
	 * @param path The SVG path.
	 * @return This symbol.
	 */
	public Symbol path(String path) {
		setProperty("path", path);
		return this;
	}

	public Symbol strokeColor(String strokeColor) {
		setProperty("strokeColor", strokeColor);
		return this;
	}

	public Symbol strokeOpacity(double strokeOpacity) {
		setProperty("strokeOpacity", strokeOpacity);
		return this;
	}

	public Symbol strokeWeight(double strokeWeight) {
		setProperty("strokeWeight", strokeWeight);
		return this;
	}

	public Symbol fillOpacity(double fillOpacity) {
		setProperty("fillOpacity", fillOpacity);
		return this;
	}
}
