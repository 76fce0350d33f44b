/* Stand-in for GMapsFX's IconSequence: a symbol placed along a polyline, once at an offset or repeated. */
package com.lynden.gmapsfx.shapes;

import com.lynden.gmapsfx.javascript.JavascriptObject;
import com.lynden.gmapsfx.javascript.object.Symbol;

/**
 * A symbol along a polyline.
 */
public class IconSequence extends JavascriptObject {

	public IconSequence icon(Symbol symbol) {
		setProperty("icon", symbol);
		return this;
	}

	/**
	 * Sets where the symbol goes, as a percentage of the line ({@code 100%}) or in pixels ({@code 10px}).
	 * 
	 * @param offset The offset.
	 * @return This sequence.
	 */
	public IconSequence offset(String offset) {
		setProperty("offset", offset);
		return this;
	}

	/**
	 * Sets the distance between repeated symbols ({@code 8px}); without it the symbol is drawn once.
	 * 
	 * @param repeat The distance.
	 * @return This sequence.
	 */
	public IconSequence repeat(String repeat) {
		setProperty("repeat", repeat);
		return this;
	}
}
