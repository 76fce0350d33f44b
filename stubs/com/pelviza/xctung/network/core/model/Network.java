/* Stand-in for the maker's network library (com.pelviza.xctung.network.core.model): a discovered network, its nodes
 * (the local one included) and the links between them. */
package com.pelviza.xctung.network.core.model;

import com.pelviza.xbee.models.XBeeProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * A network: its protocol, its nodes and the links between them. Thread safe; the lists returned are snapshots.
 */
public class Network {

	private final XBeeProtocol protocol;
	private final List<Node> nodes = new ArrayList<>();
	private final List<Connection> connections = new ArrayList<>();

	/**
	 * Creates an empty network.
	 * 
	 * @param protocol The protocol of its modules.
	 */
	public Network(XBeeProtocol protocol) {
		this.protocol = protocol;
	}

	/**
	 * Returns the protocol of the network.
	 * 
	 * @return The protocol.
	 */
	public XBeeProtocol getProtocol() {
		return protocol;
	}

	/**
	 * Returns the nodes.
	 * 
	 * @return A snapshot of the nodes, the local one included.
	 */
	public synchronized List<Node> getNodeList() {
		return new ArrayList<>(nodes);
	}

	/**
	 * Returns the links.
	 * 
	 * @return A snapshot of the links.
	 */
	public synchronized List<Connection> getConnectionsList() {
		return new ArrayList<>(connections);
	}

	/**
	 * Returns the node with a 64-bit address.
	 * 
	 * @param address The address text.
	 * @return The node, {@code null} if the network has none with that address.
	 */
	public synchronized Node getNode(String address) {
		for (Node node : nodes)
			if (node.getAddress().equalsIgnoreCase(address))
				return node;
		return null;
	}

	/**
	 * Adds a node.
	 * 
	 * @param node The node.
	 */
	public synchronized void addNode(Node node) {
		nodes.add(node);
	}

	/**
	 * Removes a node and its links.
	 * 
	 * @param node The node.
	 */
	public synchronized void removeNode(Node node) {
		nodes.remove(node);
		connections.removeAll(getConnections(node.getAddress()));
	}

	/**
	 * Returns the link between two nodes, in either direction.
	 * 
	 * @param address One address.
	 * @param otherAddress The other address.
	 * @return The link, {@code null} if there is none.
	 */
	public synchronized Connection getConnection(String address, String otherAddress) {
		for (Connection connection : connections)
			if ((connection.getSourceAddress().equalsIgnoreCase(address)
					&& connection.getDestinationAddress().equalsIgnoreCase(otherAddress))
					|| (connection.getSourceAddress().equalsIgnoreCase(otherAddress)
							&& connection.getDestinationAddress().equalsIgnoreCase(address)))
				return connection;
		return null;
	}

	/**
	 * Adds a link.
	 * 
	 * @param connection The link.
	 */
	public synchronized void addConnection(Connection connection) {
		connections.add(connection);
	}

	/**
	 * Removes a link.
	 * 
	 * @param connection The link.
	 */
	public synchronized void removeConnection(Connection connection) {
		connections.remove(connection);
	}

	/**
	 * Returns the links of a node.
	 */
	synchronized List<Connection> getConnections(String address) {
		List<Connection> result = new ArrayList<>();
		for (Connection connection : connections)
			if (connection.getSourceAddress().equalsIgnoreCase(address)
					|| connection.getDestinationAddress().equalsIgnoreCase(address))
				result.add(connection);
		return result;
	}
}
