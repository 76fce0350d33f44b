/* Stand-in for the maker's network library (com.pelviza.xctung.network.core.model): a radio link between two
 * modules, with the quality and status of each direction. */
package com.pelviza.xctung.network.core.model;

import com.pelviza.xbee.Route;
import com.pelviza.xbee.models.XBeeProtocol;

/**
 * A link between two modules, one object for both directions: source to destination ("SD") and destination to
 * source ("DS"). The quality of a direction is how well its receiver hears its sender (LQI on ZigBee, RSSI in dBm
 * on DigiMesh), {@link #UNKNOWN_QUALITY} when not known. Links are equal only to themselves, so they can be map
 * keys while their values change.
 */
public class Connection {

	/** Quality of a direction that is not known. */
	public static final int UNKNOWN_QUALITY = -9999;

	private final String sourceAddress;
	private final String destinationAddress;
	private final Node source;
	private final Node destination;
	private volatile int lqiSourceDestination;
	private volatile int lqiDestinationSource;
	private volatile Route.RouteStatus statusSourceDestination;
	private volatile Route.RouteStatus statusDestinationSource;
	private volatile XBeeProtocol protocol;

	/**
	 * Creates a link between two addresses (for example read from a file).
	 * 
	 * @param sourceAddress 64-bit address of the source.
	 * @param destinationAddress 64-bit address of the destination.
	 * @param lqiSourceDestination Quality of the direction source to destination.
	 * @param lqiDestinationSource Quality of the direction destination to source.
	 * @param statusSourceDestination Status of the direction source to destination.
	 * @param statusDestinationSource Status of the direction destination to source.
	 */
	public Connection(String sourceAddress, String destinationAddress, int lqiSourceDestination,
			int lqiDestinationSource, Route.RouteStatus statusSourceDestination,
			Route.RouteStatus statusDestinationSource) {
		this(null, null, sourceAddress, destinationAddress, lqiSourceDestination, lqiDestinationSource,
				statusSourceDestination, statusDestinationSource);
	}

	/**
	 * Creates a link between two nodes of a network.
	 * 
	 * @param source The source.
	 * @param destination The destination.
	 * @param lqiSourceDestination Quality of the direction source to destination.
	 * @param lqiDestinationSource Quality of the direction destination to source.
	 * @param statusSourceDestination Status of the direction source to destination.
	 * @param statusDestinationSource Status of the direction destination to source.
	 */
	public Connection(Node source, Node destination, int lqiSourceDestination, int lqiDestinationSource,
			Route.RouteStatus statusSourceDestination, Route.RouteStatus statusDestinationSource) {
		this(source, destination, source.getAddress(), destination.getAddress(), lqiSourceDestination,
				lqiDestinationSource, statusSourceDestination, statusDestinationSource);
		this.protocol = source.getProtocol();
	}

	private Connection(Node source, Node destination, String sourceAddress, String destinationAddress,
			int lqiSourceDestination, int lqiDestinationSource, Route.RouteStatus statusSourceDestination,
			Route.RouteStatus statusDestinationSource) {
		this.source = source;
		this.destination = destination;
		this.sourceAddress = sourceAddress;
		this.destinationAddress = destinationAddress;
		this.lqiSourceDestination = lqiSourceDestination;
		this.lqiDestinationSource = lqiDestinationSource;
		this.statusSourceDestination = statusSourceDestination;
		this.statusDestinationSource = statusDestinationSource;
	}

	/**
	 * Returns the same link seen from its other end (source and destination swapped), a new object.
	 */
	Connection reversed() {
		Connection reversed = new Connection(destination, source, destinationAddress, sourceAddress,
				lqiDestinationSource, lqiSourceDestination, statusDestinationSource, statusSourceDestination);
		reversed.protocol = protocol;
		return reversed;
	}

	/**
	 * Returns the address of the source.
	 * 
	 * @return The 64-bit address text.
	 */
	public String getSourceAddress() {
		return sourceAddress;
	}

	/**
	 * Returns the address of the destination.
	 * 
	 * @return The 64-bit address text.
	 */
	public String getDestinationAddress() {
		return destinationAddress;
	}

	/**
	 * Returns the source node.
	 * 
	 * @return The node, {@code null} for a link built from addresses.
	 */
	public Node getSource() {
		return source;
	}

	/**
	 * Returns the quality of the direction source to destination as text.
	 * 
	 * @return The value, "?" if it is not known.
	 */
	public String getLQISourceDestination() {
		return text(lqiSourceDestination);
	}

	/**
	 * Returns the quality of the direction destination to source as text.
	 * 
	 * @return The value, "?" if it is not known.
	 */
	public String getLQIDestinationSource() {
		return text(lqiDestinationSource);
	}

	private static String text(int quality) {
		return quality == UNKNOWN_QUALITY ? "?" : String.valueOf(quality);
	}

	/**
	 * Returns the quality of the direction source to destination.
	 * 
	 * @return The value, {@link #UNKNOWN_QUALITY} if it is not known.
	 */
	public int getLQISourceDestinationValue() {
		return lqiSourceDestination;
	}

	/**
	 * Returns the quality of the direction destination to source.
	 * 
	 * @return The value, {@link #UNKNOWN_QUALITY} if it is not known.
	 */
	public int getLQIDestinationSourceValue() {
		return lqiDestinationSource;
	}

	/**
	 * Sets the quality of the direction source to destination.
	 * 
	 * @param lqi The value, {@link #UNKNOWN_QUALITY} if it is not known.
	 */
	public void setLQISourceDestination(int lqi) {
		this.lqiSourceDestination = lqi;
	}

	/**
	 * Sets the quality of the direction destination to source.
	 * 
	 * @param lqi The value, {@link #UNKNOWN_QUALITY} if it is not known.
	 */
	public void setLQIDestinationSource(int lqi) {
		this.lqiDestinationSource = lqi;
	}

	/**
	 * Returns the status of the direction source to destination.
	 * 
	 * @return The status.
	 */
	public Route.RouteStatus getStatusSourceDestination() {
		return statusSourceDestination;
	}

	/**
	 * Returns the status of the direction destination to source.
	 * 
	 * @return The status.
	 */
	public Route.RouteStatus getStatusDestinationSource() {
		return statusDestinationSource;
	}

	/**
	 * Sets the status of the direction source to destination.
	 * 
	 * @param status The status.
	 */
	public void setStatusSourceDestination(Route.RouteStatus status) {
		this.statusSourceDestination = status;
	}

	/**
	 * Sets the status of the direction destination to source.
	 * 
	 * @param status The status.
	 */
	public void setStatusDestinationSource(Route.RouteStatus status) {
		this.statusDestinationSource = status;
	}

	/**
	 * Returns the protocol of the link, which selects its quality bands.
	 * 
	 * @return The protocol, {@code null} if it was not set.
	 */
	public XBeeProtocol getProtocol() {
		return protocol;
	}

	/**
	 * Sets the protocol of the link.
	 * 
	 * @param protocol The protocol.
	 */
	public void setProtocol(XBeeProtocol protocol) {
		this.protocol = protocol;
	}
}
