/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): error reading a profile or a firmware definition. */
package com.pelviza.xctung.firmware.exceptions;

/**
 * Thrown when a configuration profile ({@code .xpro}) or a firmware
 * definition file cannot be read. The message is meant to be shown to the
 * user as it is.
 */
public class ParsingException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Creates a new parsing exception.
	 * 
	 * @param message Readable description of the problem.
	 */
	public ParsingException(String message) {
		super(message);
	}

	/**
	 * Creates a new parsing exception caused by another one.
	 * 
	 * @param message Readable description of the problem.
	 * @param cause The original exception.
	 */
	public ParsingException(String message, Throwable cause) {
		super(message, cause);
	}
}
