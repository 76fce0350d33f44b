/* Stand-in for the maker's radio module library (com.pelviza.xbee.exceptions): the checked error of every module
 * operation of the stand-in. */
package com.pelviza.xbee.exceptions;

/**
 * Error of an operation with a radio module: the port cannot be used, the module does not answer or refuses
 * the operation.
 */
public class XBeeException extends Exception {

	private static final long serialVersionUID = 1L;

	/** Error code: the module refused the operation. */
	public static final int OPERATION_REFUSED = 13;

	/**
	 * Creates a new exception for an error code.
	 * 
	 * @param errorCode The error code, for example {@link #OPERATION_REFUSED}.
	 */
	public XBeeException(int errorCode) {
		super(errorCode == OPERATION_REFUSED ? "The module refused the operation."
				: String.format("The module operation failed (error %d).", errorCode));
	}

	/**
	 * Creates a new exception with a readable message.
	 * 
	 * @param message The message.
	 */
	public XBeeException(String message) {
		super(message);
	}
}
