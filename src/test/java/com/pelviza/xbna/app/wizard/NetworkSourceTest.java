package com.pelviza.xbna.app.wizard;

import static com.pelviza.xbna.app.ProgramTestSupport.awaitStage;
import static com.pelviza.xbna.app.ProgramTestSupport.has;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.openDiscoveryWizard;
import static com.pelviza.xbna.app.ProgramTestSupport.press;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static com.pelviza.xbna.app.wizard.DiscoveryTest.awaitTitle;
import static com.pelviza.xbna.app.wizard.DiscoveryTest.lookup;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.NetworkBeacon;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xbna.app.ProgramTestSupport;
import com.pelviza.xbna.host.HostWorkbench;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

import java.util.Arrays;
import java.util.HashSet;
import java.util.stream.Collectors;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The wizard's two network sources on the example description, its encrypted network letting
 * modules join: searching lists the described networks, joining one with options the module
 * refuses fails and keeps the module's network, joining another moves the module to it;
 * configuring writes PAN ID and channels to the module, which then joins that network.
 */
class NetworkSourceTest {

	@Test
	void joiningASearchedNetworkAndConfiguringNewSettingsChangeTheModulesNetwork() throws Exception {
		HostWorkbench workbench = ProgramTestSupport.startOnExample("\"NJ\": \"00\", \"EE\": \"01\"", "\"NJ\": \"FF\", \"EE\": \"01\"");

		Stage wizard = openDiscoveryWizard(workbench);
		XBeeDevice local = selectLocalModule(wizard);
		press(wizard, "Search for networks");
		awaitTitle(wizard, "Search networks");
		@SuppressWarnings("unchecked")
		TableView<NetworkBeacon> networks = (TableView<NetworkBeacon>) lookup(wizard, "#networksTable");
		// The description holds three networks besides the module's own.
		waitUntil("the networks", 20000, () -> networks.getItems().size() == 3);
		// The extended PAN is 16 hex digits and the channel is one hex byte: 0x0F, 0x14 and 0x19
		// are channels 15, 20 and 25.
		assertEquals(new HashSet<>(Arrays.asList("0000000000001FA3 0F", "0000000000002B7C 14", "00000000000077E1 19")),
				onFx(() -> networks.getItems().stream().map(b -> HexUtils.byteArrayToHexString(b.getExtendedPan())
						+ " " + HexUtils.integerToHexString(b.getChannel(), 1)).collect(Collectors.toSet())));

		// The encrypted network with its key, but options with a letter O for a zero: the module
		// refuses them, so the join fails at once and the module keeps its network.
		CheckBox auth = (CheckBox) lookup(wizard, "#requiresAuthBox");
		PasswordField key = (PasswordField) lookup(wizard, "#encryptionKeyField");
		TextField options = (TextField) lookup(wizard, "#encryptionOptionsField");
		onFx(() -> {
			networks.getSelectionModel().select(networks.getItems().stream().filter(b -> b.getChannel() == 0x19).findFirst().get());
			auth.setSelected(true);
			key.setText("0F1E2D3C4B5A69788796A5B4C3D2E1F0");
			// A letter O in place of a zero, which the module refuses.
			options.setText("1O");
		});
		press(wizard, "Next >");
		// The title alone could also match the progress window; only the error window has an OK
		// button.
		press(awaitStage("the join error", 20000, s -> "Join network".equals(s.getTitle()) && has(s, "OK")), "OK");
		// 1FA3 is the network the module had before, so the failed join changed nothing.
		assertEquals("1FA3", XBeeConfiguration.readParameter(local, "ID", null));
		onFx(() -> {
			auth.setSelected(false);
			// The network on channel 0x14 (PAN 2B7C) needs no key.
			networks.getSelectionModel().select(networks.getItems().stream().filter(b -> b.getChannel() == 0x14).findFirst().get());
		});
		press(wizard, "Next >");
		awaitTitle(wizard, "Network file");
		assertNetwork(local, "2B7C");
		press(wizard, "Cancel");

		// A new wizard reads the module again, so its fields show the network the join set.
		wizard = openDiscoveryWizard(workbench);
		local = selectLocalModule(wizard);
		press(wizard, "Use the network of the XBee module");
		awaitTitle(wizard, "Network settings");
		TextField panId = (TextField) lookup(wizard, "#panIdField");
		TextField channels = (TextField) lookup(wizard, "#channelField");
		// 7FFF is the channel mask the module holds after the join.
		waitUntil("the module's settings", 10000, () -> "2B7C".equals(panId.getText()) && "7FFF".equals(channels.getText()));
		RadioButton configure = (RadioButton) lookup(wizard, "#newConfigRadioButton");
		onFx(() -> {
			configure.setSelected(true);
			panId.setText("1FA3");
			// Mask 0x0010 sets only bit 4; bit 0 stands for channel 0x0B, so this is channel 0x0F.
			channels.setText("0010");
		});
		press(wizard, "Next >");
		awaitTitle(wizard, "Network file");
		assertNetwork(local, "1FA3");
		// The module reports SC without leading zeros.
		assertEquals("10", XBeeConfiguration.readParameter(local, "SC", null));
		assertEquals("0F", XBeeConfiguration.readParameter(local, "CH", null));
	}

	/** Selects the module the automatic search found and goes to the network source page. */
	private static XBeeDevice selectLocalModule(Stage wizard) throws Exception {
		// The first module found is assumed to be the local one.
		ListView<?> found = (ListView<?>) lookup(wizard, "#deviceList");
		waitUntil("the local module", 20000, () -> !found.getItems().isEmpty());
		XBeeDevice local = onFx(() -> {
			found.getSelectionModel().select(0);
			return (XBeeDevice) found.getItems().get(0);
		});
		press(wizard, "Next >");
		awaitTitle(wizard, "Network source");
		return local;
	}

	/** Checks the module's PAN ID setting and that it is associated to that network. */
	private static void assertNetwork(XBeeDevice local, String panId) throws Exception {
		// ID is the configured PAN ID and OP the one in use; AI 00 means the module has joined.
		assertEquals(panId, XBeeConfiguration.readParameter(local, "ID", null));
		assertEquals(panId, XBeeConfiguration.readParameter(local, "OP", null));
		assertEquals("00", XBeeConfiguration.readParameter(local, "AI", null));
	}
}
