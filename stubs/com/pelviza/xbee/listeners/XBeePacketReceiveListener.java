/* Stand-in for the maker's radio module library (com.pelviza.xbee.listeners): receiver of the packets the local
 * module of the stand-in delivers. */
package com.pelviza.xbee.listeners;

import com.pelviza.xbee.packet.XBeePacket;

/**
 * Receives the packets that arrive at a local module while its connection is open. Called from the module's
 * receive thread, not from the JavaFX thread.
 */
public interface XBeePacketReceiveListener {

	/**
	 * A packet arrived.
	 * 
	 * @param packet The packet.
	 */
	void packetReceived(XBeePacket packet);
}
