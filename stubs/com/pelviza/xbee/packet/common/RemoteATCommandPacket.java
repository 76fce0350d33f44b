/* Stand-in for the maker's radio module library (com.pelviza.xbee.packet.common): the frame that runs an AT command
 * on remote modules. */
package com.pelviza.xbee.packet.common;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.packet.XBeePacket;

/**
 * Runs an AT command on a remote module, or on every module of the network with the broadcast address. The
 * stand-in sends no answer frame.
 */
public class RemoteATCommandPacket extends XBeePacket {

	/** Transmit option: apply the change at once. */
	public static final int OPTION_APPLY_CHANGES = 2;

	private final XBee64BitAddress destAddress64;
	private final int options;
	private final String command;
	private final String parameter;

	/**
	 * Creates the frame.
	 * 
	 * @param frameId Frame identifier, 0 for no answer.
	 * @param destAddress64 64-bit address of the destination (or the broadcast address).
	 * @param destAddress16 16-bit address of the destination ({@code FFFE} if unknown).
	 * @param options Transmit options, for example {@link #OPTION_APPLY_CHANGES}.
	 * @param command The AT command.
	 * @param parameter The parameter as hexadecimal text, empty for none.
	 */
	public RemoteATCommandPacket(int frameId, XBee64BitAddress destAddress64, XBee16BitAddress destAddress16,
			int options, String command, String parameter) {
		this.destAddress64 = destAddress64;
		this.options = options;
		this.command = command;
		this.parameter = parameter == null ? "" : parameter;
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
		return options;
	}

	/**
	 * Returns the AT command.
	 * 
	 * @return The command.
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Returns the parameter.
	 * 
	 * @return The parameter as hexadecimal text, empty for none.
	 */
	public String getParameter() {
		return parameter;
	}
}
