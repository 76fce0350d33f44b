/* Stand-in for GMapsFX's MapStateEventType: the state changes the stand-in map reports. */
package com.lynden.gmapsfx.javascript.event;

/**
 * State changes of the map (centre, zoom, map type, size) and of its markers (drags).
 */
public enum MapStateEventType {
	/**
	 * Fewer values than the GMapsFX enum, which also has bounds_changed and idle, for example.
	 */
	center_changed, zoom_changed, maptypeid_changed, resize, dragstart, dragend
}
