/* Stand-in for GMapsFX's MarkerOptions: position, icon, label, draggable flag, z-index and opacity of a
 * marker. */
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

/**
 * Options of a marker.
 */
public class MarkerOptions extends JavascriptObject {

	public MarkerOptions position(LatLong position) {
		setProperty("position", position);
		return this;
	}

	public MarkerOptions icon(Icon icon) {
		setProperty("icon", icon);
		return this;
	}

	public MarkerOptions label(MarkerLabel label) {
		setProperty("label", label);
		return this;
	}

	public MarkerOptions draggable(boolean draggable) {
		setProperty("draggable", draggable);
		return this;
	}

	public MarkerOptions zIndex(int zIndex) {
		setProperty("zIndex", zIndex);
		return this;
	}

	public MarkerOptions opacity(double opacity) {
		setProperty("opacity", opacity);
		return this;
	}
}
