/*
 * Opens File > Preferences in the shared running program and checks what the network, map and
 * firmware update pages show and store. Controls are looked up by CSS id or style class and driven
 * on the FX thread through onFx. assertError ties together the visible error box, its label text
 * (built from the resource bundle by message) and the disabled state of OK. After each test,
 * closeWhatAFailedTestLeftOpen closes every stage except the main one, so the next openPreferences
 * starts from a new dialog. Stored values are read back from the network add-on, from a new
 * preference store and from the settings file.
 */
package com.pelviza.xbna.app;

import static com.pelviza.xbna.app.ProgramTestSupport.button;
import static com.pelviza.xbna.app.ProgramTestSupport.find;
import static com.pelviza.xbna.app.ProgramTestSupport.awaitWindow;
import static com.pelviza.xbna.app.ProgramTestSupport.fireMenuItem;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.press;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ConnectionQuality;
import com.pelviza.xbna.app.preferences.MapPreferencesManager;
import com.pelviza.xbna.app.preferences.NetworkPreferencesManager;
import com.pelviza.xbna.host.HostWorkbench;
import com.pelviza.xctung.network.NetworkAddon;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * File > Preferences: the dialog with its pages, the values kept in the settings file, the pages' ranges, the map
 * page's minimum editor, Restore defaults and the question on Cancel.
 */
class PreferencesTest {

	/**
	 * Set in startProgram before any test runs and shared by all tests in the class.
	 */
	private static HostWorkbench workbench;

	@BeforeAll
	static void startProgram() throws Exception {
		workbench = ProgramTestSupport.start();
	}

	@Test
	void preferencesShowsTheThreePagesWithStoredValuesAndOkKeepsTheChange() throws Exception {
		// Stores 9 before the dialog opens, so a field showing 9 proves the page reads the stored
		// preference.
		NetworkPreferencesManager.setTimeBetweenScans(9);
		Stage dialog = openPreferences();

		@SuppressWarnings("unchecked")
		TreeView<String> pages = onFx(() -> find(dialog.getScene().getRoot(), TreeView.class));
		assertEquals(List.of("Network", "Map", "Firmware update"), onFx(() -> pages.getRoot().getChildren().stream()
				.map(TreeItem::getValue).collect(Collectors.toList())));
		assertEquals("9", text(dialog, "#timeBetweenScansText"));

		// A valid value; OK must both close the dialog and keep it.
		setText(dialog, "#timeBetweenScansText", "12");
		press(dialog, "OK");
		waitUntil("the dialog closes", 10000, () -> !dialog.isShowing());

		// The discovery reads the new value, and a new store finds it in the settings file.
		assertEquals(12, NetworkAddon.getNetworkPreferences().getTimeBetweenScansPreference());
		assertEquals(12, new EFXPreferenceStore(XBNAAddon.PLUGIN_ID).getInt("timeBetweenScans"));
		Properties file = new Properties();
		// The settings file is settings/app.settings under the directory named by the
		// xbna.install.dir system property; each key is the plugin id, a slash and the preference
		// name.
		try (InputStream in = Files.newInputStream(Path.of(System.getProperty("xbna.install.dir"), "settings", "app.settings"))) {
			file.load(in);
		}
		assertEquals("12", file.getProperty(XBNAAddon.PLUGIN_ID + "/timeBetweenScans"));
	}

	@Test
	void networkPageShowsItsRangeErrorsAndCancelAsksBeforeDiscarding() throws Exception {
		Stage dialog = openPreferences();

		// 301 is one past the 0..300 range; empty text then gets its own message, and 300, the
		// limit itself, is accepted.
		setText(dialog, "#timeBetweenScansText", "301");
		assertError(dialog, message("error.preferences.network.time_between_scans_invalid", 0, 300));
		setText(dialog, "#timeBetweenScansText", "");
		assertError(dialog, message("error.preferences.network.time_between_scans_empty"));
		setText(dialog, "#timeBetweenScansText", "300");

		// ZigBee has its own upper limit, below the one of the other protocols.
		setText(dialog, "#discoveryTimeout802Text", "2400");
		// With 2400 already accepted in the 802 field, any error that follows can only come from
		// 1801 in the ZigBee field.
		setText(dialog, "#discoveryTimeoutZbText", "1801");
		assertError(dialog, message("error.preferences.network.discovery_timeout_invalid", 5, 1800));
		setText(dialog, "#discoveryTimeoutZbText", "1800");
		// null means no error box and OK enabled again.
		assertError(dialog, null);

		press(dialog, "Cancel");
		// Cancel with unsaved edits asks first; the title is read from the bundle so it matches
		// the shown text.
		Stage question = awaitWindow(workbench, XBNAAddon.getBundle().getString("question.discard_changes_title"));
		press(question, "Yes");
		waitUntil("the dialog closes", 10000, () -> !dialog.isShowing());
		// The ZigBee timeout must still be 30; the 1800 typed in was dropped.
		assertEquals(30, NetworkPreferencesManager.getDiscoveryTimeout("zigbee"), "Cancel must not store the edits");
	}

	@Test
	void firmwareUpdatePageOpensValidRejectsOutOfRangeValuesAndRestoresTheDefaults() throws Exception {
		Stage dialog = openPreferences();
		selectPage(dialog, "Firmware update");
		// The initializer's defaults lie in the page's ranges, so the page opens without error.
		assertEquals("10", text(dialog, "#remoteFwUpdateTimeoutText"));
		assertEquals("5", text(dialog, "#remoteFwUpdateRetriesText"));
		assertFalse(onFx(() -> dialog.getScene().lookup("#errorBox").isVisible()));

		// 9 is one below the 10..300 timeout range; after that is fixed, 0 breaks the 1..10
		// retries range, so each field's message shows in turn.
		setText(dialog, "#remoteFwUpdateTimeoutText", "9");
		assertError(dialog, message("error.preferences.fw_update.remote_fw_update_timeout_invalid", 10, 300));
		setText(dialog, "#remoteFwUpdateTimeoutText", "300");
		setText(dialog, "#remoteFwUpdateRetriesText", "0");
		assertError(dialog, message("error.preferences.fw_update.remote_fw_update_retries_invalid", 1, 10));

		// Restore Defaults must put back 10 and 5; the test polls the timeout field until the new
		// text appears.
		press(dialog, "Restore Defaults");
		waitUntil("the defaults", 10000, () -> "10".equals(((TextField) dialog.getScene().lookup("#remoteFwUpdateTimeoutText")).getText()));
		assertEquals("5", text(dialog, "#remoteFwUpdateRetriesText"));
		// Restoring the defaults also clears the error and re-enables OK.
		assertError(dialog, null);
		press(dialog, "Cancel");
		// The restored values still count as edits, so Cancel asks before discarding them.
		press(awaitWindow(workbench, XBNAAddon.getBundle().getString("question.discard_changes_title")), "Yes");
		waitUntil("the dialog closes", 10000, () -> !dialog.isShowing());
	}

	@Test
	void aMinimumThatIsNotANumberKeepsTheOldOne() throws Exception {
		Stage dialog = openPreferences();
		selectPage(dialog, "Map");
		// The map page's controls appear only after the page is selected, so the test waits for a
		// colour picker before touching the table.
		waitUntil("the colour pickers", 10000, () -> dialog.getScene().getRoot().lookup(".color-picker") != null);
		@SuppressWarnings("unchecked")
		TableView<ConnectionQuality> table = onFx(() -> (TableView<ConnectionQuality>) dialog.getScene().lookup("#connectionsZBTableView"));
		ConnectionQuality moderate = onFx(() -> table.getItems().get(1));
		// Kept so it can be compared after the rejected edit.
		int minimum = moderate.getMinimum();
		// A double-click on the moderate minimum opens its editor; Enter takes the text.
		onFx(() -> {
			// Finds the rendered cell in column 2 whose row holds the moderate item; get() fails
			// the test if that cell isn't shown.
			TableCell<?, ?> cell = (TableCell<?, ?>) table.lookupAll(".table-cell").stream().filter(node -> ((TableCell<?, ?>) node)
					.getTableColumn() == table.getColumns().get(2) && ((TableCell<?, ?>) node).getTableRow().getItem() == moderate).findFirst().get();
			// A primary click with a click count of 2 starts editing, which places a TextField in
			// the cell's graphic.
			cell.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 2, false, false, false, false,
					true, false, false, true, false, false, null));
			TextField editor = (TextField) cell.getGraphic();
			editor.setText("abc");
			// Enter commits the non-numeric text, and the assertion below expects the minimum to
			// stay unchanged.
			editor.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
		});
		assertEquals(minimum, moderate.getMinimum());
	}

	@Test
	void aColourChangeAloneRefreshesTheMapsAlsoAfterApply() throws Exception {
		AtomicInteger mapSettingsChanged = new AtomicInteger();
		// Counts MAP_LABELS_CHANGED events, the signal sent when map settings change.
		XBNAAddon.getEclipseContext().get(IEventBroker.class).subscribe("MAP_LABELS_CHANGED", event -> mapSettingsChanged.incrementAndGet());
		Stage dialog = openPreferences();
		selectPage(dialog, "Map");
		waitUntil("the colour pickers", 10000, () -> dialog.getScene().getRoot().lookup(".color-picker") != null);

		// Only the colour changes, so any event must come from the colour alone.
		setColour(dialog, Color.BLUE);
		press(dialog, "Apply");
		// Apply must send one event and keep the dialog open; OK after a second change must send
		// another, so the count goes to 1 and then 2.
		waitUntil("the maps told of the first colour", 10000, () -> mapSettingsChanged.get() == 1);
		setColour(dialog, Color.RED);
		press(dialog, "OK");
		waitUntil("the maps told of the second colour", 10000, () -> mapSettingsChanged.get() == 2);
		// The first colour picker on the page edits the first ZigBee quality, which now holds red.
		assertEquals(Color.RED, MapPreferencesManager.getConnectionQualitiesZB().get(0).getColor());
	}

	@Test
	void clearingTheSelectionKeepsThePageAndLaterPagesStillOpen() throws Exception {
		Stage dialog = openPreferences();
		// As a Ctrl+click on the selected page does.
		onFx(() -> find(dialog.getScene().getRoot(), TreeView.class).getSelectionModel().clearSelection());
		// With no page selected, choosing a page must still switch to it.
		selectPage(dialog, "Map");
		waitUntil("the map page", 10000, () -> dialog.getScene().getRoot().lookup(".color-picker") != null);
		press(dialog, "Cancel");
		waitUntil("the dialog closes", 10000, () -> !dialog.isShowing());
	}

	@AfterEach
	void closeWhatAFailedTestLeftOpen() throws Exception {
		// Copies the window list first, because closing a window changes the live list while it is
		// being streamed.
		onFx(() -> new ArrayList<>(Window.getWindows()).stream().filter(w -> w instanceof Stage && w != workbench.getMainStage()).forEach(w -> ((Stage) w).close()));
	}

	/** Fires File > Preferences and returns the dialog. */
	private static Stage openPreferences() throws Exception {
		fireMenuItem(workbench, "Preferences...");
		// The title comes from the bundle, so the lookup matches whatever text is shown.
		return awaitWindow(workbench, XBNAAddon.getBundle().getString("preferences.dialog_title"));
	}

	private static void selectPage(Stage dialog, String name) throws Exception {
		onFx(() -> {
			@SuppressWarnings("unchecked")
			TreeView<String> pages = find(dialog.getScene().getRoot(), TreeView.class);
			// An unknown name selects nothing and leaves the current page showing.
			pages.getRoot().getChildren().stream().filter(item -> name.equals(item.getValue())).findFirst()
					.ifPresent(pages.getSelectionModel()::select);
		});
	}

	private static void setColour(Stage dialog, Color colour) throws Exception {
		// Sets the first colour picker on the page, found by its style class.
		onFx(() -> ((ColorPicker) dialog.getScene().getRoot().lookup(".color-picker")).setValue(colour));
	}

	private static String text(Stage dialog, String id) throws Exception {
		return onFx(() -> ((TextField) dialog.getScene().lookup(id)).getText());
	}

	private static void setText(Stage dialog, String id, String text) throws Exception {
		onFx(() -> ((TextField) dialog.getScene().lookup(id)).setText(text));
	}

	/** Checks the dialog's error (none when null) and that OK is disabled exactly when there is one. */
	private static void assertError(Stage dialog, String error) throws Exception {
		// The error box must be visible exactly when an error is expected.
		assertEquals(error != null, onFx(() -> dialog.getScene().lookup("#errorBox").isVisible()));
		if (error != null)
			assertEquals(error, onFx(() -> ((Label) dialog.getScene().lookup("#errorLabel")).getText()));
		Button ok = button(dialog, "OK");
		// OK must be disabled exactly when an error is shown.
		assertEquals(error != null, onFx(ok::isDisabled));
	}

	private static String message(String key, Object... arguments) {
		// Fills the bundle text's placeholders in order; for example, the time-between-scans key
		// with 0 and 300 gives the range message checked above.
		return MessageFormat.format(XBNAAddon.getBundle().getString(key), arguments);
	}
}
