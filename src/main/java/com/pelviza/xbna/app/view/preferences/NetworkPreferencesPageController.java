/*
 * Backs a JavaFX preferences page for network settings: whether unreachable nodes are removed, the
 * time between scans, and the discovery timeout, discovery mode and time between requests for raw
 * 802.15.4, DigiMesh and Zigbee. initialize wires listeners so that any change to a control marks
 * the page dirty, and text edits also strip non-digits and rerun validatePage. validatePage checks
 * the six number fields in a fixed order and reports only the first failure. loadSettings and
 * restoreDefaults copy values from NetworkPreferencesManager into the controls, and applySettings
 * writes them back. A discovery mode is stored as the combo's selected index, so the order of the
 * combo items matters.
 */
package com.pelviza.xbna.app.view.preferences;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.preferences.NetworkPreferencesManager;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

/**
 * Network preferences page controller.
 * 
 * @see AbstractPreferencesPageController
 */
public class NetworkPreferencesPageController extends AbstractPreferencesPageController {

	// Constants.
	private static final int MAXIMUM_DISCOVERY_TIMEOUT 				= 2400;
	/**
	 * Together with the maximum above, this gives the inclusive range 5..2400. validatePage
	 * applies it to the raw 802.15.4 and DigiMesh discovery timeout fields, and their tooltips
	 * show it.
	 */
	private static final int MINIMUM_DISCOVERY_TIMEOUT 				= 5;
	
	/**
	 * Zigbee has its own upper bound of 1800, used only for discoveryTimeoutZbText in validatePage
	 * and its tooltip.
	 */
	private static final int MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE 		= 1800;
	private static final int MINIMUM_DISCOVERY_TIMEOUT_ZIGBEE 		= 5;
	
	/**
	 * The inclusive range 0..300 is shared by the time-between-scans field and both
	 * time-between-requests fields, so zero is accepted.
	 */
	private static final int MAXIMUM_TIME_BT_NODES 					= 300;
	private static final int MINIMUM_TIME_BT_NODES 					= 0;
	
	// FXML elements.
	@FXML private CheckBox removeUnreachableNodesCheckBox;
	
	/**
	 * Tooltips are installed on each image's parent node, not on the ImageView itself.
	 */
	@FXML private ImageView  timeBetweenScansImage;
	@FXML private TextField timeBetweenScansText;
	
	@FXML private ImageView  discoveryTimeout802Image;
	@FXML private TextField discoveryTimeout802Text;
	
	@FXML private ImageView  discoveryModeDmImage;
	/**
	 * Items come from fillCombos: index 0 is flood and index 1 is cascade. The selected index is
	 * what applySettings stores.
	 */
	@FXML private ComboBox<String> discoveryModeDmCombo;
	
	@FXML private ImageView  discoveryTimeoutDmImage;
	@FXML private TextField discoveryTimeoutDmText;
	
	@FXML private ImageView  timeRequestDmImage;
	@FXML private TextField timeRequestsDmText;
	
	@FXML private ImageView  discoveryModeZbImage;
	@FXML private ComboBox<String> discoveryModeZbCombo;
	
	@FXML private ImageView  discoveryTimeoutZbImage;
	@FXML private TextField discoveryTimeoutZbText;
	
	@FXML private ImageView  timeRequestZbImage;
	@FXML private TextField timeRequestsZbText;
	
	// Variables.
	private ResourceBundle resources = XBNAAddon.getBundle();
	 
	/**
	 * Called by the framework when an fxml is loaded.
	 */
	@FXML
	public void initialize() {
		// Only the six number fields get fixed tooltips here. Discovery-mode tooltips are
		// installed later by the combo listeners, each time the selection changes.
		setTooltips();
		
		// The index-based select calls in loadSettings and restoreDefaults choose from the two
		// items added here.
		fillCombos();
		
		// Check box listener.
		removeUnreachableNodesCheckBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
		});
		
		// Listener that strips non-digit characters and revalidates the page.
		ChangeListener<String> validateNumbersListener = new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> value, String oldText, String newText) {
				// One listener serves all six fields, so it finds the edited field through the
				// property's bean. This cast depends on textProperty being a StringProperty whose
				// bean is its TextField.
				TextField text = (TextField) ((StringProperty) value).getBean();
				
				// Example: pasting "12a3" fails \d*, and setText("123") fires this listener again
				// with "123", which passes. The outer call then still marks the page dirty and
				// validates, so validatePage runs twice. An empty string matches \d* and is left
				// for validatePage to report.
				if (!newText.matches("\\d*")) {
					text.setText(newText.replaceAll("[^\\d]", ""));
				}
				// Any setText after initialize also ends up here, including those in loadSettings
				// and restoreDefaults, so they mark the page dirty and revalidate it too.
				setDirty(true);
				validatePage();
			}
		};
		
		timeBetweenScansText.textProperty().addListener(validateNumbersListener);
		discoveryTimeout802Text.textProperty().addListener(validateNumbersListener);
		discoveryTimeoutDmText.textProperty().addListener(validateNumbersListener);
		timeRequestsDmText.textProperty().addListener(validateNumbersListener);
		discoveryTimeoutZbText.textProperty().addListener(validateNumbersListener);
		timeRequestsZbText.textProperty().addListener(validateNumbersListener);
		
		// Options listener.
		discoveryModeDmCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			// The tooltip is rebuilt on every selection change, with argument 0 as the selected
			// text. Argument 1 is the flood description for index 0; any other index, including -1
			// when nothing is selected, gets the cascade description.
			Tooltip.install(discoveryModeDmImage.getParent(), new Tooltip(MessageFormat.format(resources.getString("preferences.network.tooltip.discovery_mode"), newValue,(discoveryModeDmCombo.getSelectionModel().getSelectedIndex() == 0 ? resources.getString("preferences.network.tooltip.flood_description") : resources.getString("preferences.network.tooltip.cascade_description")))));
		});
		
		// Same as the DigiMesh listener, but it updates the Zigbee image's tooltip.
		discoveryModeZbCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
			setDirty(true);
			Tooltip.install(discoveryModeZbImage.getParent(), new Tooltip(MessageFormat.format(resources.getString("preferences.network.tooltip.discovery_mode"), newValue,(discoveryModeZbCombo.getSelectionModel().getSelectedIndex() == 0 ? resources.getString("preferences.network.tooltip.flood_description") : resources.getString("preferences.network.tooltip.cascade_description")))));
		});
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#loadSettings()
	 */
	@Override
	protected void loadSettings() {
		// The protocol keys "raw802.15.4", "digimesh" and "zigbee" must match the ones used in
		// applySettings and restoreDefaults.
		removeUnreachableNodesCheckBox.setSelected(NetworkPreferencesManager.isRemoveUnreachableNodesEnabled());
		timeBetweenScansText.setText(String.valueOf(NetworkPreferencesManager.getTimeBetweenScans()));
		
		discoveryTimeout802Text.setText(String.valueOf(NetworkPreferencesManager.getDiscoveryTimeout("raw802.15.4")));
		
		// The stored mode is used directly as a combo index.
		discoveryModeDmCombo.getSelectionModel().select(NetworkPreferencesManager.getDiscoveryMode("digimesh"));
		discoveryTimeoutDmText.setText(String.valueOf(NetworkPreferencesManager.getDiscoveryTimeout("digimesh")));
		timeRequestsDmText.setText(String.valueOf(NetworkPreferencesManager.getTimeBetweenRequests("digimesh")));
		
		discoveryModeZbCombo.getSelectionModel().select(NetworkPreferencesManager.getDiscoveryMode("zigbee"));
		discoveryTimeoutZbText.setText(String.valueOf(NetworkPreferencesManager.getDiscoveryTimeout("zigbee")));
		timeRequestsZbText.setText(String.valueOf(NetworkPreferencesManager.getTimeBetweenRequests("zigbee")));
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#applySettings()
	 */
	@Override
	protected void applySettings() {
		NetworkPreferencesManager.removeUnreachableNodes(removeUnreachableNodesCheckBox.isSelected());
		// Integer.parseInt throws NumberFormatException on empty text or on digits beyond int
		// range. validatePage flags those same cases as invalid.
		NetworkPreferencesManager.setTimeBetweenScans(Integer.parseInt(timeBetweenScansText.getText()));
		
		NetworkPreferencesManager.setDiscoveryTimeout("raw802.15.4", Integer.parseInt(discoveryTimeout802Text.getText()));
		
		// getSelectedIndex gives 0 for flood, 1 for cascade and -1 when nothing is selected.
		NetworkPreferencesManager.setDiscoveryMode("digimesh", discoveryModeDmCombo.getSelectionModel().getSelectedIndex());
		NetworkPreferencesManager.setDiscoveryTimeout("digimesh", Integer.parseInt(discoveryTimeoutDmText.getText()));
		NetworkPreferencesManager.setTimeBetweenRequests("digimesh", Integer.parseInt(timeRequestsDmText.getText()));
		
		NetworkPreferencesManager.setDiscoveryMode("zigbee", discoveryModeZbCombo.getSelectionModel().getSelectedIndex());
		NetworkPreferencesManager.setDiscoveryTimeout("zigbee", Integer.parseInt(discoveryTimeoutZbText.getText()));
		NetworkPreferencesManager.setTimeBetweenRequests("zigbee", Integer.parseInt(timeRequestsZbText.getText()));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#restoreDefaults()
	 */
	@Override
	protected void restoreDefaults() {
		// Only the controls are changed here; nothing is written to NetworkPreferencesManager
		// until applySettings.
		removeUnreachableNodesCheckBox.setSelected(NetworkPreferencesManager.getDefaultRemoveUnreachableNodes());
		
		discoveryTimeout802Text.setText(String.valueOf(NetworkPreferencesManager.getDefaultDiscoveryTimeout("raw802.15.4")));
		timeBetweenScansText.setText(String.valueOf(NetworkPreferencesManager.getDefaultTimeBetweenScans()));
		
		discoveryModeDmCombo.getSelectionModel().select(NetworkPreferencesManager.getDefaultDiscoveryMode("digimesh"));
		discoveryTimeoutDmText.setText(String.valueOf(NetworkPreferencesManager.getDefaultDiscoveryTimeout("digimesh")));
		timeRequestsDmText.setText(String.valueOf(NetworkPreferencesManager.getDefaultTimeBetweenRequests("digimesh")));
		
		discoveryModeZbCombo.getSelectionModel().select(NetworkPreferencesManager.getDefaultDiscoveryMode("zigbee"));
		discoveryTimeoutZbText.setText(String.valueOf(NetworkPreferencesManager.getDefaultDiscoveryTimeout("zigbee")));
		timeRequestsZbText.setText(String.valueOf(NetworkPreferencesManager.getDefaultTimeBetweenRequests("zigbee")));
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.preferences.view.AbstractPreferencesPageController#validatePage()
	 */
	@Override
	protected void validatePage() {
		// Fields are checked in this order. The first failure sets its own error and returns, so
		// later fields go unchecked and only one error is shown at a time.
		if (!validateTimeout(timeBetweenScansText.getText(), MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, 
				resources.getString("error.preferences.network.time_between_scans_empty"), 
				resources.getString("error.preferences.network.time_between_scans_invalid")))
			return;
		
		if (!validateTimeout(discoveryTimeout802Text.getText(), MINIMUM_DISCOVERY_TIMEOUT, MAXIMUM_DISCOVERY_TIMEOUT, 
				resources.getString("error.preferences.network.discovery_timeout_empty"), 
				resources.getString("error.preferences.network.discovery_timeout_invalid")))
			return;
		
		if (!validateTimeout(discoveryTimeoutDmText.getText(), MINIMUM_DISCOVERY_TIMEOUT, MAXIMUM_DISCOVERY_TIMEOUT, 
				resources.getString("error.preferences.network.discovery_timeout_empty"), 
				resources.getString("error.preferences.network.discovery_timeout_invalid")))
			return;
		
		// The DigiMesh request interval uses the same 0..300 range as the scan interval.
		if (!validateTimeout(timeRequestsDmText.getText(), MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, 
				resources.getString("error.preferences.network.time_requests_empty"), 
				resources.getString("error.preferences.network.time_requests_invalid")))
			return;
		
		// Zigbee is checked against 5..1800 instead of the 5..2400 used for the other discovery
		// timeouts.
		if (!validateTimeout(discoveryTimeoutZbText.getText(), MINIMUM_DISCOVERY_TIMEOUT_ZIGBEE, MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE, 
				resources.getString("error.preferences.network.discovery_timeout_empty"), 
				resources.getString("error.preferences.network.discovery_timeout_invalid")))
			return;
		
		if (!validateTimeout(timeRequestsZbText.getText(), MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, 
				resources.getString("error.preferences.network.time_requests_empty"), 
				resources.getString("error.preferences.network.time_requests_invalid")))
			return;
		
		// Reached only when all six fields pass; any earlier error message is cleared.
		setError(null);
		setPageValid(true);
	}
	
	/**
	 * Validates integer number fields.
	 * 
	 * @param text The text.
	 * @param minimum The minimum limit.
	 * @param maximum The maximum limit.
	 * @param nullErrorMessage The error message if the text is null or empty.
	 * @param invalidErrorMessage The error message if the text is invalid.
	 * 
	 * @return True if the field is valid, false otherwise.
	 */
	private boolean validateTimeout(String text, int minimum, int maximum, String nullErrorMessage, String invalidErrorMessage) {
		// Empty text is possible because the digit-stripping listener lets an empty string
		// through.
		if (text == null || text.isEmpty()) {
			setError(nullErrorMessage);
			setPageValid(false);
			return false;
		}
		
		try {
			// Example: "2401" in a discovery timeout field fails the range check, and
			// "99999999999" overflows int and lands in the catch. Both show the same message, with
			// {0}=5 and {1}=2400. MessageFormat applies locale number formatting, so 2400 may
			// appear as "2,400".
			int value = Integer.parseInt(text);
			if (value < minimum || value > maximum) {
				setError(MessageFormat.format(invalidErrorMessage, minimum, maximum));
				setPageValid(false);
				return false;
			}
		} catch (NumberFormatException e) {
			setError(MessageFormat.format(invalidErrorMessage, minimum, maximum));
			setPageValid(false);
			return false;				
		}
		
		return true;
	}
	
	/**
	 * Sets the tooltips.
	 */
	private void setTooltips() {
		// In each call the third format argument is a literal number. Changing a bound constant
		// updates the range shown in the tooltip but not that number.
		Tooltip.install(timeBetweenScansImage.getParent(), new Tooltip(MessageFormat.format(resources.getString("preferences.network.tooltip.time_between_scans"), MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, 5)));
		Tooltip.install(discoveryTimeout802Image.getParent(), new Tooltip(MessageFormat.format(resources.getString("preferences.network.tooltip.discovery_timeout"), MINIMUM_DISCOVERY_TIMEOUT, MAXIMUM_DISCOVERY_TIMEOUT, 40)));
		Tooltip.install(discoveryTimeoutDmImage.getParent(), new Tooltip(MessageFormat.format(resources.getString("preferences.network.tooltip.discovery_timeout"), MINIMUM_DISCOVERY_TIMEOUT, MAXIMUM_DISCOVERY_TIMEOUT, 40)));
		Tooltip.install(timeRequestDmImage.getParent(), new Tooltip(MessageFormat.format(resources.getString("preferences.network.tooltip.time_between_nodes"), MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, 5)));
		// The Zigbee timeout uses its own resource key and the Zigbee bounds.
		Tooltip.install(discoveryTimeoutZbImage.getParent(), new Tooltip(MessageFormat.format(resources.getString("preferences.network.tooltip.discovery_timeout_zigbee"), MINIMUM_DISCOVERY_TIMEOUT_ZIGBEE, MAXIMUM_DISCOVERY_TIMEOUT_ZIGBEE, 30)));
		Tooltip.install(timeRequestZbImage.getParent(), new Tooltip(MessageFormat.format(resources.getString("preferences.network.tooltip.time_between_nodes"), MINIMUM_TIME_BT_NODES, MAXIMUM_TIME_BT_NODES, 5)));
	}
	
	/**
	 * Fills the combos.
	 */
	private void fillCombos() {
		// The array order sets the stored index mapping: 0 is flood and 1 is cascade. The combo
		// listeners' check for index 0 also depends on it. Both combos get the same two entries.
		String[] comboOptions = new String[] {resources.getString("preferences.network.flood"), resources.getString("preferences.network.cascade")};
		
		discoveryModeDmCombo.getItems().addAll(comboOptions);
		discoveryModeZbCombo.getItems().addAll(comboOptions);
	}
}
