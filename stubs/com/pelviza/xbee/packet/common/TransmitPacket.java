/* Stand-in for the maker's radio module library (com.pelviza.xbee.packet.common): the frame that sends data to a
 * remote module. */
package com.pelviza.xbee.packet.common;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Sends data to a remote module. The stand-in answers no transmit status and delivers no data; what the
 * transmission causes (route records, route information) reaches the packet listeners.
 */
public class TransmitPacket extends XBeePacket {

	/** Transmit option: trace the route (DigiMesh), each hop reports a route information frame. */
	public static final int OPTION_TRACE_ROUTE = 8;

	private final XBee64BitAddress destAddress64;
	private final int transmitOptions;

	/**
	 * Creates the frame.
	 * 
	 * @param frameId Frame identifier, 0 for no transmit status.
	 * @param destAddress64 64-bit address of the destination.
	 * @param destAddress16 16-bit address of the destination ({@code FFFE} if unknown).
	 * @param broadcastRadius Maximum hops of a broadcast, 0 for the maximum.
	 * @param transmitOptions Transmit options, for example {@link #OPTION_TRACE_ROUTE}.
	 * @param data The data.
	 */
	public TransmitPacket(int frameId, XBee64BitAddress destAddress64, XBee16BitAddress destAddress16,
			int broadcastRadius, int transmitOptions, byte[] data) {
		this.destAddress64 = destAddress64;
		this.transmitOptions = transmitOptions;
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
	 * Returns the transmit options.
	 * 
	 * @return The options.
	 */
	public int getTransmitOptions() {
		return transmitOptions;
	}
}
