/* Stand-in for the maker's network library (com.pelviza.xctung.network.preferences): the network preferences the
 * application gives the network library (implemented by the application). */
package com.pelviza.xctung.network.preferences;

import com.pelviza.xctung.network.core.QualityRange;

/**
 * Network preferences of the application. Protocol specific preferences take the protocol prefix of
 * {@link NetworkPreferenceConstants.DefaultNetworkPreferences#getPrefix()}.
 */
public interface INetworkPreferences {

	/**
	 * Returns the default of whether the network is cleared before a discovery starts.
	 * 
	 * @return The default value.
	 */
	boolean getDefaultClearBeforeStartPreference();

	/**
	 * Returns whether the network is cleared before a discovery starts.
	 * 
	 * @return The value.
	 */
	boolean getClearBeforeStartPreference();

	/**
	 * Sets whether the network is cleared before a discovery starts.
	 * 
	 * @param clearBeforeStart The value.
	 */
	void setClearBeforeStartPreference(boolean clearBeforeStart);

	/**
	 * Returns the default of whether modules not found in a scan are removed (else kept as unreachable).
	 * 
	 * @return The default value.
	 */
	boolean getDefaultRemovedNotDiscoveredNodesPreference();

	/**
	 * Returns whether modules not found in a scan are removed (else kept as unreachable).
	 * 
	 * @return The value.
	 */
	boolean getRemovedNotDiscoveredNodesPreference();

	/**
	 * Sets whether modules not found in a scan are removed (else kept as unreachable).
	 * 
	 * @param removeNotDiscoveredNodes The value.
	 */
	void setRemovedNotDiscoveredNodesPreference(boolean removeNotDiscoveredNodes);

	/**
	 * Returns the default of whether the discovery reads the device information of each new remote module.
	 * 
	 * @return The default value.
	 */
	boolean getDefaultInitializeRemoteNodesPreference();

	/**
	 * Returns whether the discovery reads the device information of each new remote module.
	 * 
	 * @return The value.
	 */
	boolean getInitializeRemoteNodesPreference();

	/**
	 * Sets whether the discovery reads the device information of each new remote module.
	 * 
	 * @param initializeRemoteNodes The value.
	 */
	void setInitializeRemoteNodesPreference(boolean initializeRemoteNodes);

	/**
	 * Returns the default of whether links are shown in the colour of their quality.
	 * 
	 * @return The default value.
	 */
	boolean getDefaultShowConnectionColorsPreference();

	/**
	 * Returns whether links are shown in the colour of their quality.
	 * 
	 * @return The value.
	 */
	boolean getShowConnectionColorsPreference();

	/**
	 * Sets whether links are shown in the colour of their quality.
	 * 
	 * @param showConnectionColors The value.
	 */
	void setShowConnectionColorsPreference(boolean showConnectionColors);

	/**
	 * Returns the default of the scan after which the discovery stops by itself, 0 for never.
	 * 
	 * @return The default value.
	 */
	int getDefaultStopAtScanPreference();

	/**
	 * Returns the scan after which the discovery stops by itself, 0 for never.
	 * 
	 * @return The value.
	 */
	int getStopAtScanPreference();

	/**
	 * Sets the scan after which the discovery stops by itself, 0 for never.
	 * 
	 * @param value The value.
	 */
	void setStopAtScanPreference(int value);

	/**
	 * Returns the default of the wait between two scans, in seconds.
	 * 
	 * @return The default value.
	 */
	int getDefaultTimeBetweenScansPreference();

	/**
	 * Returns the wait between two scans, in seconds.
	 * 
	 * @return The value.
	 */
	int getTimeBetweenScansPreference();

	/**
	 * Sets the wait between two scans, in seconds.
	 * 
	 * @param milliseconds The value.
	 */
	void setTimeBetweenScansPreference(int milliseconds);

	/**
	 * Returns the default of the longest time a scan waits for answers, in seconds.
	 * 
	 * @param protocol The protocol prefix.
	 * @return The default value.
	 */
	int getDefaultDiscoveryTimeoutPreference(String protocol);

	/**
	 * Returns the longest time a scan waits for answers, in seconds.
	 * 
	 * @param protocol The protocol prefix.
	 * @return The value.
	 */
	int getDiscoveryTimeoutPreference(String protocol);

	/**
	 * Sets the longest time a scan waits for answers, in seconds.
	 * 
	 * @param protocol The protocol prefix.
	 * @param milliseconds The value.
	 */
	void setDiscoveryTimeoutPreference(String protocol, int milliseconds);

	/**
	 * Returns the default of the discovery mode ({@code NetworkPreferenceConstants.DISCOVERY_MODE_*}).
	 * 
	 * @param protocol The protocol prefix.
	 * @return The default value.
	 */
	int getDefaultDiscoveryModePreference(String protocol);

	/**
	 * Returns the discovery mode ({@code NetworkPreferenceConstants.DISCOVERY_MODE_*}).
	 * 
	 * @param protocol The protocol prefix.
	 * @return The value.
	 */
	int getDiscoveryModePreference(String protocol);

	/**
	 * Sets the discovery mode ({@code NetworkPreferenceConstants.DISCOVERY_MODE_*}).
	 * 
	 * @param protocol The protocol prefix.
	 * @param value The value.
	 */
	void setDiscoveryModePreference(String protocol, int value);

	/**
	 * Returns the default of the wait between two module requests in cascade mode, in seconds.
	 * 
	 * @param protocol The protocol prefix.
	 * @return The default value.
	 */
	int getDefaultTimeBetweenNodesPreference(String protocol);

	/**
	 * Returns the wait between two module requests in cascade mode, in seconds.
	 * 
	 * @param protocol The protocol prefix.
	 * @return The value.
	 */
	int getTimeBetweenNodesPreference(String protocol);

	/**
	 * Sets the wait between two module requests in cascade mode, in seconds.
	 * 
	 * @param protocol The protocol prefix.
	 * @param milliseconds The value.
	 */
	void setTimeBetweenNodesPreference(String protocol, int milliseconds);

	/**
	 * Returns the default of the link quality bands.
	 * 
	 * @param protocol The protocol prefix.
	 * @return The default value.
	 */
	QualityRange[] getDefaultQualityRangesPreference(String protocol);

	/**
	 * Returns the link quality bands.
	 * 
	 * @param protocol The protocol prefix.
	 * @return The value.
	 */
	QualityRange[] getQualityRangesPreference(String protocol);

	/**
	 * Sets the link quality bands.
	 * 
	 * @param protocol The protocol prefix.
	 * @param qualityRanges The value.
	 */
	void setQualityRangesPreference(String protocol, QualityRange[] qualityRanges);
}
