/* Stand-in for the maker's radio module library (com.pelviza.xbee.models): an AT command with its optional
 * parameter. */
package com.pelviza.xbee.models;

import com.pelviza.xbee.utils.HexUtils;

/**
 * An AT command (two characters) and its optional parameter, kept as hexadecimal text.
 */
public class ATCommand {

	private final String command;
	private String parameter;

	/**
	 * Creates a command without parameter (a read or an execution).
	 * 
	 * @param command The two characters command, for example "ID".
	 */
	public ATCommand(String command) {
		this.command = command;
	}

	/**
	 * Creates a command with a parameter (a write).
	 * 
	 * @param command The two characters command.
	 * @param parameter The parameter bytes.
	 */
	public ATCommand(String command, byte[] parameter) {
		this.command = command;
		this.parameter = parameter == null ? null : HexUtils.byteArrayToHexString(parameter);
	}

	/**
	 * Returns the command.
	 * 
	 * @return The two characters command.
	 */
	public String getCommand() {
		return command;
	}

	/**
	 * Returns the parameter.
	 * 
	 * @return The parameter as hexadecimal text, {@code null} if there is none.
	 */
	public String getParameterString() {
		return parameter;
	}

	/**
	 * Sets the parameter.
	 * 
	 * @param value The parameter as hexadecimal text, {@code null} for none.
	 */
	public void setParameter(String value) {
		this.parameter = value;
	}
}
