/*
 * Drives the running program through a scan with a search already typed, then checks which node
 * identifiers the device table keeps for a series of search texts, and that the status bar's
 * counters still count all six devices. The scan starts once the local module is handed to
 * XBNAAddon and START_DISCOVERY is sent on the event broker. The test then pauses it, answers the
 * Clear question first with No and then with Yes, and resumes. The field main is set first and
 * read by shown, so the helpers work only after the program has started.
 */
package com.pelviza.xbna.app.view;

import static com.pelviza.xbna.app.ProgramTestSupport.awaitWindow;
import static com.pelviza.xbna.app.ProgramTestSupport.findLabeled;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.press;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbna.app.ProgramTestSupport;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.host.HostWorkbench;

import java.util.Arrays;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.Test;

/**
 * The device table's search (prefixes, wildcards), its counters while a search is active and its
 * Clear button with the status bar, over the scan of the example network.
 */
class SearchFilterTest {

	/**
	 * Status-bar text with all six devices counted; it is expected while a search hides rows and
	 * again after the scan resumed.
	 */
	private static final String COUNTERS = "Zigbee network: 6 devices (1 coordinator 3 routers 2 end devices)";

	private Parent main;

	@Test
	void searchFiltersTheTableAndTheCountersCountEveryDevice() throws Exception {
		HostWorkbench workbench = ProgramTestSupport.start();
		main = workbench.getMainStage().getScene().getRoot();
		TextField search = (TextField) onFx(() -> main.lookup("#searchTextField"));

		// A search is active while the scan adds the devices: the status bar still counts them all.
		onFx(() -> search.setText("ROLE:router"));
		// Opened at 115200 baud, the rate at which the wizard in DiscoveryTest goes on to the next
		// page.
		XBeeDevice local = XBee.getXBeeDevice("/dev/ttyXBEE0", new XBeeSerialPortParameters(115200, 8, 1, 0, 0));
		IEventBroker broker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
		// Both steps run in one JavaFX task, so the local module is set before the discovery
		// request is sent.
		onFx(() -> {
			XBNAAddon.updateLocalXBee(local);
			broker.send("START_DISCOVERY", null);
		});
		waitUntil("the counters", 60000,
				() -> COUNTERS.equals(((Label) main.lookup("#networkDescriptionLabel")).getText()));
		// Firmware and hardware versions are known once each device has been read.
		waitUntil("the devices to be read", 60000,
				() -> XBNAAddon.getNetworkDevices().stream().allMatch(NetworkDevice::isPrepared));
		// Rows added while the search is active show at once.
		assertEquals(new TreeSet<>(Arrays.asList("GATEWAY", "ROUTER-NORTH", "ROUTER-SOUTH")), onFx(this::shown));

		// Keys match in either case and * stands for any text: id:sensor-* matches SENSOR-N1 and
		// SENSOR-S1.
		assertShown(search, "id:sensor-*", "SENSOR-N1", "SENSOR-S1");
		assertShown(search, "ROLE:router", "GATEWAY", "ROUTER-NORTH", "ROUTER-SOUTH");
		// ? stands for one character: *B02? matches the MAC addresses ending in B021 and B022 of
		// the two ROUTER rows.
		assertShown(search, "MAC:*B02?", "ROUTER-NORTH", "ROUTER-SOUTH");
		// A text with no key also matches the MAC address, ignoring case: *b001 matches the
		// address of COORD-A, which ends in B001.
		assertShown(search, "*b001", "COORD-A");
		assertShown(search, "NET:0000", "COORD-A");
		assertShown(search, "FW:405F", "ROUTER-SOUTH");
		assertShown(search, "HW:2E43", "GATEWAY", "COORD-A");
		// A value is matched as a prefix: idl matches the status of every device.
		assertShown(search, "STATUS:idl", "GATEWAY", "ROUTER-NORTH", "ROUTER-SOUTH", "COORD-A", "SENSOR-N1", "SENSOR-S1");
		// ROLE: with no value, the key NAME and ID:GATE (part of a name, with no wildcard) each
		// leave the table empty.
		assertShown(search, "ROLE:");
		assertShown(search, "NAME:GATEWAY");
		assertShown(search, "ID:GATE");
		assertShown(search, "", "GATEWAY", "ROUTER-NORTH", "ROUTER-SOUTH", "COORD-A", "SENSOR-N1", "SENSOR-S1");
		// Filtering changed only the rows, not the counters.
		assertEquals(COUNTERS, onFx(() -> ((Label) main.lookup("#networkDescriptionLabel")).getText()));

		// With the scan paused, Clear asks first: No keeps the devices and the counters, Yes clears
		// both; the resumed scan counts the devices again.
		ButtonBase action = onFx(() -> findLabeled(main, ButtonBase.class, "Pause"));
		// The same button resumes the scan when it is fired again after the clear.
		onFx(action::fire);
		waitUntil("the pause", 60000, () -> "Scan paused".equals(((Label) main.lookup("#statusLabel")).getText()));
		// Counts NETWORK_CLEARED events, so the test can tell that No cleared nothing and Yes
		// cleared once.
		AtomicInteger clears = new AtomicInteger();
		broker.subscribe("NETWORK_CLEARED", event -> clears.incrementAndGet());
		ButtonBase clear = (ButtonBase) onFx(() -> main.lookup("#clearDiscoveredButton"));
		// Fired with runLater instead of onFx, so the test thread goes on without waiting for the
		// action to finish and can find and answer the question window.
		Platform.runLater(clear::fire);
		press(awaitWindow(workbench, "Clear devices"), "No");
		Platform.runLater(clear::fire);
		Stage question = awaitWindow(workbench, "Clear devices");
		// The second question is still open, so only No has been answered: no NETWORK_CLEARED was
		// sent and the counters are kept.
		assertEquals(0, clears.get());
		assertEquals(COUNTERS, onFx(() -> ((Label) main.lookup("#networkDescriptionLabel")).getText()));
		press(question, "Yes");
		// Both the single clear event and the emptied counters are needed before the scan is
		// resumed.
		waitUntil("the devices to be cleared", 10000, () -> clears.get() == 1
				&& "No devices".equals(((Label) main.lookup("#networkDescriptionLabel")).getText()));
		onFx(action::fire);
		waitUntil("the counters of the new scan", 60000,
				() -> COUNTERS.equals(((Label) main.lookup("#networkDescriptionLabel")).getText()));
	}

	/**
	 * Sets the search text and reads the rows in one JavaFX task, so the filter must take effect
	 * during setText; the message names the search text of a failing check.
	 */
	private void assertShown(TextField search, String text, String... nodeIds) throws Exception {
		assertEquals(new TreeSet<>(Arrays.asList(nodeIds)), onFx(() -> {
			search.setText(text);
			return shown();
		}), "search " + text);
	}

	/**
	 * Node identifiers of the rows now in the table, sorted and without duplicates, so they
	 * compare as sets in any order.
	 */
	private TreeSet<String> shown() {
		return ((TableView<?>) main.lookup("#devicesTableView")).getItems().stream()
				.map(d -> ((NetworkDevice) d).getNodeId()).collect(Collectors.toCollection(TreeSet::new));
	}
}
