/* Stand-in for the maker's radio module library (com.pelviza.xbee.packet.zigbee): the frame that gives the local
 * module the route to use for a ZigBee destination. */
package com.pelviza.xbee.packet.zigbee;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeePacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives the local module the source route to a ZigBee destination: the 16-bit addresses of the intermediate
 * routers, starting with the one next to the destination.
 */
public class ZigBeeCreateSourceRoutePacket extends XBeePacket {

	private final XBee64BitAddress destAddress64;
	private final List<XBee16BitAddress> hops;

	/**
	 * Creates the frame.
	 * 
	 * @param frameId Frame identifier (the module does not answer this frame).
	 * @param destAddress64 64-bit address of the destination.
	 * @param destAddress16 16-bit address of the destination.
	 * @param options Route options, 0.
	 * @param hops The intermediate routers, starting with the one next to the destination.
	 */
	public ZigBeeCreateSourceRoutePacket(int frameId, XBee64BitAddress destAddress64,
			XBee16BitAddress destAddress16, int options, List<XBee16BitAddress> hops) {
		this.destAddress64 = destAddress64;
		this.hops = new ArrayList<>(hops);
	}

	/**
	 * Returns the 64-bit address of the destination.
	 * 
	 * @return The address.
	 */
	public XBee64BitAddress get64bitDestinationAddress() {
		return destAddress64;
	}

	/**
	 * Returns the intermediate routers.
	 * 
	 * @return Their 16-bit addresses, starting with the one next to the destination.
	 */
	public List<XBee16BitAddress> getHops() {
		return new ArrayList<>(hops);
	}
}
