/* Stand-in for the maker's network library (com.pelviza.xctung.network.core): the listener of a periodic network
 * discovery. */
package com.pelviza.xctung.network.core;

import com.pelviza.xctung.network.core.model.Node;

/**
 * Receives the progress of a {@link NetworkDiscovery}. Called from the discovery thread, not the JavaFX thread.
 */
public interface INetworkDiscoveryListener {

	/**
	 * A scan started.
	 * 
	 * @param scanNumber The number of the scan, counted over the whole life of the discovery (1, 2, 3...).
	 */
	void scanStarted(int scanNumber);

	/**
	 * A node is in the network for the first time (the local node too, first).
	 * 
	 * @param node The node.
	 */
	void nodeDiscovered(Node node);

	/**
	 * A node was not found in a scan and was removed, as the preferences ask.
	 * 
	 * @param node The node.
	 */
	void nodeRemoved(Node node);

	/**
	 * A scan finished.
	 * 
	 * @param scanNumber The number of the scan.
	 */
	void scanFinished(int scanNumber);

	/**
	 * The discovery stopped; called once after each start.
	 */
	void discoveryStopped();

	/**
	 * A scan failed, for example because the local module does not answer.
	 * 
	 * @param message The reason.
	 */
	void discoveryError(String message);
}
