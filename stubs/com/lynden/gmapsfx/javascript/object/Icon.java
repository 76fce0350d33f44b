/* Stand-in for GMapsFX's Icon: the image of a marker (URL, label origin). */
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;

/**
 * Marker image.
 */
public class Icon extends JavascriptObject {

	/**
	 * Sets the image URL; {@code platform:} URLs are answered by the host from the class path.
	 * 
	 * @param url The image URL.
	 * @return This icon.
	 */
	public Icon url(String url) {
		setProperty("url", url);
		return this;
	}

	/**
	 * Sets where the label's centre goes, in pixels from the image's top-left corner.
	 * 
	 * @param origin The label origin.
	 * @return This icon.
	 */
	public Icon labelOrigin(GMapPoint origin) {
		setProperty("labelOrigin", origin);
		return this;
	}
}
