/*
 * Starts the program on a network description that holds only the local module, and checks that
 * the wizard's network search reports that it found no network and then shows its search-again
 * button. The description is written to a temporary JSON file, and its path goes into the
 * xbee.network.file property before the program starts. The wizard is then walked to its Network
 * source page with the first listed module selected.
 */
package com.pelviza.xbna.app.wizard;

import static com.pelviza.xbna.app.ProgramTestSupport.awaitWindow;
import static com.pelviza.xbna.app.ProgramTestSupport.findLabeled;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.openDiscoveryWizard;
import static com.pelviza.xbna.app.ProgramTestSupport.press;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static com.pelviza.xbna.app.wizard.DiscoveryTest.awaitTitle;
import static com.pelviza.xbna.app.wizard.DiscoveryTest.lookup;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbna.app.ProgramTestSupport;
import com.pelviza.xbna.host.HostWorkbench;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The network search of the wizard with no network around the local module: the page tells that
 * none was found and offers to search again.
 */
class EmptySearchTest {

	@Test
	void aSearchThatFindsNoNetworkSaysSo() throws Exception {
		Path network = Files.createTempFile("xbna-network", ".json");
		// One module, whose 64-bit address is also the local address, and an empty links list, so
		// no other module is around.
		Files.writeString(network, "{\"local\": {\"address\": \"0013A20041A2B010\", \"port\": \"/dev/ttyXBEE0\", "
				+ "\"baudRate\": 115200, \"dataBits\": 8, \"parity\": 0, \"stopBits\": 1, \"flowControl\": 0, \"mode\": \"API\"},"
				+ "\"modules\": [{\"address64\": \"0013A20041A2B010\", \"address16\": \"6A12\", \"nodeId\": \"GATEWAY\", "
				+ "\"role\": \"ROUTER\", \"protocol\": \"ZIGBEE\", \"firmwareVersion\": \"4061\", \"hardwareVersion\": \"2E43\", "
				+ "\"parameters\": {\"ID\": \"1FA3\"}}], \"links\": []}");
		System.setProperty("xbee.network.file", network.toString());
		HostWorkbench workbench = ProgramTestSupport.start();

		Stage wizard = openDiscoveryWizard(workbench);
		ListView<?> found = (ListView<?>) lookup(wizard, "#deviceList");
		waitUntil("the local module", 20000, () -> !found.getItems().isEmpty());
		// Selects the only module the automatic search listed.
		onFx(() -> found.getSelectionModel().select(0));
		press(wizard, "Next >");
		awaitTitle(wizard, "Network source");
		press(wizard, "Search for networks");
		Stage none = awaitWindow(workbench, "Search networks");
		// The dialog titled Search networks must carry this exact message.
		assertTrue(onFx(() -> findLabeled(none.getScene().getRoot(), Label.class, "No network was found around the module.") != null));
		press(none, "OK");
		Button again = (Button) lookup(wizard, "#refreshNetworksButton");
		// The button is waited for only after OK has closed the dialog.
		waitUntil("the search again button", 10000, again::isVisible);
	}
}
