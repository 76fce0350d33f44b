/* Stand-in for GMapsFX's PolylineOptions: path, stroke, clickability, symbols and z-index of a polyline. */
package com.lynden.gmapsfx.shapes;

import com.lynden.gmapsfx.javascript.JavascriptObject;
import com.lynden.gmapsfx.javascript.object.MVCArray;

/**
 * Options of a polyline.
 */
public class PolylineOptions extends JavascriptObject {

	public PolylineOptions path(MVCArray path) {
		setProperty("path", path);
		return this;
	}

	public PolylineOptions strokeColor(String strokeColor) {
		setProperty("strokeColor", strokeColor);
		return this;
	}

	public PolylineOptions strokeOpacity(double strokeOpacity) {
		setProperty("strokeOpacity", strokeOpacity);
		return this;
	}

	public PolylineOptions strokeWeight(double strokeWeight) {
		setProperty("strokeWeight", strokeWeight);
		return this;
	}

	public PolylineOptions clickable(boolean clickable) {
		setProperty("clickable", clickable);
		return this;
	}

	public PolylineOptions icons(IconSequence[] icons) {
		setProperty("icons", icons);
		return this;
	}

	public PolylineOptions zIndex(int zIndex) {
		setProperty("zIndex", zIndex);
		return this;
	}
}
