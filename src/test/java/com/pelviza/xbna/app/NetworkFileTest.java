/*
 * Drives the running program to check three things: that the export dialog refuses a blank name,
 * that an export followed by a load brings back the devices, the local module, the locations, the
 * static map layers and the connections, and that files which can't be read as a network show an
 * error dialog. All tests share one workbench, started once in startProgram, and the program state
 * reached through XBNAAddon. Each test therefore first calls showDevices to put the same three
 * devices in place. The load helper blocks until a NETWORK_LOADED event arrives, and only then do
 * the assertions read the restored state.
 */
package com.pelviza.xbna.app;

import static com.pelviza.xbna.app.ProgramTestSupport.awaitWindow;
import static com.pelviza.xbna.app.ProgramTestSupport.button;
import static com.pelviza.xbna.app.ProgramTestSupport.find;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.press;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbee.Route.RouteStatus;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ExportNetwork;
import com.pelviza.xbna.app.models.Location;
import com.pelviza.xbna.app.models.MapLayer;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.StaticMap;
import com.pelviza.xbna.app.utils.NetworkExporter;
import com.pelviza.xbna.app.utils.NetworkLoader;
import com.pelviza.xbna.host.HostWorkbench;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.firmware.utils.ZipUtils;
import com.pelviza.xctung.network.core.model.Connection;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.collections.FXCollections;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File > Export network and the network file (.xnet) written by {@code NetworkExporter} and read
 * back by {@code NetworkLoader}.
 */
class NetworkFileTest {

	/**
	 * Set in startProgram before any test runs and shared by all of them; its main stage owns the
	 * dialogs and the device table that the tests look up.
	 */
	private static HostWorkbench workbench;

	/**
	 * Static, so JUnit gives the whole class one temporary folder; it holds the plan image and the
	 * .xnet files that the tests write.
	 */
	@TempDir
	static Path folder;

	@BeforeAll
	static void startProgram() throws Exception {
		workbench = ProgramTestSupport.start();
	}

	@Test
	void exportDialogRefusesAnEmptyNameAndCancelClosesIt() throws Exception {
		// Resets the program to the three known devices before the menu is fired, whatever an
		// earlier test left behind.
		showDevices();
		ProgramTestSupport.fireMenuItem(workbench, "Export network...");
		Stage dialog = awaitWindow(workbench, "Export network");
		TextField name = onFx(() -> find(dialog.getScene().getRoot(), TextField.class));

		// Two spaces rather than an empty string, so the check must treat whitespace-only names as
		// blank; both the Export button and the hint label react to the text.
		onFx(() -> name.setText("  "));
		assertTrue(button(dialog, "Export").isDisabled(), "a blank name can't be exported");
		assertTrue(onFx(() -> ProgramTestSupport.findLabeled(dialog.getScene().getRoot(), Label.class,
				"Enter a name for the network.") != null), "the dialog tells why");
		onFx(() -> name.setText("Plant A"));
		assertFalse(button(dialog, "Export").isDisabled());

		press(dialog, "Cancel");
		// Polls until the stage is hidden, because Cancel closes it on the FX thread.
		waitUntil("the export dialog closes", 10000, () -> !dialog.isShowing());
	}

	@Test
	void exportedNetworkLoadsBackWithDevicesLocationsConnectionsAndMaps() throws Exception {
		List<NetworkDevice> devices = showDevices();
		// Registered as the program's local module so the export records it; its address string is
		// compared with the restored module after the load.
		XBeeDevice local = XBee.getXBeeDevice("/dev/ttyXBEE0", new XBeeSerialPortParameters(115200, 8, 1, 0, 0));
		XBNAAddon.updateLocalXBee(local);
		devices.get(0).setLocalDevice(true);
		// A blank 40x30 PNG is used as the layer image; it is deleted before the load, so the
		// loaded layer can only get its image from the archive.
		File image = folder.resolve("plan.png").toFile();
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
		MapLayer layer = new MapLayer("Ground floor", image);
		StaticMap map = new StaticMap("Main Floor", new ArrayList<>(List.of(layer)), null, 7);
		onFx(() -> XBNAAddon.getStaticMaps().setAll(map));
		// Device 0 gets a position on a static map layer, device 1 a position without a map, and
		// device 2 none, so all three kinds of location go through the file.
		devices.get(0).setLocation(new Location(174, 164, map, layer));
		devices.get(1).setLocation(new Location(46.8, -26.9));
		// Two links with different qualities, one with an inactive return direction; they are
		// compared through links(), which ignores the order and direction in which the loader
		// rebuilds them.
		XBNAAddon.updateConnections(new ArrayList<>(List.of(
				new Connection(devices.get(0).getMacAddress(), devices.get(1).getMacAddress(), 208, 215, RouteStatus.ACTIVE, RouteStatus.ACTIVE),
				new Connection(devices.get(1).getMacAddress(), devices.get(2).getMacAddress(), 140, 131, RouteStatus.ACTIVE, RouteStatus.INACTIVE))));
		// Captured before the export, for comparison with what the load restores.
		List<String> links = links();

		// What ExportNetworkHandler builds from the dialog, then the file the export service writes.
		ExportNetwork export = new ExportNetwork("Plant A", "Gateway, coordinator & <sensor>");
		export.setNetworkDevices(XBNAAddon.getNetworkDevices());
		export.setProtocol(XBNAAddon.getProtocol());
		File file = folder.resolve("Plant_A.xnet").toFile();
		// The test treats a null result from the writer as success.
		assertNull(NetworkExporter.writeXNETNetwork(export, file));
		// The layer image is stored under a folder named after the map, with both names lowercased
		// and spaces turned into underscores: Main Floor becomes main_floor and Ground floor
		// becomes ground_floor.png.
		assertTrue(ZipUtils.listZipFiles(file).containsAll(List.of("network.xml", "main_floor/ground_floor.png")));

		// A fresh state: no devices, locations, connections, maps, local module or source image.
		for (NetworkDevice device : devices)
			device.setLocation(null);
		XBNAAddon.clearNetworkDevices();
		XBNAAddon.updateConnections(null);
		XBNAAddon.updateLocalXBee(null);
		Files.delete(image.toPath());

		// Loads with discoverLocal set to true; the assertions below expect the local module to be
		// restored from the file.
		load(file, true);

		List<NetworkDevice> loaded = XBNAAddon.getNetworkDevices();
		// describe compares the devices field by field as text, in list order, not by object
		// identity.
		assertEquals(describe(devices), describe(loaded));
		// The main window's table must show the three loaded devices, not only the model list.
		assertEquals(3, onFx(() -> find(workbench.getMainStage().getScene().getRoot(), TableView.class).getItems().size()));
		assertTrue(loaded.get(0).isLocalDevice());
		assertEquals(local.getAddressString(), XBNAAddon.getLocalXBee().getAddressString());
		assertEquals(links, links());

		StaticMap loadedMap = XBNAAddon.getStaticMaps().get(0);
		assertEquals(List.of("Main Floor"), XBNAAddon.getStaticMaps().stream().map(StaticMap::getName).collect(Collectors.toList()));
		Location staticLocation = loaded.get(0).getLocation();
		// The first two Location arguments, 174 and 164, must come back as getPosY and getPosX in
		// that order.
		assertEquals(List.of(174.0, 164.0), List.of(staticLocation.getPosY(), staticLocation.getPosX()));
		// Identity checks: the location must refer to the very map and layer objects now in the
		// program's map list.
		assertTrue(staticLocation.getStaticMap() == loadedMap && staticLocation.getMapLayer() == loadedMap.getLayers().get(0));
		assertEquals("Ground floor", staticLocation.getMapLayer().getName());
		assertEquals(List.of(46.8, -26.9), List.of(loaded.get(1).getLocation().getPosY(), loaded.get(1).getLocation().getPosX()));
		assertFalse(loaded.get(1).getLocation().isStaticLocation());
		// The device exported without a location must load without one.
		assertNull(loaded.get(2).getLocation());

		// The map's image comes from the file and outlives the temp folder deleted at close (F13).
		FileUtils.delete(XBNAAddon.NETWORK_TEMP_DIR);
		assertTrue(staticLocation.getMapLayer().getImage().isFile());
	}

	@Test
	void loadingAFileThatIsNotAnXnetOrABrokenZipShowsTheErrorAndKeepsTheDevices() throws Exception {
		List<NetworkDevice> devices = new ArrayList<>(showDevices());
		File text = folder.resolve("network.txt").toFile();
		Files.writeString(text.toPath(), "<network/>");
		File broken = folder.resolve("broken.xnet").toFile();
		// Named .xnet, but only a few bytes long, so its entries can't be listed; it leads to the
		// second error message.
		Files.write(broken.toPath(), new byte[] { 'P', 'K', 3, 4, 1, 2, 3 });
		CountDownLatch loaded = new CountDownLatch(1);
		// Counts any NETWORK_LOADED event during the test; the last assertion checks that none
		// arrived.
		XBNAAddon.getEclipseContext().get(IEventBroker.class).subscribe("NETWORK_LOADED", event -> loaded.countDown());

		for (File file : List.of(text, broken)) {
			// Calls the loader directly instead of the load helper, which would wait for a
			// NETWORK_LOADED event that these files must not produce.
			onFx(() -> new NetworkLoader(workbench.getMainStage()).loadNetwork(file, true));
			Stage error = awaitWindow(workbench, "Load network");
			String message = onFx(() -> find(error.getScene().getRoot(), DialogPane.class).getContentText());
			// The .txt file must give the invalid-file message, and the broken .xnet the listing
			// error.
			assertEquals(file == text ? "Invalid network file." : "Error listing the network files.", message);
			press(error, "OK");
			waitUntil("the error dialog closes", 10000, () -> !error.isShowing());
		}

		// A failed load must leave the three devices in place, equal and in the same order.
		assertEquals(devices, new ArrayList<>(XBNAAddon.getNetworkDevices()));
		// Waits one second for a late event; the expected outcome is the timeout.
		assertFalse(loaded.await(1, TimeUnit.SECONDS), "no network was loaded");
	}

	/**
	 * Shows three devices in the table, as a discovery does, and returns them.
	 */
	private static List<NetworkDevice> showDevices() {
		// Replaces whatever devices a previous test left: a router, the coordinator and an end
		// device, the last with a different hardware version.
		XBNAAddon.updateNetworkDevices(FXCollections.observableArrayList(
				new NetworkDevice("0013A20041A2B010", "6A12", "GATEWAY", XBeeDeviceType.ROUTER, "4061", "2E43"),
				new NetworkDevice("0013A20041A2B001", "0000", "COORD-A", XBeeDeviceType.COORDINATOR, "4061", "2E43"),
				new NetworkDevice("0013A20041A2B032", "D7E1", "SENSOR-S1", XBeeDeviceType.END_DEVICE, "4061", "2E44")));
		// Returned as a copy, so clearing the program's list later does not empty the caller's
		// reference to the original devices.
		return new ArrayList<>(XBNAAddon.getNetworkDevices());
	}

	/**
	 * Loads the file as the discovery wizard's last page does and waits until it is loaded.
	 */
	private static void load(File file, boolean discoverLocal) throws Exception {
		// The latch and the subscription are set up before loadNetwork runs, so an event sent
		// quickly can't be missed.
		CountDownLatch loaded = new CountDownLatch(1);
		IEventBroker broker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
		org.osgi.service.event.EventHandler handler = event -> loaded.countDown();
		broker.subscribe("NETWORK_LOADED", handler);
		onFx(() -> new NetworkLoader(workbench.getMainStage()).loadNetwork(file, discoverLocal));
		// Allows up to 30 seconds for the load to finish.
		assertTrue(loaded.await(30, TimeUnit.SECONDS), "the network was not loaded");
		// Unsubscribed so that loads in later tests don't count down this latch.
		broker.unsubscribe(handler);
	}

	/**
	 * One line per device: MAC address, network address, node id, type name, firmware version and
	 * hardware version.
	 */
	private static List<String> describe(List<NetworkDevice> devices) {
		return devices.stream().map(d -> String.join(" ", d.getMacAddress(), d.getNwkAddress(), d.getNodeId(),
				d.getDeviceType().getName(), d.getFwVersion(), d.getHwVersion())).collect(Collectors.toList());
	}

	/**
	 * Returns the links of the program, each as "address>address quality/quality status/status"
	 * with the lower address first.
	 */
	private static List<String> links() {
		// A sorted set makes the result independent of the order of the connection list and merges
		// identical links.
		TreeSet<String> links = new TreeSet<>();
		for (Connection c : XBNAAddon.getConnections()) {
			// String order of the two addresses decides whether the link is already written with
			// the lower address first.
			boolean forward = c.getSourceAddress().compareTo(c.getDestinationAddress()) < 0;
			List<String> values = Arrays.asList(c.getSourceAddress(), c.getDestinationAddress(), c.getLQISourceDestination(),
					c.getLQIDestinationSource(), c.getStatusSourceDestination().name(), c.getStatusDestinationSource().name());
			if (!forward)
				values = Arrays.asList(values.get(1), values.get(0), values.get(3), values.get(2), values.get(5), values.get(4));
			links.add(String.format("%s>%s %s/%s %s/%s", values.toArray()));
		}
		return new ArrayList<>(links);
	}
}
