package com.pelviza.xbna.app;

import static com.pelviza.xbna.app.ConfigureTest.choose;
import static com.pelviza.xbna.app.ConfigureTest.device;
import static com.pelviza.xbna.app.ConfigureTest.openWizard;
import static com.pelviza.xbna.app.ConfigureTest.texts;
import static com.pelviza.xbna.app.ProgramTestSupport.awaitStage;
import static com.pelviza.xbna.app.ProgramTestSupport.awaitWindow;
import static com.pelviza.xbna.app.ProgramTestSupport.find;
import static com.pelviza.xbna.app.ProgramTestSupport.has;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.press;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.ProgrammingStatus;
import com.pelviza.xbna.host.HostWorkbench;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableRow;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The rules the configuration job rests on, on the example network: the profile checks of the
 * wizard, specific target devices, the task order for an end device and the local module, the
 * settings errors that fail a task or not, and the cancel state of the reset module dialog.
 */
class ProfileRulesTest {

	/**
	 * Firmware 4063 defines NI, NJ, ZZ and EE but not D0, which makes the "undefined" profile
	 * fail.
	 */
	private static final String FIRMWARE = "<firmwares><firmware version=\"4063\" protocol=\"ZIGBEE\"><settings>"
			+ "<setting command=\"NI\" type=\"0\" default=\"20\"/><setting command=\"NJ\" type=\"1\" default=\"FF\"/>"
			+ "<setting command=\"ZZ\" type=\"1\" default=\"0\"/><setting command=\"EE\" type=\"1\" default=\"0\"/>"
			+ "</settings></firmware></firmwares>";

	@Test
	void refusedProfileSettingsFailTheTaskAndRefusedKeptSettingsDoNot() throws Exception {
		// This test starts its own program rather than sharing one across the class.
		HostWorkbench workbench = ProgramTestSupport.start();
		ConfigureTest.discover(workbench);

		// A dialog closed after the reset is not canceled; one the user closes is.
		onFx(() -> {
			XBNAAddon.openResetModuleDialog();
			XBNAAddon.closeResetModuleDialog();
		});
		// Closed by the program, so not canceled.
		assertFalse(onFx(() -> XBNAAddon.isResetModuleDialogCanceled()));
		onFx(XBNAAddon::openResetModuleDialog);
		press(awaitWindow(workbench, "Reset the module"), "Cancel");
		// Polled, as the Cancel press is handled after it returns.
		waitUntil("the cancel", 10000, XBNAAddon::isResetModuleDialogCanceled);
		onFx(XBNAAddon::closeResetModuleDialog);

		Path dir = Files.createTempDirectory("profiles");
		Stage dialog = ConfigureTest.openConfigure(workbench);
		Stage wizard = openWizard(dialog);
		// An archive without profile.xml is refused with its file name in the message.
		assertEquals("'empty.xpro' is not a valid profile (.xpro) file: it has no profile.xml.",
				choose(wizard, xpro(dir, "empty", null, null)));
		assertEquals("The setting D0 of the profile is not defined by the firmware 4063.",
				choose(wizard, xpro(dir, "undefined", "DONT_FLASH", "<setting command=\"D0\">1</setting>")));

		// NJ 1FF is out of the module's range: as the profile sets it, the end device fails.
		choose(wizard, xpro(dir, "refused", "DONT_FLASH", "<setting command=\"NJ\">1FF</setting>"));
		selectDevice(wizard, "SENSOR-N1");
		// ZZ is unknown to the module: it is written back after the flash but not in the profile.
		selectDevice(wizardFor(dialog, xpro(dir, "unknown", "FLASH_ALWAYS", "<setting command=\"NI\">4C4F43414C</setting>")), "GATEWAY");

		// Recorded before Start so the order of every task is caught.
		List<String> order = ConfigureTest.recordOrder();
		press(dialog, "Start");
		// Up to five minutes, as the configuration includes a firmware flash.
		Stage summary = awaitStage("the summary", 300000, s -> "Configuration summary".equals(s.getTitle()));
		assertTrue(texts(summary).contains("Devices configured: 1\nDevices failed: 1"), texts(summary));
		// The end device is configured before the local module.
		assertEquals(Arrays.asList("SENSOR-N1", "GATEWAY"), order);
		NetworkDevice sensor = device("SENSOR-N1");
		assertEquals(ProgrammingStatus.ERROR, sensor.getStatus());
		assertFalse(sensor.isBeingProgrammed());
		// The details name the setting the module refused.
		assertTrue(onFx(() -> sensor.detailsProperty().get()).contains("- NJ: Invalid parameter"));
		NetworkDevice local = device("LOCAL");
		assertEquals(ProgrammingStatus.SUCCESS, local.getStatus());
		// VR read back from the local module shows it now runs firmware 4063.
		assertEquals("4063", local.getNode().getXBeeDevice().readParameter("VR"));
		press(summary, "Close");
	}

	private static Stage wizardFor(Stage dialog, String path) throws Exception {
		Stage wizard = openWizard(dialog);
		choose(wizard, path);
		return wizard;
	}

	/** Goes to the targets page, chooses "Specific devices" and ticks the device's box as a click does. */
	private static void selectDevice(Stage wizard, String nodeId) throws Exception {
		press(wizard, "Next >");
		waitUntil("the targets page", 20000, () -> has(wizard, "Specific devices"));
		press(wizard, "Specific devices");
		waitUntil("the device's box", 20000, () -> wizard.getScene().getRoot().lookupAll(".table-row-cell").stream()
				.anyMatch(row -> isRowOf(row, nodeId)));
		onFx(() -> {
			CheckBox box = find(wizard.getScene().getRoot().lookupAll(".table-row-cell").stream()
					.filter(row -> isRowOf(row, nodeId)).findFirst().get(), CheckBox.class);
			// The press comes before fire(), as with a real click on the box.
			box.fireEvent(new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false,
					false, false, true, false, false, false, false, false, null));
			box.fire();
		});
		// Finish is enabled only once a device is ticked.
		waitUntil("the selection", 20000, () -> !ProgramTestSupport.findLabeled(wizard.getScene().getRoot(),
				ButtonBase.class, "Finish").isDisabled());
		press(wizard, "Finish");
		waitUntil("the wizard to close", 20000, () -> !wizard.isShowing());
	}

	private static boolean isRowOf(javafx.scene.Node row, String nodeId) {
		Object item = ((TableRow<?>) row).getItem();
		return item instanceof NetworkDevice && nodeId.equals(((NetworkDevice) item).getNodeId());
	}

	/** Writes a profile with the given firmware action and settings, or an empty archive, and returns its path. */
	static String xpro(Path dir, String name, String action, String settings) throws Exception {
		Path file = dir.resolve(name + ".xpro");
		// Resources close in reverse order, so the zip writes its end before the file stream
		// closes.
		try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
			// Without an action, the archive holds only readme.txt, so it has no profile.xml.
			zip.putNextEntry(new ZipEntry(action == null ? "readme.txt" : "profile.xml"));
			if (action != null) {
				zip.write(("<profile><flash_firmware>" + action + "</flash_firmware><reset_settings>false</reset_settings>"
						+ "<firmware_file>fw.xml</firmware_file><settings>" + settings + "</settings></profile>")
						.getBytes(StandardCharsets.UTF_8));
				// The path of the firmware_file named in profile.xml, under radio_fw.
				zip.putNextEntry(new ZipEntry("radio_fw/fw.xml"));
				zip.write(FIRMWARE.getBytes(StandardCharsets.UTF_8));
			}
		}
		return file.toString();
	}
}
