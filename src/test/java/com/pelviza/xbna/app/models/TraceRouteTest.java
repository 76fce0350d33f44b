package com.pelviza.xbna.app.models;

import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static com.pelviza.xbna.app.models.RouteDiscovererTest.device;
import static com.pelviza.xbna.app.models.RouteDiscovererTest.pauseDiscovery;
import static com.pelviza.xbna.app.models.RouteDiscovererTest.route;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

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
 * Route building on DigiMesh: the scan traces the route to each module, and the hops the modules
 * report become the route from the target's side to the local module.
 */
class TraceRouteTest {

	@Test
	void theTraceRouteGivesTheHopsOfTheDescribedLinks() throws Exception {
		System.setProperty("xbee.network.file",
				new File(TraceRouteTest.class.getResource("digimesh-network.json").toURI()).getPath());
		ProgramTestSupport.start();
		XBeeDevice local = XBee.getXBeeDevice("/dev/ttyXBEE0", new XBeeSerialPortParameters(115200, 8, 1, 0, 0));
		// Unlike the ZigBee tests, no aggregator is set up; the scan starts in the same JavaFX
		// task as the local module change.
		onFx(() -> {
			XBNAAddon.updateLocalXBee(local);
			XBNAAddon.getEclipseContext().get(IEventBroker.class).send("START_DISCOVERY", null);
		});
		waitUntil("the routes", 60000, () -> XBNAAddon.getNetworkDevices().size() == 4
				&& XBNAAddon.getNetworkDevices().stream().filter(d -> !d.isLocalDevice()).allMatch(NetworkUtils::routeExistsForDevice));

		// Each route ends at BASE and lists the hops from the target's side.
		assertEquals(Arrays.asList("BASE"), route("RELAY-1"));
		assertEquals(Arrays.asList("RELAY-1", "BASE"), route("RELAY-2"));
		assertEquals(Arrays.asList("RELAY-2", "RELAY-1", "BASE"), route("FAR"));

		// A relay the program doesn't know (gone from the list) leaves a gap in the trace: the route stays as it was.
		pauseDiscovery();
		onFx(() -> XBNAAddon.getNetworkDevices().remove(device("RELAY-1")));
		assertFalse(new RouteDiscoverer().determineRouteToDevice(onFx(() -> device("FAR"))));
		// The failed trace keeps the old route, the removed RELAY-1 included.
		assertEquals(Arrays.asList("RELAY-2", "RELAY-1", "BASE"), route("FAR"));
	}
}
