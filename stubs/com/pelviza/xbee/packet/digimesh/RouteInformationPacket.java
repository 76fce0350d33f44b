/* Stand-in for the maker's radio module library (com.pelviza.xbee.packet.digimesh): the frame each hop of a traced
 * DigiMesh transmission reports. */
package com.pelviza.xbee.packet.digimesh;

import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Reports one hop of a transmission sent with the trace route option: the module that forwarded it (responder)
 * and the module it went to (receiver).
 */
public class RouteInformationPacket extends XBeePacket {

	private final XBee64BitAddress destAddress;
	private final XBee64BitAddress responderAddress;
	private final XBee64BitAddress receiverAddress;

	/**
	 * Creates the frame.
	 * 
	 * @param sourceAddress The module that sent the traced transmission.
	 * @param destAddress The final destination of the traced transmission.
	 * @param responderAddress The module reporting this hop.
	 * @param receiverAddress The module the responder sent the transmission to.
	 */
	public RouteInformationPacket(XBee64BitAddress sourceAddress, XBee64BitAddress destAddress,
			XBee64BitAddress responderAddress, XBee64BitAddress receiverAddress) {
		this.destAddress = destAddress;
		this.responderAddress = responderAddress;
		this.receiverAddress = receiverAddress;
	}

	/**
	 * Returns the final destination of the traced transmission.
	 * 
	 * @return Its 64-bit address.
	 */
	public XBee64BitAddress getDestAddress() {
		return destAddress;
	}

	/**
	 * Returns the module reporting this hop.
	 * 
	 * @return Its 64-bit address.
	 */
	public XBee64BitAddress getResponderAddress() {
		return responderAddress;
	}

	/**
	 * Returns the module the responder sent the transmission to.
	 * 
	 * @return Its 64-bit address.
	 */
	public XBee64BitAddress getReceiverAddress() {
		return receiverAddress;
	}
}
