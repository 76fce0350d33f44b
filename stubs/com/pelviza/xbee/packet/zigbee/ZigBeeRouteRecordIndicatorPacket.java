/* Stand-in for the maker's radio module library (com.pelviza.xbee.packet.zigbee): the route record a ZigBee module
 * sends to the aggregator (many-to-one concentrator). */
package com.pelviza.xbee.packet.zigbee;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeePacket;

import java.util.ArrayList;
import java.util.List;

/**
 * Route record of a ZigBee module: the 16-bit addresses of the routers its transmission went through to reach
 * the local module, starting with the router next to the source.
 */
public class ZigBeeRouteRecordIndicatorPacket extends XBeePacket {

	private final XBee64BitAddress sourceAddress64;
	private final List<XBee16BitAddress> addresses;

	/**
	 * Creates the frame.
	 * 
	 * @param sourceAddress64 64-bit address of the module that sent the record.
	 * @param sourceAddress16 16-bit address of the module that sent the record.
	 * @param addresses The intermediate hops, starting with the one next to the source.
	 */
	public ZigBeeRouteRecordIndicatorPacket(XBee64BitAddress sourceAddress64, XBee16BitAddress sourceAddress16,
			List<XBee16BitAddress> addresses) {
		this.sourceAddress64 = sourceAddress64;
		this.addresses = new ArrayList<>(addresses);
	}

	/**
	 * Returns the 64-bit address of the module that sent the record.
	 * 
	 * @return The address.
	 */
	public XBee64BitAddress get64bitSourceAddress() {
		return sourceAddress64;
	}

	/**
	 * Returns the intermediate hops.
	 * 
	 * @return Their 16-bit addresses, starting with the one next to the source.
	 */
	public List<XBee16BitAddress> getAddresses() {
		return new ArrayList<>(addresses);
	}
}
