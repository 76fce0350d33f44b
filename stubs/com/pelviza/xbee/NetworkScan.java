/* Stand-in for the maker's radio module library (com.pelviza.xbee): which local modules can scan for networks
 * (beacon scan). */
package com.pelviza.xbee;

import com.pelviza.xbee.models.XBeeProtocol;

/**
 * Tells which modules can search for the networks around them.
 */
public class NetworkScan {

	private NetworkScan() {
	}

	/**
	 * Returns whether a module can search for networks: a local ZigBee module (only ZigBee networks send
	 * beacons that name them).
	 * 
	 * @param device The module.
	 * @return {@code true} if {@link XBeeDevice#scanNetworks(boolean)} works on it.
	 */
	public static boolean supportsNetworkScan(XBeeDevice device) {
		return device != null && !device.isRemote() && device.getXBeeProtocol() == XBeeProtocol.ZIGBEE;
	}
}
