package com.pelviza.xbna.app.exception;

/**
 * Checked exception for configuration failures; the message-and-cause constructor takes the cause
 * first.
 */
public class ConfigurationException extends Exception {
	
	private static final long serialVersionUID = 1L;
	
	/**
	 * Class constructor. Instantiates a new {@code ConfigurationException}
	 * object with the given message.
	 *
	 * @param message The exception message.
	 */
	public ConfigurationException(String message) {
		super(message);
	}

	/**
	 * Class constructor. Instantiates a new {@code ConfigurationException}
	 * object with the given cause of failure.
	 *
	 * @param cause Cause of the error.
	 */
	public ConfigurationException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code ConfigurationException}
	 * object with the given cause of failure.
	 *
	 * @param cause Cause of the error.
	 * @param message The error message.
	 */
	public ConfigurationException(Throwable cause, String message) {
		// The arguments are swapped here because Exception expects the message before the cause.
		super(message, cause);
	}
}
