/* Stand-in for GMapsFX's MapComponentInitializedListener: told when a map view is ready for createMap. */
package com.lynden.gmapsfx;

/**
 * Listener of the initialization of a map view.
 */
public interface MapComponentInitializedListener {

	/**
	 * Called on the JavaFX thread once the view is ready.
	 */
	void mapInitialized();
}
