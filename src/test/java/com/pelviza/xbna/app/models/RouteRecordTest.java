/*
 * Scans a ZigBee chain network from the test resources, with the local module as aggregator, until
 * each non-local device of the four has a route, and checks that FAR's route runs RELAY, COORD,
 * GATEWAY. With the scan paused and RELAY removed from the known devices, a new route attempt to
 * FAR must fail and leave the kept route as it was.
 */
package com.pelviza.xbna.app.models;

import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static com.pelviza.xbna.app.models.RouteDiscovererTest.device;
import static com.pelviza.xbna.app.models.RouteDiscovererTest.pauseDiscovery;
import static com.pelviza.xbna.app.models.RouteDiscovererTest.route;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbna.app.ProgramTestSupport;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.utils.NetworkUtils;

import java.io.File;
import java.util.Arrays;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.Test;

/**
 * Route records two hops long on ZigBee: every hop must be a known device, or no route is kept.
 */
class RouteRecordTest {

	@Test
	void aRouteRecordWithAnUnknownHopKeepsNoPartOfIt() throws Exception {
		// Set before the start, so the program runs on this description instead of the example
		// network.
		System.setProperty("xbee.network.file",
				new File(RouteRecordTest.class.getResource("zigbee-chain-network.json").toURI()).getPath());
		ProgramTestSupport.start();
		XBeeDevice local = XBee.getXBeeDevice("/dev/ttyXBEE0", new XBeeSerialPortParameters(115200, 8, 1, 0, 0));
		onFx(() -> XBNAAddon.updateLocalXBee(local));
		NetworkUtils.storeLocalARInitialValue(local);
		assertTrue(NetworkUtils.configureLocalAsAggregator(true));
		onFx(() -> XBNAAddon.getEclipseContext().get(IEventBroker.class).send("START_DISCOVERY", null));
		waitUntil("the routes", 60000, () -> XBNAAddon.getNetworkDevices().size() == 4
				&& XBNAAddon.getNetworkDevices().stream().filter(d -> !d.isLocalDevice()).allMatch(NetworkUtils::routeExistsForDevice));
		assertEquals(Arrays.asList("RELAY", "COORD", "GATEWAY"), route("FAR"));

		// RELAY gone from the known devices: FAR's record names a hop that matches none.
		pauseDiscovery();
		// Removed on the JavaFX thread, where the device list is used.
		onFx(() -> XBNAAddon.getNetworkDevices().remove(device("RELAY")));
		assertFalse(new RouteDiscoverer().determineRouteToDevice(onFx(() -> device("FAR"))));
		assertEquals(Arrays.asList("RELAY", "COORD", "GATEWAY"), route("FAR"));
	}
}
