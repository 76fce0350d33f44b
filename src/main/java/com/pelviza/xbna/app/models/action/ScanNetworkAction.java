package com.pelviza.xbna.app.models.action;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.Location;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.preferences.MapPreferencesManager;
import com.pelviza.xctung.network.core.INetworkDiscoveryListener;
import com.pelviza.xctung.network.core.NetworkDiscovery;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.stage.Stage;

import org.eclipse.e4.core.services.events.IEventBroker;

/**
 * This class represents the 'Scan Network' action.
 *
 * <p>It discovers the network of the local XBee device periodically, keeping the list of network
 * devices of the application in line with the nodes found, until it is paused.</p>
 */
public class ScanNetworkAction extends AbstractNetworkAction {

	// Constants.
	/** Time between two checks of the running flag while a pause winds down, in milliseconds. */
	private static final int PAUSE_POLL_TIME = 200;

	// Variables.
	/** The central node for processing events. */
	private IEventBroker eventBroker;

	/** The discovery of the current network; replaced on every start. */
	private volatile NetworkDiscovery networkDiscovery;

	/** The local XBee device the current discovery works with. */
	private XBeeDevice discoveryDevice;

	/** Set when a pause asked the discovery to stop; cleared by every start and resume. */
	private volatile boolean stopRequested = false;

	/**
	 * Class constructor. Instantiates a new {@code ScanNetworkAction}.
	 */
	public ScanNetworkAction() {
		super(ACTION_SCAN);

		// Read once, so the application context must be set before an action is created.
		eventBroker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbna.app.models.action.AbstractNetworkAction#createTask()
	 */
	@Override
	protected Task<Void> createTask() {
		return new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				try {
					startDiscovery();
				} catch (RuntimeException e) {
					// The discovery could not start, so the action ends here.
					isRunning = false;
					Platform.runLater(() -> discoveryEnded());
					// Rethrown so the task fails and the base class logs the error.
					throw e;
				}
				return null;
			}
		};
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbna.app.models.action.AbstractNetworkAction#startAction()
	 */
	@Override
	public void startAction() {
		// A start always begins a new discovery, for the local XBee device set at that moment.
		// Events of a discovery that is still winding down are ignored from now on.
		NetworkDiscovery oldDiscovery = networkDiscovery;
		// Cleared before the old discovery is stopped, so the old listener's isCurrent() is
		// already false when its stop is reported.
		networkDiscovery = null;
		if (oldDiscovery != null && oldDiscovery.isRunning())
			oldDiscovery.stop();

		stopRequested = false;
		// Set before the task runs, so a pause right after the start waits for the discovery.
		isRunning = true;
		super.startAction();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbna.app.models.action.AbstractNetworkAction#resumeAction()
	 */
	@Override
	public void resumeAction() {
		// The flags are reset exactly as on a start, but networkDiscovery is kept. startDiscovery
		// reuses it when the local device is the same and it is no longer running.
		stopRequested = false;
		isRunning = true;
		// The task continues the current discovery, keeping its nodes and its scan count.
		super.resumeAction();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.xbna.app.models.action.AbstractNetworkAction#pauseAction()
	 */
	@Override
	public void pauseAction() {
		pauseAction(null);
	}

	/**
	 * Pauses the discovery.
	 *
	 * <p>A progress dialog is shown until the discovery has stopped; then the
	 * {@code DISCOVERY_FINISHED} event is sent.</p>
	 *
	 * @param ownerStage The stage owning the progress dialog, {@code null} to use the main stage.
	 */
	public void pauseAction(Stage ownerStage) {
		super.pauseAction();
		// Set before the pause task runs, so a startDiscovery that has not begun yet returns
		// without starting.
		stopRequested = true;

		// The action button cannot be used until the discovery has stopped.
		sendEnableActionButton(false);

		Service<Void> pauseService = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// Synchronized with startDiscovery: either the discovery already started and
						// is stopped here, or it sees the request and does not start.
						synchronized (ScanNetworkAction.this) {
							// Null when the pause comes right after a start, before startDiscovery
							// has run.
							if (networkDiscovery != null)
								networkDiscovery.stop();
						}
						// The wait ends only when isRunning is cleared, either by discoveryStopped
						// or by an early exit of startDiscovery.
						while (isRunning)
							Thread.sleep(PAUSE_POLL_TIME);
						return null;
					}
				};
			}
		};

		// The same handler is used for success and failure, so the button comes back even if the
		// wait is interrupted.
		EventHandler<WorkerStateEvent> pauseFinished = event -> {
			AppLogger.logDebug("Network discovery: Paused.", getClass());
			sendEnableActionButton(true);
			eventBroker.send("DISCOVERY_FINISHED", null);
		};
		pauseService.setOnSucceeded(pauseFinished);
		pauseService.setOnFailed(pauseFinished);

		XBNAAddon.createProgressDialog(pauseService, ownerStage == null ? XBNAAddon.getMainStage() : ownerStage,
				XBNAAddon.getBundle().getString("task.pause_scan"),
				XBNAAddon.getBundle().getString("task.pause_scan.description"));

		pauseService.start();
	}

	/**
	 * Starts (or continues) the discovery of the network of the local XBee device.
	 *
	 * <p>This method runs in the background thread of the action task.</p>
	 */
	private synchronized void startDiscovery() {
		// Paused before the discovery began: nothing to stop, the pause finishes at once.
		if (stopRequested) {
			// Clearing the flag lets the wait loop of the pause end.
			isRunning = false;
			return;
		}

		XBeeDevice localDevice = XBNAAddon.getLocalXBee();
		if (localDevice == null) {
			AppLogger.logError("There is no local XBee device to discover the network.", getClass());
			isRunning = false;
			Platform.runLater(() -> discoveryEnded());
			return;
		}

		// The current discovery is continued only for the same local device.
		if (networkDiscovery == null || discoveryDevice != localDevice || networkDiscovery.isRunning()) {
			networkDiscovery = new NetworkDiscovery(localDevice);
			discoveryDevice = localDevice;
		}
		XBNAAddon.updateNetwork(networkDiscovery.getNetwork());

		AppLogger.logDebug("Starting network discovery.", getClass());
		// The listener is bound to this discovery instance, so events from a discovery replaced
		// later are ignored.
		networkDiscovery.start(new DiscoveryListener(networkDiscovery));
	}

	/**
	 * Called in the JavaFX thread when a discovery ended without a pause asking for it.
	 */
	private void discoveryEnded() {
		// A pause sends its own DISCOVERY_FINISHED once the discovery has stopped.
		if (stopRequested)
			return;

		AppLogger.logDebug("Network discovery: Finished.", getClass());
		// Only an unrequested end clears the in-progress flag here.
		XBNAAddon.setDiscoveryInProgress(false);
		eventBroker.send("DISCOVERY_FINISHED", null);
	}

	/**
	 * Adds a network device for the given node to the application's list, or updates the device
	 * that already stands for it, and initializes it when it is reachable and not yet prepared.
	 *
	 * <p>This method must be called in the JavaFX thread.</p>
	 *
	 * @param node The node of the network.
	 * @param network The network the node belongs to.
	 */
	private void addNetworkDevice(Node node, Network network) {
		NetworkDevice device = findNetworkDevice(node.getAddress());

		if (device == null) {
			device = new NetworkDevice(node);
			// The device goes back where it was last placed on a map.
			Location location = MapPreferencesManager.getDeviceLocation(device);
			if (location != null)
				device.setLocation(location);
			// Added to the list before the event is sent, so handlers find the device in the list.
			XBNAAddon.getNetworkDevices().add(device);
			if (node.isLocalNode())
				XBNAAddon.updateLocalNetworkDevice(device);

			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("NETWORK_DEVICE", device);
			eventBroker.send("NETWORK_DEVICE_ADDED", properties);
		} else {
			// Devices loaded from a file, or found by an earlier discovery, take the node of this
			// network; a node rebuilt by the device initialization of this network is kept.
			if (device.getNode() == null || device.getNode().getNetwork() != network)
				device.setNode(node);
			else
				device.setReachable(node.isReachable());
			// The local device is reassigned only when it differs, to avoid repeated updates.
			if (node.isLocalNode() && XBNAAddon.getLocalNetworkDevice() != device)
				XBNAAddon.updateLocalNetworkDevice(device);
		}

		// Checked on every call, so a device that was unreachable when found is initialized on a
		// later scan once it answers.
		if (node.isReachable() && !device.isPrepared())
			NetworkDevice.initializeDevice(device, false);
	}

	/**
	 * Removes the network device of the given node from the application's list.
	 *
	 * <p>This method must be called in the JavaFX thread.</p>
	 *
	 * @param node The node removed from the network.
	 */
	private void removeNetworkDevice(Node node) {
		NetworkDevice device = findNetworkDevice(node.getAddress());
		// An unknown node is ignored, and no event is sent.
		if (device == null)
			return;

		XBNAAddon.getNetworkDevices().remove(device);

		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("NETWORK_DEVICE", device);
		eventBroker.send("NETWORK_DEVICE_REMOVED", properties);
	}

	/**
	 * Returns the network device with the given MAC address.
	 *
	 * @param macAddress The 64-bit address of the device.
	 * @return The network device, {@code null} if there is none with that address.
	 */
	private NetworkDevice findNetworkDevice(String macAddress) {
		for (NetworkDevice device : XBNAAddon.getNetworkDevices()) {
			// Matched case-insensitively. Every device in the list must have a non-null MAC
			// address.
			if (device.getMacAddress().equalsIgnoreCase(macAddress))
				return device;
		}
		return null;
	}

	/**
	 * Sends the event that enables or disables the action button.
	 *
	 * @param enabled {@code true} to enable the button, {@code false} to disable it.
	 */
	private void sendEnableActionButton(boolean enabled) {
		HashMap<String, Object> properties = new HashMap<String, Object>();
		properties.put("ENABLED", enabled);
		eventBroker.send("ENABLE_ACTION_BUTTON", properties);
	}

	/**
	 * Listener of one discovery. Its calls come from the discovery thread, so the application's
	 * data is changed in the JavaFX thread. Calls of a discovery that is no longer the current one
	 * are ignored.
	 */
	private class DiscoveryListener implements INetworkDiscoveryListener {

		private final NetworkDiscovery discovery;

		private DiscoveryListener(NetworkDiscovery discovery) {
			this.discovery = discovery;
		}

		private boolean isCurrent() {
			// Identity check against the volatile field. Once a start clears or replaces the
			// field, this listener is silenced.
			return discovery == networkDiscovery;
		}

		@Override
		public void scanStarted(int scanNumber) {
			if (!isCurrent())
				return;
			Platform.runLater(() -> {
				// While a pause winds down, the status keeps telling so.
				if (stopRequested)
					return;
				HashMap<String, Object> properties = new HashMap<String, Object>();
				properties.put("SCAN_COUNTER", Integer.valueOf(scanNumber));
				eventBroker.send("SCAN_COUNTER_UPDATED", properties);
			});
		}

		@Override
		public void nodeDiscovered(Node node) {
			if (!isCurrent())
				return;
			// The network is read in the discovery thread, so the device is tied to this
			// discovery's network even if a later start replaces it.
			Network network = discovery.getNetwork();
			Platform.runLater(() -> addNetworkDevice(node, network));
		}

		@Override
		public void nodeRemoved(Node node) {
			if (!isCurrent())
				return;
			Platform.runLater(() -> removeNetworkDevice(node));
		}

		@Override
		public void scanFinished(int scanNumber) {
			if (!isCurrent())
				return;
			// Every node is checked again after a scan: reachability may have changed, and devices
			// cleared from the table meanwhile come back.
			Network network = discovery.getNetwork();
			// Copied in the discovery thread, so the JavaFX loop does not go over a list the
			// discovery may still change.
			List<Node> nodes = new ArrayList<Node>(network.getNodeList());
			Platform.runLater(() -> {
				for (Node node : nodes)
					addNetworkDevice(node, network);
			});
		}

		@Override
		public void discoveryStopped() {
			if (!isCurrent())
				return;
			// Cleared directly in this thread, not through runLater, so the pause's wait loop ends
			// without depending on the JavaFX thread.
			isRunning = false;
			Platform.runLater(() -> discoveryEnded());
		}

		@Override
		public void discoveryError(String message) {
			// Errors are logged even for a discovery that is no longer current. They do not end
			// the action.
			AppLogger.logError(String.format("Network discovery error: %s", message), getClass());
		}
	}
}
