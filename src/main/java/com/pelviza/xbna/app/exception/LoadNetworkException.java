package com.pelviza.xbna.app.exception;

/**
 * Checked exception for network load failures; constructors mirror ConfigurationException.
 */
public class LoadNetworkException extends Exception {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Class constructor. Instantiates a new {@code LoadNetworkException}
	 * object with the given message.
	 *
	 * @param message The exception message.
	 */
	public LoadNetworkException(String message) {
		super(message);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code LoadNetworkException}
	 * object with the given cause of failure.
	 *
	 * @param cause Cause of the error.
	 */
	public LoadNetworkException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code LoadNetworkException}
	 * object with the given cause of failure.
	 *
	 * @param cause Cause of the error.
	 * @param message The error message.
	 */
	public LoadNetworkException(Throwable cause, String message) {
		// The arguments are swapped here because Exception expects the message before the cause.
		super(message, cause);
	}
}
