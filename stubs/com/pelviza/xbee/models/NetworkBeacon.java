/* Stand-in for the maker's radio module library (com.pelviza.xbee.models): a network found by the beacon scan of a
 * module. */
package com.pelviza.xbee.models;

/**
 * A network heard during a beacon scan: its extended PAN identifier, channel, signal strength and whether it lets
 * modules join.
 */
public class NetworkBeacon {

	private final byte[] extendedPan;
	private final int channel;
	private final int rssi;
	private final boolean allowsJoining;

	/**
	 * Creates a beacon.
	 * 
	 * @param extendedPan The 8 bytes of the extended PAN identifier.
	 * @param channel The channel.
	 * @param rssi The signal strength, in dBm.
	 * @param allowsJoining Whether the network lets modules join.
	 */
	public NetworkBeacon(byte[] extendedPan, int channel, int rssi, boolean allowsJoining) {
		this.extendedPan = extendedPan.clone();
		this.channel = channel;
		this.rssi = rssi;
		this.allowsJoining = allowsJoining;
	}

	/**
	 * Returns the extended PAN identifier.
	 * 
	 * @return Its 8 bytes.
	 */
	public byte[] getExtendedPan() {
		return extendedPan.clone();
	}

	/**
	 * Returns the channel of the network.
	 * 
	 * @return The channel.
	 */
	public int getChannel() {
		return channel;
	}

	/**
	 * Returns the signal strength of the best beacon of the network.
	 * 
	 * @return The strength, in dBm.
	 */
	public int getRssi() {
		return rssi;
	}

	/**
	 * Returns whether the network lets modules join.
	 * 
	 * @return {@code true} if it does.
	 */
	public boolean allowsJoining() {
		return allowsJoining;
	}
}
