package com.pelviza.xbna.app.models;

import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbna.app.ProgramTestSupport;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.utils.NetworkUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.Test;

/**
 * Route building over the module stand-in during the scan of the example network: the route record
 * a ZigBee module sends back to the local aggregator names the hops the description's links give.
 */
class RouteDiscovererTest {

	@Test
	void routesFollowTheDescribedLinksFromTheTargetToTheLocalModule() throws Exception {
		ProgramTestSupport.start();
		// The local router opened and made the aggregator as the wizard's Finish does, then scanned.
		XBeeDevice local = XBee.getXBeeDevice("/dev/ttyXBEE0", new XBeeSerialPortParameters(115200, 8, 1, 0, 0));
		onFx(() -> XBNAAddon.updateLocalXBee(local));
		NetworkUtils.storeLocalARInitialValue(local);
		assertTrue(NetworkUtils.configureLocalAsAggregator(true));
		IEventBroker broker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
		onFx(() -> broker.send("START_DISCOVERY", null));
		// Devices appear before their routes, so this waits for all six devices and a route for
		// each of the three named ones.
		waitUntil("the routes", 60000, () -> XBNAAddon.getNetworkDevices().size() == 6
				&& Arrays.asList("COORD-A", "ROUTER-NORTH", "ROUTER-SOUTH").stream().allMatch(id -> XBNAAddon
						.getNetworkDevices().stream().anyMatch(d -> id.equals(d.getNodeId()) && NetworkUtils.routeExistsForDevice(d))));

		// Hops run from the target's side and end at the local GATEWAY.
		assertEquals(Arrays.asList("COORD-A", "GATEWAY"), route("ROUTER-SOUTH"));
		assertEquals(Arrays.asList("GATEWAY"), route("ROUTER-NORTH"));
		assertEquals(Arrays.asList("GATEWAY"), route("COORD-A"));
		// Same object, not an equal copy: the coordinator's route is the one kept as the
		// coordinator route.
		assertSame(onFx(() -> NetworkUtils.getRouteForDevice(device("COORD-A"))), XBNAAddon.getCoordinatorRoute());
		// No route is built to an end device.
		NetworkDevice sensor = onFx(() -> device("SENSOR-S1"));
		// An end device gets false and no stored route.
		assertFalse(new RouteDiscoverer().determineRouteToDevice(sensor));
		assertNull(onFx(() -> NetworkUtils.getRouteForDevice(sensor)));
		// The local module's own route has no hops; its connections are its neighbours on the others' routes.
		NetworkDevice gateway = onFx(() -> device("GATEWAY"));
		// The local module gets true even though its route has no hops.
		assertTrue(new RouteDiscoverer().determineRouteToDevice(gateway));
		assertEquals(new HashSet<>(Arrays.asList("COORD-A", "ROUTER-NORTH")), onFx(() -> NetworkUtils
				.getDeviceRouteConnections(gateway).stream().map(NetworkDevice::getNodeId).collect(Collectors.toSet())));
	}

	/** Pauses the scan as the Pause button does and waits until it has stopped. */
	static void pauseDiscovery() throws Exception {
		CountDownLatch paused = new CountDownLatch(1);
		IEventBroker broker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
		onFx(() -> {
			// Subscribed in the same JavaFX task before the stop is sent, so the finish event
			// cannot be missed.
			broker.subscribe("DISCOVERY_FINISHED", event -> paused.countDown());
			broker.send("STOP_DISCOVERY", null);
		});
		assertTrue(paused.await(60, TimeUnit.SECONDS), "the scan did not stop");
	}

	/** Returns the node identifiers of the hops of the route found to a device. */
	static List<String> route(String nodeId) throws Exception {
		return onFx(() -> NetworkUtils.getRouteForDevice(device(nodeId)).getDevicesInRoute().stream()
				.map(NetworkDevice::getNodeId).collect(Collectors.toList()));
	}

	static NetworkDevice device(String nodeId) {
		// get throws when no known device has the identifier. Call it on the JavaFX thread, as the
		// callers do.
		return XBNAAddon.getNetworkDevices().stream().filter(d -> nodeId.equals(d.getNodeId())).findFirst().get();
	}
}
