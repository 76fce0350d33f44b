package com.pelviza.xbna.app.wizard;

import static com.pelviza.xbna.app.ProgramTestSupport.awaitWindow;
import static com.pelviza.xbna.app.ProgramTestSupport.findLabeled;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.openDiscoveryWizard;
import static com.pelviza.xbna.app.ProgramTestSupport.press;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbna.app.ProgramTestSupport;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.serial.Baudrate;
import com.pelviza.xbna.host.HostWorkbench;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The discovery job as a new user runs it on the example network description: File > Discover
 * network, the wizard (a wrong baud rate first), then the scan filling the table, pause and resume.
 */
class DiscoveryTest {

	/** Role, node identifier, MAC, 16-bit address, firmware and hardware of the described network. */
	private static final Set<String> DESCRIBED = new HashSet<>(Arrays.asList(
			"Coordinator COORD-A 0013A20041A2B001 0000 4061 2E43",
			"Router GATEWAY 0013A20041A2B010 6A12 4061 2E43",
			"Router ROUTER-NORTH 0013A20041A2B021 8F03 4061 2E44",
			"Router ROUTER-SOUTH 0013A20041A2B022 3C9D 405F 2E44",
			"End Device SENSOR-N1 0013A20041A2B031 B214 4061 2E44",
			"End Device SENSOR-S1 0013A20041A2B032 D7E1 4061 2E44"));

	@Test
	void wizardOpensTheLocalModuleAndTheScanFindsTheDescribedNetwork() throws Exception {
		HostWorkbench workbench = ProgramTestSupport.start();
		// Port, module search and the wizard pages all answer asynchronously, so each step below
		// waits rather than reads.
		Stage wizard = openDiscoveryWizard(workbench);

		// The first page lists the stand-in port and the automatic search finds the local module.
		ComboBox<?> port = (ComboBox<?>) lookup(wizard, "#portCombo");
		ListView<?> found = (ListView<?>) lookup(wizard, "#deviceList");
		// The combo's value starts with the port name; anything after it is not checked.
		waitUntil("the port", 10000, () -> String.valueOf(port.getValue()).startsWith("/dev/ttyXBEE0"));
		// The automatic search must find GATEWAY as the local module.
		waitUntil("the local module", 20000, () -> found.getItems().stream()
				.anyMatch(d -> "GATEWAY".equals(((XBeeDevice) d).getNodeIdentifier())));

		// Manual settings: the wrong baud rate finds nothing, the described one goes on.
		@SuppressWarnings("unchecked")
		ComboBox<Baudrate> baudRate = (ComboBox<Baudrate>) lookup(wizard, "#baudrateCombo");
		RadioButton manual = (RadioButton) lookup(wizard, "#serialPortRadioButton");
		onFx(() -> manual.setSelected(true));
		// 9600 differs from the 115200 the module answers on, so the search must fail.
		onFx(() -> baudRate.setValue(Baudrate.BD_9600));
		press(wizard, "Next >");
		Stage notFound = awaitWindow(workbench, "Module not found");
		assertTrue(onFx(() -> findLabeled(notFound.getScene().getRoot(), Label.class,
				"No XBee module answers on the selected port.") != null));
		press(notFound, "OK");
		// After the error, the wizard stays on its first page.
		assertEquals("Local module", title(wizard));
		onFx(() -> baudRate.setValue(Baudrate.BD_115200));
		press(wizard, "Next >");
		awaitTitle(wizard, "Network source");

		// The module's own network, kept, no network file.
		press(wizard, "Use the network of the XBee module");
		awaitTitle(wizard, "Network settings");
		press(wizard, "Next >");
		awaitTitle(wizard, "Network file");
		press(wizard, "Finish");

		// The table fills with every described module; the status bar counts them and times the scan.
		Parent main = workbench.getMainStage().getScene().getRoot();
		TableView<?> table = (TableView<?>) main.lookup("#devicesTableView");
		// The set of rows must equal DESCRIBED exactly, with no row missing and no extra row;
		// row() builds the same strings in the same field order.
		waitUntil("the described modules in the table", 60000, () -> DESCRIBED.equals(table.getItems().stream()
				.map(d -> row((NetworkDevice) d)).collect(Collectors.toSet())));
		Label status = (Label) main.lookup("#statusLabel");
		waitUntil("the counters", 10000, () -> ((Label) main.lookup("#networkDescriptionLabel")).getText()
				.equals("Zigbee network: 6 devices (1 coordinator 3 routers 2 end devices)"));
		// The scan time is shown as two digits each for hours, minutes and seconds.
		assertTrue(onFx(() -> status.getText().startsWith("Scanning the network (scan ")
				&& ((Label) main.lookup("#timeLabel")).getText().matches("\\d\\d:\\d\\d:\\d\\d")));

		// Pause tells that it is pausing until the scan stopped; Resume scans again.
		ButtonBase action = onFx(() -> findLabeled(main, ButtonBase.class, "Pause"));
		// Firing and reading in one FX call catches the status before the scan has actually
		// stopped.
		assertEquals("Pausing the scan...", onFx(() -> {
			action.fire();
			return status.getText();
		}));
		// The label switches to Resume only once the scan has stopped.
		waitUntil("the pause", 20000, () -> "Resume".equals(action.getText()) && "Scan paused".equals(status.getText()));
		onFx(action::fire);
		waitUntil("the resumed scan", 20000, () -> "Pause".equals(action.getText())
				&& status.getText().startsWith("Scanning the network (scan ") && XBNAAddon.isDiscoveryInProgress());
	}

	/**
	 * Fields joined by single spaces: role name, node identifier, MAC, 16-bit address, firmware,
	 * hardware.
	 */
	private static String row(NetworkDevice device) {
		return String.join(" ", device.getRole().getName(), device.getNodeId(), device.getMacAddress(),
				device.getNwkAddress(), device.getFwVersion(), device.getHwVersion());
	}

	/**
	 * Shared by the other wizard tests; the lookup runs on the FX thread.
	 */
	static Object lookup(Stage stage, String selector) throws Exception {
		return onFx(() -> stage.getScene().getRoot().lookup(selector));
	}

	static String title(Stage wizard) throws Exception {
		return onFx(() -> ((Label) wizard.getScene().getRoot().lookup("#titleLabel")).getText());
	}

	/**
	 * Page changes can come after the button press returns, so the title is polled.
	 */
	static void awaitTitle(Stage wizard, String text) throws Exception {
		waitUntil("the page " + text, 20000, () -> text.equals(((Label) wizard.getScene().getRoot().lookup("#titleLabel")).getText()));
	}
}
