/* Stand-in for GMapsFX's StateEventHandler: told when a state of the map or a marker changed. */
package com.lynden.gmapsfx.javascript.event;

/**
 * Handler of a state change.
 */
public interface StateEventHandler {

	/**
	 * Handles the change.
	 */
	void handle();
}
