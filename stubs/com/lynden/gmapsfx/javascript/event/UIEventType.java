/* Stand-in for GMapsFX's UIEventType: the pointer events the stand-in map reports. */
package com.lynden.gmapsfx.javascript.event;

/**
 * Pointer events of the map and of its markers and shapes.
 */
public enum UIEventType {
	/**
	 * Fewer values than the GMapsFX enum, which also has mousedown, mousemove, mouseover and
	 * mouseout.
	 */
	click, dblclick, rightclick, mouseup
}
