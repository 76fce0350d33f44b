/* Stand-in for the maker's radio module library (com.pelviza.xbee.packet): the base of the API frames the stand-in
 * exchanges with the local module. */
package com.pelviza.xbee.packet;

/**
 * An API frame sent to or received from the local module. Received frames are told apart by their class.
 */
public abstract class XBeePacket {

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}
}
