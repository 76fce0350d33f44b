/* Stand-in for the maker's network library (com.pelviza.xctung.network.preferences): the default link quality bands
 * and the default discovery settings of each protocol. */
package com.pelviza.xctung.network.preferences;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.network.core.QualityRange;

/**
 * Default network preferences.
 */
public class NetworkPreferenceConstants {

	/** Discovery mode: one request to every module at once. */
	public static final int DISCOVERY_MODE_FLOOD = 0;
	/** Discovery mode: the modules are asked one after another, from the local module outwards. */
	public static final int DISCOVERY_MODE_CASCADE = 1;

	private static final String WEAK = "Weak";
	private static final String MODERATE = "Moderate";
	private static final String STRONG = "Strong";
	private static final String VERY_STRONG = "Very strong";

	private static final int[] RED = {220, 53, 69};
	private static final int[] ORANGE = {253, 126, 20};
	private static final int[] YELLOW = {230, 190, 0};
	private static final int[] GREEN = {40, 167, 69};

	/** ZigBee link quality bands, LQI 0..255. */
	public static final QualityRange ZIGBEE_WEAK_RANGE = new QualityRange(WEAK, "LQI", 0, 60, RED);
	public static final QualityRange ZIGBEE_MODERATE_RANGE = new QualityRange(MODERATE, "LQI", 60, 120, ORANGE);
	public static final QualityRange ZIGBEE_STRONG_RANGE = new QualityRange(STRONG, "LQI", 120, 190, YELLOW);
	public static final QualityRange ZIGBEE_VERY_STRONG_RANGE = new QualityRange(VERY_STRONG, "LQI", 190, 255, GREEN);

	/** DigiMesh link quality bands, RSSI in dBm. */
	public static final QualityRange DIGIMESH_WEAK_RANGE = new QualityRange(WEAK, "dBm", -100, -88, RED);
	public static final QualityRange DIGIMESH_MODERATE_RANGE = new QualityRange(MODERATE, "dBm", -88, -78, ORANGE);
	public static final QualityRange DIGIMESH_STRONG_RANGE = new QualityRange(STRONG, "dBm", -78, -66, YELLOW);
	public static final QualityRange DIGIMESH_VERY_STRONG_RANGE = new QualityRange(VERY_STRONG, "dBm", -66, -20, GREEN);

	private NetworkPreferenceConstants() {
	}

	/**
	 * Default discovery settings of each protocol. The prefix starts the keys of the protocol's settings and is
	 * the protocol name given to {@link INetworkPreferences}. Times are in seconds.
	 */
	public enum DefaultNetworkPreferences {

		RAW_802_15_4("raw802.15.4", 40, DISCOVERY_MODE_FLOOD, 5),
		DIGIMESH("digimesh", 40, DISCOVERY_MODE_FLOOD, 5),
		ZIGBEE("zigbee", 30, DISCOVERY_MODE_FLOOD, 5);

		private final String prefix;
		private final int discoveryTimeout;
		private final int discoveryMode;
		private final int timeBetweenNodes;

		private DefaultNetworkPreferences(String prefix, int discoveryTimeout, int discoveryMode, int timeBetweenNodes) {
			this.prefix = prefix;
			this.discoveryTimeout = discoveryTimeout;
			this.discoveryMode = discoveryMode;
			this.timeBetweenNodes = timeBetweenNodes;
		}

		/**
		 * Returns the prefix of the protocol's settings.
		 * 
		 * @return The prefix, for example "zigbee".
		 */
		public String getPrefix() {
			return prefix;
		}

		/**
		 * Returns the default discovery timeout.
		 * 
		 * @return The timeout, in seconds.
		 */
		public int getDiscoveryTimeout() {
			return discoveryTimeout;
		}

		/**
		 * Returns the default discovery mode.
		 * 
		 * @return {@link #DISCOVERY_MODE_FLOOD} or {@link #DISCOVERY_MODE_CASCADE}.
		 */
		public int getDiscoveryMode() {
			return discoveryMode;
		}

		/**
		 * Returns the default time between the requests to two modules in cascade mode.
		 * 
		 * @return The time, in seconds.
		 */
		public int getTimeBetweenNodes() {
			return timeBetweenNodes;
		}

		/**
		 * Returns the settings that apply to a protocol.
		 * 
		 * @param protocol The protocol.
		 * @return The ZigBee settings for ZigBee, ZNet and Smart Energy, the 802.15.4 settings for 802.15.4 and
		 *         the DigiMesh settings for the others.
		 */
		public static DefaultNetworkPreferences get(XBeeProtocol protocol) {
			if (protocol == XBeeProtocol.ZIGBEE || protocol == XBeeProtocol.ZNET || protocol == XBeeProtocol.SMART_ENERGY)
				return ZIGBEE;
			if (protocol == XBeeProtocol.RAW_802_15_4)
				return RAW_802_15_4;
			return DIGIMESH;
		}
	}
}
