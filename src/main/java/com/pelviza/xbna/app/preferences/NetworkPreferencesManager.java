package com.pelviza.xbna.app.preferences;

import com.pelviza.xbna.app.addon.XBNAAddon;

/**
 * This class is in charge of managing network preferences. It provides the necessary 
 * methods to consult and set network discovery parameters.
 *
 */
public class NetworkPreferencesManager {
	
	/**
	 * Checks if the setting to remove not discovered nodes is enabled.
	 * If enabled, when the Auto discovery is selected, only the discovered
	 * nodes will remain in the network, others will be removed.
	 * 
	 * @return {@code true} if the setting is enabled, {@code false} otherwise.
	 */
	public static boolean isRemoveUnreachableNodesEnabled() {
		// The key is inline, so every call here must use the same literal.
		return XBNAAddon.getPreferenceStore().getBoolean("removeNotDiscoveredNodes");
	}
	
	/**
	 * Enables or disables the setting to remove the unreachable nodes when 
	 * the scanning process finishes.
	 * 
	 * @param enable {@code true} to enable the setting, {@code false} to 
	 * disable it.
	 */
	public static void removeUnreachableNodes(boolean enable) {
		XBNAAddon.getPreferenceStore().setBoolean("removeNotDiscoveredNodes", enable);
	}
	
	/**
	 * Returns the default remove unreachable nodes setting.
	 * 
	 * @return {@code true} if unreachable nodes should be removed, {@code false} otherwise.
	 */
	public static boolean getDefaultRemoveUnreachableNodes() {
		return XBNAAddon.getPreferenceStore().getDefaultBoolean("removeNotDiscoveredNodes");
	}
	
	/**
	 * Gets the time between an automatic network scan ends and a new one starts.
	 * The time is in seconds.
	 * 
	 * @return The period that must elapse between the automatic network scans.
	 */
	public static int getTimeBetweenScans() {
		return XBNAAddon.getPreferenceStore().getInt("timeBetweenScans");
	}
	
	/**
	 * Sets the time between an automatic network scan ends and a new one starts.
	 * The time is in seconds.
	 * 
	 * @param seconds The period that must elapse between the automatic network scans.
	 */
	public static void setTimeBetweenScans(int seconds) {
		XBNAAddon.getPreferenceStore().setInt("timeBetweenScans", seconds);
	}
	
	/**
	 * Returns the default time between scans.
	 * 
	 * @return The default time between scans in seconds.
	 */
	public static int getDefaultTimeBetweenScans() {
		return XBNAAddon.getPreferenceStore().getDefaultInt("timeBetweenScans");
	}
	
	/**
	 * Gets the time-out to wait for a discover network request response.
	 * 
	 * @param protocol The type of protocol to get the discovery configuration {@code 802.15.4} 
	 * or {@code 900 HP}.
	 * @return The time in milliseconds that the device will wait for a Discover Node Request 
	 * response before reporting an error.
	 */
	public static int getDiscoveryTimeout(String protocol) {
		// The protocol text is put in front of a fixed suffix to form the key, for example
		// "802.15.4discoveryTimeout"; each protocol has its own setting.
		return XBNAAddon.getPreferenceStore().getInt(protocol + "discoveryTimeout");
	}
	
	/**
	 * Sets the time-out to wait for a discover network request response.
	 * 
	 * @param protocol The type of protocol to set the discovery configuration {@code 802.15.4} 
	 * or {@code 900 HP}.
	 * @param timeout The time in milliseconds that the device will wait for a Discover Node Request 
	 * response before reporting an error.
	 */
	public static void setDiscoveryTimeout(String protocol, int timeout) {
		XBNAAddon.getPreferenceStore().setInt(protocol + "discoveryTimeout", timeout);
	}
	
	/**
	 * Returns the default discovery timeout.
	 * 
	 * @param protocol The type of protocol to get the default discovery timeout 
	 * {@code 802.15.4} or {@code 900 HP}.
	 * @return The default discovery timeout in milliseconds.
	 */
	public static int getDefaultDiscoveryTimeout(String protocol) {
		return XBNAAddon.getPreferenceStore().getDefaultInt(protocol + "discoveryTimeout");
	}
	
	/**
	 * Gets the network discovery options of the local device.
	 * 
	 * @param protocol The type of protocol to get the local device discovery options 
	 * {@code 802.15.4} or {@code 900 HP}.
	 * @return The network discovery options.
	 */
	public static int getDiscoveryMode(String protocol) {
		// The mode is a plain int of options; its bit meaning is not interpreted here.
		return XBNAAddon.getPreferenceStore().getInt(protocol + "discoveryMode");
	}
	
	/**
	 * Sets the discovery options of the local device.
	 * 
	 * @param protocol The type of protocol to set the local device discovery options 
	 * {@code 802.15.4} or {@code 900 HP}.
	 * @param discoveryOptions The network discovery options.
	 */
	public static void setDiscoveryMode(String protocol, int discoveryOptions) {
		XBNAAddon.getPreferenceStore().setInt(protocol + "discoveryMode", discoveryOptions);
	}
	
	/**
	 * Returns the default discovery mode.
	 * 
	 * @param protocol The type of protocol to get the default discovery mode 
	 * {@code 802.15.4} or {@code 900 HP}.
	 * @return The default discovery mode.
	 */
	public static int getDefaultDiscoveryMode(String protocol) {
		return XBNAAddon.getPreferenceStore().getDefaultInt(protocol + "discoveryMode");
	}
	
	/**
	 * Gets the back off time between network requests in a network discovery process.
	 * 
	 * The time is in milliseconds and is the inter-request delay sent to the devices 
	 * involved in a network discovery process.
	 * 
	 * @param protocol The type of protocol to get the time between requests 
	 * {@code 802.15.4} or {@code 900 HP}.
	 * @return The time between requests in milliseconds.
	 */
	public static int getTimeBetweenRequests(String protocol) {
		// The key suffix is "timeBetweenNodes", not "timeBetweenRequests"; keep it to stay
		// compatible with values already saved.
		return XBNAAddon.getPreferenceStore().getInt(protocol + "timeBetweenNodes");
	}
	
	/**
	 * Sets the back off time between network requests in a network discovery process.
	 * 
	 * The time is in milliseconds and is the inter-request delay sent to the devices 
	 * involved in a network discovery process.
	 * 
	 * @param protocol The type of protocol to Set the time between requests 
	 * {@code 802.15.4} or {@code 900 HP}.
	 * @param milliseconds The time between requests in milliseconds.
	 */
	public static void setTimeBetweenRequests(String protocol, int milliseconds) {
		XBNAAddon.getPreferenceStore().setInt(protocol + "timeBetweenNodes", milliseconds);
	}
	
	/**
	 * Returns the default time between network requests.
	 * 
	 * @param protocol The type of protocol to Set the time between requests 
	 * {@code 802.15.4} or {@code 900 HP}.
	 * @return The default time between requests in milliseconds.
	 */
	public static int getDefaultTimeBetweenRequests(String protocol) {
		return XBNAAddon.getPreferenceStore().getDefaultInt(protocol + "timeBetweenNodes");
	}
	
}
