/* Stand-in for GMapsFX's MarkerLabel: the text drawn on a marker. */
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

/**
 * Marker label.
 */
public class MarkerLabel extends JavascriptObject {

	public MarkerLabel text(String text) {
		setProperty("text", text);
		return this;
	}

	/**
	 * Sets the text colour.
	 * 
	 * @param color A CSS colour, for example {@code #555555}.
	 * @return This label.
	 */
	public MarkerLabel color(String color) {
		setProperty("color", color);
		return this;
	}

	/**
	 * Sets the font weight.
	 * 
	 * @param fontWeight A CSS font weight, for example {@code bold}.
	 * @return This label.
	 */
	public MarkerLabel fontWeight(String fontWeight) {
		setProperty("fontWeight", fontWeight);
		return this;
	}
}
