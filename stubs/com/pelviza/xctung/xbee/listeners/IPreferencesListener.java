/* Stand-in for the maker's network library (com.pelviza.xctung.xbee.listeners): the firmware update preferences the
 * library reads (implemented by the application). */
package com.pelviza.xctung.xbee.listeners;

/**
 * Firmware update preferences of the application. Times are in milliseconds.
 */
public interface IPreferencesListener {

	/**
	 * Returns whether a warning is shown before a modem firmware update.
	 * 
	 * @return {@code true} to show it.
	 */
	boolean getShowWarningModemFWUpdatePreference();

	/**
	 * Sets whether a warning is shown before a modem firmware update.
	 * 
	 * @param show {@code true} to show it.
	 */
	void setShowWarningModemFWUpdatePreference(boolean show);

	/**
	 * Returns the longest wait for a remote module during its firmware update.
	 * 
	 * @return The time.
	 */
	int getRemoteFWUpdateTimeoutPreference();

	/**
	 * Sets the longest wait for a remote module during its firmware update.
	 * 
	 * @param timeout The time.
	 */
	void setRemoteFWUpdateTimeoutPreference(int timeout);

	/**
	 * Returns the longest wait for a modem firmware update.
	 * 
	 * @return The time.
	 */
	int getModemFWUpdateTimeoutPreference();

	/**
	 * Sets the longest wait for a modem firmware update.
	 * 
	 * @param timeout The time.
	 */
	void setModemFWUpdateTimeoutPreference(int timeout);

	/**
	 * Returns the time a module needs to start after a firmware update.
	 * 
	 * @return The time.
	 */
	int getModemInitTimePreference();

	/**
	 * Sets the time a module needs to start after a firmware update.
	 * 
	 * @param time The time.
	 */
	void setModemInitTimePreference(int time);

	/**
	 * Returns the default of whether a warning is shown before a modem firmware update.
	 * 
	 * @return The default.
	 */
	boolean getDefaultShowWarningModemFWUpdatePreference();

	/**
	 * Returns the default longest wait for a remote module during its firmware update.
	 * 
	 * @return The default.
	 */
	int getDefaultRemoteFWUpdateTimeoutPreference();

	/**
	 * Returns the default longest wait for a modem firmware update.
	 * 
	 * @return The default.
	 */
	int getDefaultModemFWUpdateTimeoutPreference();

	/**
	 * Returns the default time a module needs to start after a firmware update.
	 * 
	 * @return The default.
	 */
	int getDefaultModemInitPreference();
}
