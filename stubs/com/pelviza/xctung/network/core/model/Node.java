/* Stand-in for the maker's network library (com.pelviza.xctung.network.core.model): a module of a discovered
 * network. */
package com.pelviza.xctung.network.core.model;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * A module of a network. Two nodes are equal when they have the same 64-bit address, as nodes are built again
 * for the same module.
 */
public class Node {

	private final XBeeDevice xbeeDevice;
	private final Network network;
	private final String address;
	private final boolean localNode;
	private final XBeeProtocol protocol;
	private volatile String address16;
	private volatile String nodeId;
	private volatile XBeeDeviceType deviceRole;
	private volatile boolean reachable = true;
	private volatile String parentAddress;

	/**
	 * Creates the node of a module whose identity was read. A node built again for a module already in the
	 * network keeps its parent.
	 * 
	 * @param xbeeDevice The module; a local module gives the local node.
	 * @param network The network of the node.
	 */
	public Node(XBeeDevice xbeeDevice, Network network) {
		this.xbeeDevice = xbeeDevice;
		this.network = network;
		this.address = xbeeDevice.getAddressString();
		this.localNode = !xbeeDevice.isRemote();
		this.protocol = xbeeDevice.getXBeeProtocol();
		update(xbeeDevice);
		Node known = network == null ? null : network.getNode(address);
		if (known != null)
			parentAddress = known.parentAddress;
	}

	/**
	 * Takes the 16-bit address, role and node identifier (when known) of a newer read of the module.
	 * 
	 * @param device The module as read now.
	 */
	public void update(XBeeDevice device) {
		address16 = device.get16bitAddress() == null ? null : device.get16bitAddress().toString();
		deviceRole = device.getDeviceType() == null ? XBeeDeviceType.UNKNOWN : device.getDeviceType();
		if (device.getNodeIdentifier() != null)
			nodeId = device.getNodeIdentifier();
	}

	/**
	 * Returns the 64-bit address.
	 * 
	 * @return The address text, as {@code XBeeDevice.getAddressString()}.
	 */
	public String getAddress() {
		return address;
	}

	/**
	 * Returns the 16-bit address.
	 * 
	 * @return The address text, as {@code XBee16BitAddress.toString()}.
	 */
	public String get16bitAddress() {
		return address16;
	}

	/**
	 * Returns the node identifier.
	 * 
	 * @return The identifier, {@code null} if it was not read.
	 */
	public String getNodeId() {
		return nodeId;
	}

	/**
	 * Returns the role.
	 * 
	 * @return The role, {@code UNKNOWN} if it is not known.
	 */
	public XBeeDeviceType getDeviceRole() {
		return deviceRole;
	}

	/**
	 * Returns the module.
	 * 
	 * @return The module.
	 */
	public XBeeDevice getXBeeDevice() {
		return xbeeDevice;
	}

	/**
	 * Returns whether the module answered the last scan.
	 * 
	 * @return {@code true} if it is reachable.
	 */
	public boolean isReachable() {
		return reachable;
	}

	/**
	 * Sets whether the module answered the last scan.
	 * 
	 * @param reachable {@code true} if it is reachable.
	 */
	public void setReachable(boolean reachable) {
		this.reachable = reachable;
	}

	/**
	 * Returns whether this is the local module.
	 * 
	 * @return {@code true} for the local module.
	 */
	public boolean isLocalNode() {
		return localNode;
	}

	/**
	 * Returns the links of the node.
	 * 
	 * @return A snapshot of the links it is the source or the destination of.
	 */
	public List<Connection> getConnectionsList() {
		return network == null ? new ArrayList<>() : network.getConnections(address);
	}

	/**
	 * Returns the links of the node, each seen from its other end: the node is the destination and the
	 * neighbour the source.
	 * 
	 * @return The links towards the node.
	 */
	public List<Connection> getConnectedTo() {
		List<Connection> result = new ArrayList<>();
		for (Connection connection : getConnectionsList())
			result.add(connection.getDestinationAddress().equalsIgnoreCase(address) ? connection : connection.reversed());
		return result;
	}

	/**
	 * Returns the network of the node.
	 * 
	 * @return The network.
	 */
	public Network getNetwork() {
		return network;
	}

	/**
	 * Returns the parent of the node (the router or coordinator an end device talks through).
	 * 
	 * @return The parent, {@code null} if there is none or it is not known.
	 */
	public Node getParent() {
		String parent = parentAddress;
		return parent == null || network == null ? null : network.getNode(parent);
	}

	/**
	 * Sets the parent of the node.
	 * 
	 * @param parent The parent, {@code null} for none.
	 */
	public void setParent(Node parent) {
		parentAddress = parent == null ? null : parent.getAddress();
	}

	/**
	 * Returns the protocol of the module.
	 * 
	 * @return The protocol.
	 */
	public XBeeProtocol getProtocol() {
		return protocol;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Node && ((Node) obj).address.equalsIgnoreCase(address);
	}

	@Override
	public int hashCode() {
		return address.toUpperCase().hashCode();
	}

	@Override
	public String toString() {
		return String.format("%s [%s/%s] %s%s", nodeId == null ? "" : nodeId, address, address16, deviceRole,
				reachable ? "" : " (unreachable)");
	}
}
