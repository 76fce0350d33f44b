/* Stand-in for the maker's radio module library (com.pelviza.xbee.exceptions): the error of sending API frames
 * while the local module or the host is not in API mode. */
package com.pelviza.xbee.exceptions;

/**
 * The operation needs the API operating mode, but the local module or the host side of the serial port
 * works in another mode.
 */
public class InvalidModeException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new exception.
	 * 
	 * @param message The message.
	 */
	public InvalidModeException(String message) {
		super(message);
	}
}
