/* Stand-in for GMapsFX's UIEventHandler: receives a pointer event whose member "latLng" is the position. */
package com.lynden.gmapsfx.javascript.event;

import netscape.javascript.JSObject;

/**
 * Handler of a pointer event.
 */
public interface UIEventHandler {

	/**
	 * Handles the event.
	 * 
	 * @param event The event; its member {@code latLng} is the position of the pointer.
	 */
	void handle(JSObject event);
}
