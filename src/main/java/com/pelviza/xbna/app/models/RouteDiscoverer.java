package com.pelviza.xbna.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.TransmitPacket;
import com.pelviza.xbee.packet.digimesh.RouteInformationPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeRouteRecordIndicatorPacket;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.ObservableList;

/**
 * Discovers routes from the gateway to specific devices in the network.
 */
public class RouteDiscoverer {

	/**
	 * Upper bound in milliseconds for each wait on a route response; after it passes, whatever
	 * hops were collected so far are used.
	 */
	private static final int ROUTE_TIMEOUT = 10000;

	// Local XBee reference.
	private XBeeDevice localDevice;
	// Current target device for which the route is being determined.
	private XBeeDevice temporaryTargetDevice;

	// Generic collections.
	private List<NetworkDevice> devices = new ArrayList<>();
	// Synchronized: the listeners add hops on the reader thread, where a waiter that timed out
	// may be reading them.
	private List<NetworkDevice> latestRouteReceived = Collections.synchronizedList(new ArrayList<>());
	ObservableList<NetworkRoute> routes;
	private boolean traceRouteFinished = false;
	private boolean targetInRoute = false;

	/**
	 * Monitor shared between the waiting discovery methods and the packet listeners, which call
	 * notify on it once a route is complete.
	 */
	private Object routeReceivedLock = new Object();

	// References to device objects.
	private NetworkDevice localNetworkDevice;
	private NetworkDevice temporaryNetworkTargetDevice;

	/**
	 * This listener manages the incoming {@code ZigBeeRouteRecordIndicatorPacket}s.
	 */
	private XBeePacketReceiveListener routeIndicatorPacketListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket receivedPacket) {
			if (receivedPacket instanceof ZigBeeRouteRecordIndicatorPacket) {
				ZigBeeRouteRecordIndicatorPacket routePacket = (ZigBeeRouteRecordIndicatorPacket) receivedPacket;
				// Packets from other sources are ignored, so a route record for a previous target
				// cannot leak into the current one.
				if (routePacket.get64bitSourceAddress().equals(temporaryTargetDevice.get64bitAddress())) {
					List<XBee16BitAddress> addresses = routePacket.getAddresses();
					// Add the found devices to the previous collection. The route trace response sends the
					// 16-bit addresses of the found devices, so make sure the device are not repeated.
					for (XBee16BitAddress address : addresses) {
						// Hops are matched against known devices by 16-bit network address; an
						// address with no known device is skipped, and the size check below then
						// rejects the route.
						for (NetworkDevice device : devices) {
							if (!latestRouteReceived.contains(device) && address.toString().equals(device.getNwkAddress())
									&& !address.equals(temporaryTargetDevice.get16bitAddress())) {
								latestRouteReceived.add(device);
								break;
							}
						}
					}
					// Check that the length of the received route is the same as the route built.
					// If not, drop the hops found so far, so no partial route is kept, and
					// finish the work early!
					if (addresses.size() != latestRouteReceived.size()) {
						latestRouteReceived.clear();
						return;
					}

					// Add the local device at the end of the route if the target
					// device is remote.
					if (!latestRouteReceived.contains(localNetworkDevice) && temporaryTargetDevice.isRemote()
							&& !temporaryTargetDevice.get64bitAddress().equals(localNetworkDevice.getNode().getXBeeDevice().get64bitAddress()))
						latestRouteReceived.add(localNetworkDevice);

					synchronized (routeReceivedLock) {
						routeReceivedLock.notify();
					}
				}
			}
		}
	};

	/**
	 * This listener manages the incoming {@code RouteInformationPacket}s.
	 */
	private XBeePacketReceiveListener routeInformationPacketListener = new XBeePacketReceiveListener() {
		@Override
		public void packetReceived(XBeePacket receivedPacket) {
			if (receivedPacket instanceof RouteInformationPacket) {
				// Set once a trace completes, so later trace packets for the same request do not
				// add hops after the waiter was woken.
				if (traceRouteFinished) return;
				RouteInformationPacket routePacket = (RouteInformationPacket) receivedPacket;
				if (routePacket.getDestAddress().equals(temporaryTargetDevice.get64bitAddress())) {
					boolean knownResponder = false;
					for (NetworkDevice device : devices) {
						knownResponder |= routePacket.getResponderAddress().toString().equals(device.getMacAddress());
						if (!latestRouteReceived.contains(device)
								&& routePacket.getResponderAddress().toString().equals(device.getMacAddress())
								&& !routePacket.getResponderAddress().equals(temporaryTargetDevice.get64bitAddress())) {
							latestRouteReceived.add(device);
							break;
						}
					}

					// Finish only once the target responded or the packet reached the target.
					if (routePacket.getResponderAddress().equals(temporaryTargetDevice.get64bitAddress()))
						targetInRoute = true;
					// A responder that is no known device leaves a gap in the route: the hops are
					// dropped and the wait ends. Otherwise keeps waiting until either the target
					// itself answered or this hop's receiver is the target; intermediate hops only
					// add to the route.
					if (!knownResponder)
						latestRouteReceived.clear();
					else if (!routePacket.getReceiverAddress().equals(temporaryTargetDevice.get64bitAddress()) && !targetInRoute)
						return;

					traceRouteFinished = true;
					synchronized (routeReceivedLock) {
						routeReceivedLock.notify();
					}
				}
			}
		}
	};

	/**
	 * Class constructor.
	 */
	public RouteDiscoverer() {
		localDevice = XBNAAddon.getLocalXBee();
		localNetworkDevice = XBNAAddon.getLocalNetworkDevice();
		devices = XBNAAddon.getNetworkDevices();
		routes = XBNAAddon.getNetworkRoutes();
	}

	/**
	 * Determines the route to the provided {@code NetworkDevice}.
	 *
	 * @param targetDevice {@code NetworkDevice} to which determine the route to.
	 *
	 * @return {@code True} if the route was determined successfully, {@code false} otherwise.
	 */
	public boolean determineRouteToDevice(NetworkDevice targetDevice) {
		temporaryNetworkTargetDevice = targetDevice;
		temporaryTargetDevice = temporaryNetworkTargetDevice.getNode().getXBeeDevice();
		// Hops are collected in this list by the listeners, so it must be emptied before each new
		// request.
		latestRouteReceived.clear();
		AppLogger.logDebug(String.format("Determining route for device: %s.",
				temporaryNetworkTargetDevice.getMacAddress()), this.getClass());

		NetworkRoute route = null;
		// Depending on the protocol used by the logged-in device, follow a different process to determine the network route.
		switch (localDevice.getXBeeProtocol()) {
		case ZIGBEE:
		case SMART_ENERGY:
		case ZNET:
			// No route is determined for end devices.
			if (temporaryNetworkTargetDevice.getRole().equals(DeviceRole.END_DEVICE))
				return false;
			route = getRouteForZBDevice();
			break;
		case DIGI_MESH:
		case DIGI_POINT:
		case SX:
			route = getRouteForGenericDevice();
			break;
		default:
			break;
		}

		if (route == null)
			return false;

		AppLogger.logDebug(route.toString(), this.getClass());

		// Remove and add run under the list's monitor so other threads holding it never see the
		// device with two routes or none.
		synchronized (routes) {
			// Remove the route if it already exists and refresh it with the latest found route.
			if (NetworkUtils.routeExistsForDevice(targetDevice))
				routes.remove(NetworkUtils.getRouteForDevice(targetDevice));
			routes.add(route);
		}

		return true;
	}


	/**
	 * Determines the route to the current target device based on the
	 * {@code ZigBeeRouteRecordIndicatorPacket} received.
	 * <p>
	 * This method includes the necessary logic to wait for the route packet
	 * to calculate the route to the target device.
	 *
	 * @return The determined route, {@code null} if nothing was received from the device.
	 *
	 * @see NetworkDevice
	 * @see ZigBeeRouteRecordIndicatorPacket
	 */
	private NetworkRoute getRouteForZBDevice() {

		if (!temporaryTargetDevice.get64bitAddress().equals(localDevice.get64bitAddress())) {
			// One-byte dummy payload; the reply that matters is the route record indicator, not
			// any data.
			TransmitPacket routePacket =
					new TransmitPacket(0, temporaryTargetDevice.get64bitAddress(),
							temporaryTargetDevice.get16bitAddress(), 0, 0, new byte[1]);

			// Send the routePacket packet to the target device.
			boolean alreadyConnected = localDevice.isConnected();
			try {
				if (!alreadyConnected)
					localDevice.connect();
				localDevice.addPacketReceiveListener(routeIndicatorPacketListener);

				// Wait to receive response to the route request or timeout to expire. The packet is
				// sent holding the lock, so a quick response cannot notify before the wait starts.
				synchronized (routeReceivedLock) {
					localDevice.sendXBeePacketAsync(routePacket);
					try {
						// Returns on notify from the listener or after the timeout; an interrupt
						// is swallowed and handled as a timeout.
						routeReceivedLock.wait(ROUTE_TIMEOUT);
					} catch (InterruptedException e) {}
				}
			} catch (InvalidModeException | XBeeException e) {
				AppLogger.logError(e.getMessage(), e, this.getClass());
			} finally {
				// The listener is removed and an opened connection closed even when sending fails,
				// leaving the device as it was found.
				localDevice.removePacketReceiveListener(routeIndicatorPacketListener);
				if (!alreadyConnected)
					localDevice.disconnect();
			}
		}

		// Return early if nothing was received.
		if (!temporaryTargetDevice.equals(localDevice)) {
			// A remote target with no collected hops means no usable reply arrived, so no route is
			// stored.
			if (latestRouteReceived.isEmpty())
				return null;
		}

		NetworkRoute route = new NetworkRoute(temporaryNetworkTargetDevice, new ArrayList<NetworkDevice>(latestRouteReceived));
		// The coordinator's route is also handed to the addon, besides being returned.
		if (temporaryTargetDevice.getDeviceType() == XBeeDeviceType.COORDINATOR)
			XBNAAddon.updateCoordinatorRoute(route);
		return route;
	}

	/**
	 * Determines route to the current target device based on the
	 * {@code RouteInformationPacket}s received.
	 * <p>
	 * Gateway device is DigiMesh, DigiPoint or SX. This method includes the
	 * necessary logic to wait for the route packets to calculate the route to the target device.
	 *
	 * @return The determined route, {@code null} if nothing was received from the device.
	 *
	 * @see NetworkDevice
	 * @see RouteInformationPacket
	 */
	private NetworkRoute getRouteForGenericDevice() {
		// Both flags are reset per request; otherwise a finished earlier trace would make the
		// listener drop every new packet.
		targetInRoute = false;
		traceRouteFinished = false;

		if (!temporaryTargetDevice.get64bitAddress().equals(localDevice.get64bitAddress())) {
			// Transmit options 8: trace route.
			TransmitPacket routePacket = new TransmitPacket(0,
					temporaryTargetDevice.get64bitAddress(),
					temporaryTargetDevice.get16bitAddress(),
					0, 8, new byte[1]);

			// Send the routePacket packet to the target device.
			boolean alreadyConnected = localDevice.isConnected();
			try {
				if (!alreadyConnected)
					localDevice.connect();
				localDevice.addPacketReceiveListener(routeInformationPacketListener);

				// Wait to receive response to the route request or timeout to expire; sent holding
				// the lock, as above.
				synchronized (routeReceivedLock) {
					localDevice.sendXBeePacketAsync(routePacket);
					try {
						routeReceivedLock.wait(ROUTE_TIMEOUT);
					} catch (InterruptedException e) {}
				}
			} catch (InvalidModeException | XBeeException e) {
				AppLogger.logError(e.getMessage(), e, this.getClass());
			} finally {
				localDevice.removePacketReceiveListener(routeInformationPacketListener);
				if (!alreadyConnected)
					localDevice.disconnect();
			}
		}

		// Return early if nothing was received.
		if (!temporaryTargetDevice.equals(localDevice)) {
			if (latestRouteReceived.isEmpty())
				return null;
		}

		// Reverse the order of the received route, in a copy, as a late trace packet may still
		// add to the list.
		List<NetworkDevice> route = new ArrayList<NetworkDevice>(latestRouteReceived);
		Collections.reverse(route);

		return new NetworkRoute(temporaryNetworkTargetDevice, route);
	}
}
