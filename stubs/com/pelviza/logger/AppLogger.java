/* Stand-in for the maker's logger library (com.pelviza.logger): a small replacement on java.util.logging. */
package com.pelviza.logger;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Application logger. Every message goes to the {@code java.util.logging} logger named after the
 * class that reports it, so the usual logging configuration ({@code java.util.logging.config.file})
 * decides what is printed. Debug messages are logged at {@link Level#FINE}, information at
 * {@link Level#INFO} and errors at {@link Level#SEVERE}. All methods may be called from any thread.
 */
public final class AppLogger {

	/** Logger name used when no source class is given. */
	private static final String DEFAULT_LOGGER = "com.pelviza.xbna";

	private AppLogger() {
	}

	/**
	 * Logs a debug message.
	 *
	 * @param message The message to log.
	 * @param source The class reporting the message.
	 */
	public static void logDebug(String message, Class<?> source) {
		log(Level.FINE, message, null, source);
	}

	/**
	 * Logs an information message.
	 *
	 * @param message The message to log.
	 * @param source The class reporting the message.
	 */
	public static void logInfo(String message, Class<?> source) {
		log(Level.INFO, message, null, source);
	}

	/**
	 * Logs an error message.
	 *
	 * @param message The message to log.
	 * @param source The class reporting the message.
	 */
	public static void logError(String message, Class<?> source) {
		log(Level.SEVERE, message, null, source);
	}

	/**
	 * Logs an error message with the throwable that caused it.
	 *
	 * @param message The message to log.
	 * @param throwable The cause of the error.
	 */
	public static void logError(String message, Throwable throwable) {
		log(Level.SEVERE, message, throwable, null);
	}

	/**
	 * Logs an error message with the throwable that caused it.
	 *
	 * @param message The message to log.
	 * @param throwable The cause of the error.
	 * @param source The class reporting the message.
	 */
	public static void logError(String message, Throwable throwable, Class<?> source) {
		log(Level.SEVERE, message, throwable, source);
	}

	/**
	 * Logs the message in the logger of the source class.
	 *
	 * @param level The level of the message.
	 * @param message The message to log.
	 * @param throwable The cause, {@code null} if none.
	 * @param source The class reporting the message, {@code null} for the default logger.
	 */
	private static void log(Level level, String message, Throwable throwable, Class<?> source) {
		String name = source == null ? DEFAULT_LOGGER : source.getName();
		// The source class is given explicitly, otherwise every record would name this class.
		Logger.getLogger(name).logp(level, name, null, message, throwable);
	}
}
