package com.pelviza.xbna.app;

import static com.pelviza.xbna.app.ProgramTestSupport.awaitStage;
import static com.pelviza.xbna.app.ProgramTestSupport.awaitWindow;
import static com.pelviza.xbna.app.ProgramTestSupport.find;
import static com.pelviza.xbna.app.ProgramTestSupport.findLabeled;
import static com.pelviza.xbna.app.ProgramTestSupport.fireMenuItem;
import static com.pelviza.xbna.app.ProgramTestSupport.has;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.openDiscoveryWizard;
import static com.pelviza.xbna.app.ProgramTestSupport.press;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.ProgrammingStatus;
import com.pelviza.xbna.host.HostWorkbench;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/**
 * The configuration job as a new user runs it after discovering the example network: File >
 * Configure devices, two profiles added through the wizard, Start, pause and resume, a close
 * request during the programming, the summary and the rescan.
 */
class ConfigureTest {

	/**
	 * Relative to the working directory; the trailing slash lets file names be appended directly.
	 */
	static final String PROFILES = "stubs/profiles/";

	@Test
	void programsTheRoutersWhileTheCoordinatorWhoseHardwareDoesNotFitFails() throws Exception {
		HostWorkbench workbench = ProgramTestSupport.start();
		discover(workbench);
		Stage dialog = openConfigure(workbench);

		// The wizard's own check refuses files that are not profiles, each with its own message.
		Stage wizard = openWizard(dialog);
		// The message is read in the same FX call that sets the path, so the page must update its
		// label as soon as the text changes.
		assertEquals("'pom.xml' is not a valid profile (.xpro) file: it is not a zip archive.", choose(wizard, "pom.xml"));
		assertEquals("'" + PROFILES + "routers_4062' is a folder, not a profile (.xpro) file.", choose(wizard, PROFILES + "routers_4062"));
		// After the two refused paths, the wizard must not let the user go on.
		assertTrue(onFx(() -> findLabeled(wizard.getScene().getRoot(), ButtonBase.class, "Next >").isDisabled()));
		choose(wizard, PROFILES + "routers_4062.xpro");
		press(wizard, "Next >");
		// The group "routers" selects exactly the routers.
		selectGroup(wizard, "Routers");
		// Sorted so that the order of the device list does not matter. Read on the FX thread,
		// where the selection is changed.
		assertEquals(Arrays.asList("GATEWAY", "ROUTER-NORTH", "ROUTER-SOUTH"), onFx(() -> XBNAAddon.getNetworkDevices()
				.stream().filter(NetworkDevice::isSelected).map(NetworkDevice::getNodeId).sorted().collect(Collectors.toList())));
		// The wizard is not awaited here; the check on the profile list below only runs after the
		// second wizard has closed.
		press(wizard, "Finish");
		addProfile(dialog, PROFILES + "xbp24b_4062.xpro", "Coordinator");
		assertTrue(onFx(() -> findLabeled(dialog.getScene().getRoot(), Labeled.class, "Routers") != null));

		// The listeners must be in place before Start, or the first device to start is missed.
		List<String> order = recordOrder();
		press(dialog, "Start");
		Parent main = workbench.getMainStage().getScene().getRoot();
		// Waits until one device is running, so that Pause has a device to wait for.
		waitUntil("the first task", 30000, () -> order.size() == 1);

		// The programming columns show status, progress and time, none squeezed to a sliver.
		TableView<?> table = (TableView<?>) main.lookup("#devicesTableView");
		// Each column must be visible and at least 60 px wide.
		for (String column : new String[] { "Elapsed", "Status", "Progress", "Details" })
			assertTrue(onFx(() -> table.getColumns().stream().filter(c -> column.equals(c.getText()))
					.allMatch(c -> c.isVisible() && c.getWidth() >= 60)), column);

		// Pause waits for the device being programmed and starts no other; Resume goes on.
		ButtonBase action = onFx(() -> findLabeled(main, ButtonBase.class, "Pause"));
		// The same button turns into Resume, so it is fired again below to resume.
		onFx(action::fire);
		waitUntil("the pause", 60000, () -> "Resume".equals(action.getText())
				&& "Configuration paused".equals(((Label) main.lookup("#statusLabel")).getText()));
		// Devices started so far. The two seconds below must add none while the job is paused.
		int started = order.size();
		Thread.sleep(2000);
		assertEquals(started, order.size());
		onFx(action::fire);
		// Resuming starts exactly one more device.
		waitUntil("the next task", 30000, () -> order.size() == started + 1);

		// Closing the window during the programming asks first; Cancel keeps it running.
		Platform.runLater(() -> workbench.getMainStage().fireEvent(
				new WindowEvent(workbench.getMainStage(), WindowEvent.WINDOW_CLOSE_REQUEST)));
		// The close request was posted with runLater rather than run through onFx, so this thread
		// does not wait on the handler and can find the confirmation window.
		Stage close = awaitWindow(workbench, "Exit");
		assertTrue(texts(close).contains("Devices are being configured."));
		press(close, "Cancel");
		waitUntil("the close dialog to go", 10000, () -> !close.isShowing());
		// Cancel must leave both the window and the job running.
		assertTrue(onFx(() -> workbench.getMainStage().isShowing() && XBNAAddon.isProgrammingInProgress()));

		// Routers by fewer links first, then the coordinator, the local module last.
		Stage summary = awaitStage("the summary", 300000, s -> "Configuration summary".equals(s.getTitle()));
		// texts joins labels with "|", so both counts must sit in one label, separated by a
		// newline.
		assertTrue(texts(summary).contains("Devices configured: 3\nDevices failed: 1"), texts(summary));
		// The failed device is listed too, because it also entered IN_PROGRESS before it failed.
		assertEquals(Arrays.asList("ROUTER-SOUTH", "ROUTER-NORTH", "COORD-A", "GATEWAY"), order);
		assertEquals(ProgrammingStatus.ERROR, device("COORD-A").getStatus());
		press(summary, "Continue scanning");

		// Rescanned, the routers run the new firmware and settings; the other modules are unchanged.
		Label status = (Label) main.lookup("#statusLabel");
		// "Continue scanning" starts a new scan; only the status text shows it.
		waitUntil("the rescan", 60000, () -> status.getText().startsWith("Scanning the network"));
		String scan = onFx(status::getText);
		// Waits until a later scanning message replaces the first one, so the modules read below
		// have been scanned again.
		waitUntil("a whole scan", 120000, () -> status.getText().startsWith("Scanning the network") && !scan.equals(status.getText()));
		// The three routers take the profile's firmware 4062 and its node identifier. The modules
		// not programmed keep 4061 and their own identifier.
		for (String mac : new String[] { "0013A20041A2B010", "0013A20041A2B021", "0013A20041A2B022" })
			assertEquals("4062 ROUTER_4062 5A", module(mac));
		assertEquals("4061 COORD-A FF", module("0013A20041A2B001"));
		assertEquals("4061 SENSOR-N1 FF", module("0013A20041A2B031"));
		assertEquals("4061 SENSOR-S1 FF", module("0013A20041A2B032"));
	}

	/** Discovers the example network with the wizard: automatic search, the module's network, no file. */
	static void discover(HostWorkbench workbench) throws Exception {
		Stage wizard = openDiscoveryWizard(workbench);
		// The list can fill after the wizard shows. The first item is selected on every poll until
		// one is there.
		waitUntil("the local module", 30000, () -> {
			ListView<?> found = find(wizard.getScene().getRoot(), ListView.class);
			if (!found.getItems().isEmpty())
				found.getSelectionModel().select(0);
			return !found.getItems().isEmpty();
		});
		press(wizard, "Next >");
		waitUntil("the source page", 20000, () -> has(wizard, "Use the network of the XBee module"));
		press(wizard, "Use the network of the XBee module");
		waitUntil("the network page", 20000, () -> has(wizard, "Keep the current network settings of the module"));
		press(wizard, "Next >");
		waitUntil("the file page", 20000, () -> has(wizard, "Browse..."));
		press(wizard, "Finish");
		// Six devices, each prepared: the whole example network.
		waitUntil("the prepared network", 120000, () -> XBNAAddon.getNetworkDevices().size() == 6
				&& XBNAAddon.getNetworkDevices().stream().allMatch(NetworkDevice::isPrepared));
	}

	/** Opens File > Configure devices past its tutorial and returns the profile list. */
	static Stage openConfigure(HostWorkbench workbench) throws Exception {
		fireMenuItem(workbench, "Configure devices...");
		// The tutorial is the window with a check box and an OK button.
		Stage tutorial = awaitStage("the tutorial", 30000, s -> find(s.getScene().getRoot(), CheckBox.class) != null && has(s, "OK"));
		press(tutorial, "OK");
		return awaitStage("the profile list", 30000, s -> has(s, "Add..."));
	}

	static Stage openWizard(Stage dialog) throws Exception {
		press(dialog, "Add...");
		return awaitStage("the wizard", 30000, s -> "Add configuration profile".equals(s.getTitle()));
	}

	/** Adds a profile for a group of devices through the wizard. */
	static void addProfile(Stage dialog, String path, String group) throws Exception {
		Stage wizard = openWizard(dialog);
		choose(wizard, path);
		press(wizard, "Next >");
		selectGroup(wizard, group);
		press(wizard, "Finish");
		// Unlike a bare Finish, this waits for the wizard to close, so the next Add... opens a
		// fresh one.
		waitUntil("the wizard to close", 20000, () -> !wizard.isShowing());
	}

	/** Enters the profile path as the file chooser does and returns the page's message. */
	static String choose(Stage wizard, String path) throws Exception {
		return onFx(() -> {
			// Typing the path stands in for the file chooser. The label is read in the same FX
			// call, right after the page's check.
			find(wizard.getScene().getRoot(), TextField.class).setText(path);
			return ((Label) wizard.getScene().getRoot().lookup("#descriptionLabel")).getText();
		});
	}

	static void selectGroup(Stage wizard, String group) throws Exception {
		waitUntil("the targets page", 20000, () -> has(wizard, "Groups of devices:"));
		// Picks the group option first; the group names only come up after it.
		press(wizard, "Groups of devices:");
		press(wizard, group);
		// Finish turns enabled once the group's devices are selected.
		waitUntil("the selection", 20000, () -> !findLabeled(wizard.getScene().getRoot(), ButtonBase.class, "Finish").isDisabled());
	}

	/** Returns a list that receives the node identifier of each device as its programming starts. */
	static List<String> recordOrder() throws Exception {
		// Synchronized because the listeners add on the FX thread while the test thread reads the
		// size.
		List<String> order = Collections.synchronizedList(new ArrayList<>());
		// Only devices already in the list get a listener; devices added later are not recorded.
		onFx(() -> XBNAAddon.getNetworkDevices().forEach(d -> d.statusProperty().addListener((o, old, status) -> {
			if (status == ProgrammingStatus.IN_PROGRESS)
				order.add(d.getNodeId());
		})));
		return order;
	}

	static NetworkDevice device(String nodeId) throws Exception {
		// Throws NoSuchElementException if no device has this node identifier.
		return onFx(() -> XBNAAddon.getNetworkDevices().stream().filter(d -> nodeId.equals(d.getNodeId())).findFirst().get());
	}

	/** Returns the firmware and node identifier the table shows and the NJ the module answers. */
	static String module(String mac) throws Exception {
		NetworkDevice device = onFx(() -> XBNAAddon.getNetworkDevices().stream()
				.filter(d -> mac.equals(d.getMacAddress())).findFirst().get());
		// The firmware and identifier are read on the FX thread. The parameter is read outside it,
		// so the FX thread does not wait on the module.
		return onFx(() -> device.getFwVersion() + " " + device.getNodeId()) + " "
				+ device.getNode().getXBeeDevice().readParameter("NJ");
	}

	static String texts(Stage stage) throws Exception {
		return onFx(() -> texts(stage.getScene().getRoot()));
	}

	static String texts(Node node) {
		// Depth first, each label's text followed by "|". A label that has children adds their
		// texts after its own.
		String text = node instanceof Labeled ? ((Labeled) node).getText() + "|" : "";
		if (node instanceof Parent)
			for (Node child : ((Parent) node).getChildrenUnmodifiable())
				text += texts(child);
		return text;
	}
}
