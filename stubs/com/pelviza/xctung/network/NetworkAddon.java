/* Stand-in for the maker's network library (com.pelviza.xctung.network): where the program registers the network
 * preferences the discovery honours. */
package com.pelviza.xctung.network;

import com.pelviza.xctung.network.preferences.INetworkPreferences;

/**
 * Entry point of the network library: holds the network preferences of the application.
 */
public class NetworkAddon {

	private static volatile INetworkPreferences networkPreferences;

	private NetworkAddon() {
	}

	/**
	 * Registers the network preferences the network discovery reads.
	 * 
	 * @param preferences The preferences.
	 */
	public static void setNetworkPreferences(INetworkPreferences preferences) {
		networkPreferences = preferences;
	}

	/**
	 * Returns the registered network preferences.
	 * 
	 * @return The preferences, {@code null} if none were registered.
	 */
	public static INetworkPreferences getNetworkPreferences() {
		return networkPreferences;
	}
}
