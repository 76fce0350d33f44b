/* Stand-in for the maker's network library (com.pelviza.xctung.network.core): the periodic discovery of the network
 * of the local module (nodes, links with the quality of each direction, parents of end devices) over the xbee
 * stand-in, honouring the registered network preferences. */
package com.pelviza.xctung.network.core;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.Route;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.Neighbor;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.network.preferences.INetworkPreferences;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants.DefaultNetworkPreferences;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Discovers the network of a local module again and again until stopped. Each scan finds the modules, reads
 * their neighbour tables (the links, with the quality of each direction, and the parents of end devices) and
 * then handles the modules not found: removed or kept as unreachable, as the preferences say.
 * <p>
 * The preferences are read from {@link NetworkAddon#getNetworkPreferences()} at each scan, for the prefix of the
 * network's protocol: the discovery timeout bounds a scan, the discovery mode chooses between asking every module
 * at once (flood) and asking them one after another from the local module outwards (cascade, waiting the time
 * between nodes after each), and the time between scans separates two scans. All times are in seconds. The
 * connection of the local module is kept open while the discovery runs (and closed at the end if the discovery
 * opened it).
 */
public class NetworkDiscovery {

	private final XBeeDevice localDevice;
	private final Network network;
	private final Node localNode;
	/** Nodes given to {@code nodeDiscovered} and still in the network. */
	private final Set<Node> announced = new HashSet<>();

	private Thread thread;
	private volatile boolean running = false;
	private volatile boolean stopRequested = false;
	private int scanCount = 0;

	/**
	 * What one scan learned.
	 */
	private static final class Scan {
		final Set<Node> found = new HashSet<>();
		final Set<String> answered = new HashSet<>();
		final Set<String> heard = new HashSet<>();
	}

	/**
	 * Creates the discovery of a local module's network.
	 * 
	 * @param localDevice The local module.
	 */
	public NetworkDiscovery(XBeeDevice localDevice) {
		this.localDevice = localDevice;
		this.network = new Network(localDevice.getXBeeProtocol());
		this.localNode = new Node(localDevice, network);
		network.addNode(localNode);
	}

	/**
	 * Returns the network, which holds the local node from the start.
	 * 
	 * @return The network.
	 */
	public Network getNetwork() {
		return network;
	}

	/**
	 * Starts scanning in a background thread and returns at once. A discovery stopped before can be started again;
	 * it keeps its network and its scan count.
	 * 
	 * @param listener The listener of the discovery.
	 * @throws IllegalStateException if the discovery is running.
	 */
	public synchronized void start(INetworkDiscoveryListener listener) {
		if (running)
			throw new IllegalStateException("The network discovery is running.");
		running = true;
		stopRequested = false;
		thread = new Thread(() -> run(listener), "Network discovery");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Asks the discovery to stop and returns at once; waits and requests in progress are cut short.
	 */
	public synchronized void stop() {
		stopRequested = true;
		if (thread != null)
			thread.interrupt();
	}

	/**
	 * Returns whether the discovery is running.
	 * 
	 * @return {@code true} from {@link #start(INetworkDiscoveryListener)} until the listener is told it stopped.
	 */
	public boolean isRunning() {
		return running;
	}

	private void run(INetworkDiscoveryListener listener) {
		// The connection of the local module stays open while the discovery runs, to receive the answers.
		boolean opened = false;
		try {
			while (!stopRequested) {
				int scanNumber;
				synchronized (this) {
					scanNumber = ++scanCount;
				}
				notify(() -> listener.scanStarted(scanNumber));
				try {
					if (!localDevice.isConnected()) {
						localDevice.connect();
						opened = true;
					}
					scan(listener);
				} catch (XBeeException e) {
					if (!stopRequested)
						notify(() -> listener.discoveryError(e.getMessage()));
				}
				notify(() -> listener.scanFinished(scanNumber));
				INetworkPreferences preferences = NetworkAddon.getNetworkPreferences();
				int stopAt = preferences == null ? 0 : preferences.getStopAtScanPreference();
				if (stopAt > 0 && scanNumber >= stopAt)
					break;
				int timeBetweenScans = preferences == null ? 0 : preferences.getTimeBetweenScansPreference();
				if (!pause(timeBetweenScans * 1000L))
					break;
			}
		} finally {
			Thread.interrupted();
			if (opened)
				localDevice.disconnect();
			running = false;
			notify(listener::discoveryStopped);
		}
	}

	private void scan(INetworkDiscoveryListener listener) throws XBeeException {
		DefaultNetworkPreferences defaults = DefaultNetworkPreferences.get(network.getProtocol());
		INetworkPreferences preferences = NetworkAddon.getNetworkPreferences();
		String protocol = defaults.getPrefix();
		int timeout = 1000 * (preferences == null ? defaults.getDiscoveryTimeout()
				: preferences.getDiscoveryTimeoutPreference(protocol));
		int mode = preferences == null ? defaults.getDiscoveryMode() : preferences.getDiscoveryModePreference(protocol);
		long timeBetweenNodes = 1000L * (preferences == null ? defaults.getTimeBetweenNodes()
				: preferences.getTimeBetweenNodesPreference(protocol));
		boolean initialize = preferences != null && preferences.getInitializeRemoteNodesPreference();
		long deadline = System.currentTimeMillis() + timeout;

		Scan scan = new Scan();
		found(localDevice, scan, listener, false);
		if (mode == NetworkPreferenceConstants.DISCOVERY_MODE_CASCADE)
			cascade(scan, listener, initialize, deadline, timeBetweenNodes);
		else
			flood(scan, listener, initialize, deadline, timeout);
		if (!stopRequested)
			finish(scan, listener, preferences != null && preferences.getRemovedNotDiscoveredNodesPreference());
	}

	/**
	 * Finds the modules with one node discovery, then asks all of them for their neighbour tables at once.
	 */
	private void flood(Scan scan, INetworkDiscoveryListener listener, boolean initialize, long deadline, int timeout)
			throws XBeeException {
		localDevice.discoverNodes(timeout, device -> found(device, scan, listener, initialize));
		List<Node> nodes;
		synchronized (scan) {
			nodes = new ArrayList<>(scan.found);
		}
		long remaining = deadline - System.currentTimeMillis();
		if (stopRequested || remaining <= 0)
			return;
		List<Callable<Void>> requests = new ArrayList<>();
		for (Node node : nodes)
			requests.add(() -> {
				readNeighbors(node, scan, listener, initialize);
				return null;
			});
		ExecutorService requesters = Executors.newFixedThreadPool(requests.size(), runnable -> {
			Thread requester = new Thread(runnable, "Network discovery request");
			requester.setDaemon(true);
			return requester;
		});
		try {
			requesters.invokeAll(requests, remaining, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} finally {
			requesters.shutdownNow();
		}
	}

	/**
	 * Asks the modules for their neighbour tables one after another, starting with the local module and going on
	 * with the neighbours each table names.
	 */
	private void cascade(Scan scan, INetworkDiscoveryListener listener, boolean initialize, long deadline,
			long timeBetweenNodes) {
		Deque<Node> queue = new ArrayDeque<>();
		Set<Node> queued = new HashSet<>();
		queue.add(localNode);
		queued.add(localNode);
		while (!queue.isEmpty() && !stopRequested && System.currentTimeMillis() < deadline) {
			for (Node neighbor : readNeighbors(queue.poll(), scan, listener, initialize))
				if (queued.add(neighbor))
					queue.add(neighbor);
			if (!queue.isEmpty() && !pause(Math.min(timeBetweenNodes, deadline - System.currentTimeMillis())))
				break;
		}
	}

	/**
	 * Takes a module found in this scan into the network.
	 * 
	 * @return Its node.
	 */
	private Node found(XBeeDevice device, Scan scan, INetworkDiscoveryListener listener, boolean initialize) {
		synchronized (scan) {
			Node node = network.getNode(device.getAddressString());
			if (node == null) {
				if (initialize && device.isRemote())
					try {
						device.readDeviceInfo();
					} catch (XBeeException e) {
						AppLogger.logError(e.getMessage(), e, getClass());
					}
				node = new Node(device, network);
				network.addNode(node);
			} else if (node != localNode) {
				node.update(device);
			}
			node.setReachable(true);
			scan.found.add(node);
			if (announced.add(node)) {
				Node discovered = node;
				notify(() -> listener.nodeDiscovered(discovered));
			}
			return node;
		}
	}

	/**
	 * Reads the neighbour table of a node and takes its links and parent into the network.
	 * 
	 * @return The neighbours, empty if the module did not answer.
	 */
	private List<Node> readNeighbors(Node node, Scan scan, INetworkDiscoveryListener listener, boolean initialize) {
		List<Neighbor> table;
		try {
			table = node.getXBeeDevice().readNeighbors();
		} catch (XBeeException e) {
			return new ArrayList<>();
		}
		List<Node> neighbors = new ArrayList<>();
		synchronized (scan) {
			scan.answered.add(node.getAddress());
			for (Neighbor entry : table) {
				Node neighbor = found(entry.getDevice(), scan, listener, initialize);
				neighbors.add(neighbor);
				heard(neighbor, node, entry.getQuality());
				scan.heard.add(neighbor.getAddress() + ">" + node.getAddress());
				if (entry.getRelationship() == Neighbor.Relationship.PARENT)
					node.setParent(neighbor);
				else if (entry.getRelationship() == Neighbor.Relationship.CHILD)
					neighbor.setParent(node);
			}
		}
		return neighbors;
	}

	/**
	 * Sets the quality with which a node hears another on their link, creating the link if needed.
	 */
	private void heard(Node sender, Node receiver, int quality) {
		Connection connection = network.getConnection(sender.getAddress(), receiver.getAddress());
		if (connection == null) {
			network.addConnection(new Connection(sender, receiver, quality, Connection.UNKNOWN_QUALITY,
					Route.RouteStatus.ACTIVE, Route.RouteStatus.UNKNOWN));
		} else if (connection.getSourceAddress().equals(sender.getAddress())) {
			connection.setLQISourceDestination(quality);
			connection.setStatusSourceDestination(Route.RouteStatus.ACTIVE);
		} else {
			connection.setLQIDestinationSource(quality);
			connection.setStatusDestinationSource(Route.RouteStatus.ACTIVE);
		}
	}

	/**
	 * Ends a complete scan: link directions no longer heard by modules that answered become unknown (links with
	 * no direction left are removed), and the nodes not found are removed or marked unreachable.
	 */
	private void finish(Scan scan, INetworkDiscoveryListener listener, boolean removeNotFound) {
		synchronized (scan) {
			for (Connection connection : network.getConnectionsList()) {
				String source = connection.getSourceAddress();
				String destination = connection.getDestinationAddress();
				if (scan.answered.contains(destination) && !scan.heard.contains(source + ">" + destination)
						&& connection.getLQISourceDestinationValue() != Connection.UNKNOWN_QUALITY) {
					connection.setLQISourceDestination(Connection.UNKNOWN_QUALITY);
					connection.setStatusSourceDestination(Route.RouteStatus.INACTIVE);
				}
				if (scan.answered.contains(source) && !scan.heard.contains(destination + ">" + source)
						&& connection.getLQIDestinationSourceValue() != Connection.UNKNOWN_QUALITY) {
					connection.setLQIDestinationSource(Connection.UNKNOWN_QUALITY);
					connection.setStatusDestinationSource(Route.RouteStatus.INACTIVE);
				}
				if (connection.getLQISourceDestinationValue() == Connection.UNKNOWN_QUALITY
						&& connection.getLQIDestinationSourceValue() == Connection.UNKNOWN_QUALITY)
					network.removeConnection(connection);
			}
			for (Node node : network.getNodeList()) {
				if (node == localNode || scan.found.contains(node))
					continue;
				if (removeNotFound) {
					network.removeNode(node);
					announced.remove(node);
					notify(() -> listener.nodeRemoved(node));
				} else {
					node.setReachable(false);
				}
			}
		}
	}

	/**
	 * Waits unless the discovery is asked to stop.
	 * 
	 * @return {@code false} if the discovery was asked to stop.
	 */
	private boolean pause(long millis) {
		try {
			if (millis > 0)
				Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return !stopRequested;
	}

	/**
	 * Calls the listener; its failures are logged and do not end the discovery.
	 */
	private void notify(Runnable call) {
		try {
			call.run();
		} catch (RuntimeException e) {
			AppLogger.logError(String.format("Network discovery listener failed: %s", e.getMessage()), e, getClass());
		}
	}
}
