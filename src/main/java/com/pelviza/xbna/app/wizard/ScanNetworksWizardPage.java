package com.pelviza.xbna.app.wizard;

import com.pelviza.efx.wizard.EFXWizardPage;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.NetworkBeacon;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xbna.app.addon.XBNAAddon;

import java.util.ArrayList;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleStringProperty;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

public class ScanNetworksWizardPage extends EFXWizardPage {
	
	// Variables.
	@FXML
	private Button refreshNetworksButton;

	@FXML
	private ProgressIndicator scanningProgress;

	@FXML
	private TableView<NetworkBeacon> networksTable;

	@FXML
	private TableColumn<NetworkBeacon, String> panTableColumn;
	
	@FXML
	private TableColumn<NetworkBeacon, String> channelTableColumn;
	
	@FXML
	private TableColumn<NetworkBeacon, String> rssiTableColumn;

	@FXML
	private CheckBox requiresAuthBox;

	@FXML
	private GridPane authenticationPane;

	@FXML
	private PasswordField encryptionKeyField;

	@FXML
	private TextField encryptionOptionsField;

	@FXML
	private ImageView encryptionKeyImage;

	@FXML
	private ImageView encryptionOptionsImage;

	private ScanNetworkWizard networkWizard;

	private XBeeDevice xbeeDevice;

	private Service<Void> scanNetworksService;


	/* (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#initialize()
	 */
	@Override
	public void initialize() {
		
		// Assumes the host wizard is a ScanNetworkWizard.
		networkWizard = (ScanNetworkWizard)wizard;

		// Bind properties.
		requiresAuthBox.disableProperty().bind(networksTable.getSelectionModel().selectedItemProperty().isNull());

		// Authentication fields can be edited only while the checkbox is ticked, and the checkbox
		// itself only while a network is selected.
		authenticationPane.disableProperty().bind(requiresAuthBox.selectedProperty().not());

		encryptionKeyImage.opacityProperty().bind(Bindings.when(requiresAuthBox.selectedProperty()).then(1).otherwise(0.5));
		encryptionOptionsImage.opacityProperty().bind(Bindings.when(requiresAuthBox.selectedProperty()).then(1).otherwise(0.5));

		// Install tooltips.
		Tooltip.install(encryptionKeyImage, new Tooltip(XBNAAddon.getBundle().getString("wizard.network.encryption_key.tooltip")));
		Tooltip.install(encryptionOptionsImage, new Tooltip(XBNAAddon.getBundle().getString("wizard.network.encryption_options.tooltip")));

		refreshNetworksButton.setOnAction((event) -> {
			// Scan networks.
			refreshNetworksButton.setVisible(false);
			scanningProgress.setVisible(true);
			networksTable.getItems().clear();
			// restart() cancels any scan still running before starting a new one, so two scans
			// never fill the table at once.
			scanNetworksService.restart();
			// Clearing the table drops the selection, so the page becomes incomplete until the
			// user picks from the new results.
			validatePage();
		});

		networksTable.getSelectionModel().selectedItemProperty().addListener((obs, oldVal, newVal) -> {
			validatePage();
		});

		//Configure the columns on the table with the appropriate methods' outputs
		panTableColumn.setCellValueFactory((features) -> {
			NetworkBeacon beacon = features.getValue();
			return new SimpleStringProperty(HexUtils.byteArrayToHexString(beacon.getExtendedPan()));
		});
		channelTableColumn.setCellValueFactory(features -> {
			NetworkBeacon beacon = features.getValue();
			// The channel is shown as hex, padded to at least one byte, for example channel 11
			// shows as "0B".
			return new SimpleStringProperty(HexUtils.integerToHexString(beacon.getChannel(), 1));
		});
		rssiTableColumn.setCellValueFactory(features -> {
			NetworkBeacon beacon = features.getValue();
			return new SimpleStringProperty(String.valueOf(beacon.getRssi()));
		});

		// Define service and task to scan the networks in background.
		scanNetworksService = new Service<Void>() {

			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {

					@Override
					protected Void call() throws Exception {
						// Scan networks.
						ArrayList<NetworkBeacon> networks = xbeeDevice.scanNetworks(true);
						// This runs on the background worker thread, so the dialog, the table items
						// and the node visibility are changed on the JavaFX thread.
						Platform.runLater(() -> {
							if (networks.isEmpty()) // No networks found, notify the user.
								XBNAAddon.openInformation(XBNAAddon.getBundle().getString("wizard.network.no_networks_found.title"), 
										XBNAAddon.getBundle().getString("wizard.network.no_networks_found.message"), wizard.getStage());
							else
								networksTable.getItems().addAll(networks);
						
							// Update the UI.
							scanningProgress.setVisible(false);
							refreshNetworksButton.setVisible(true);
						});
						
						return null;
					}
				};
			}
		};
		// On failure listener.
		scanNetworksService.setOnFailed(event -> {
			// Runs on the JavaFX thread when scanNetworks throws; the progress indicator and
			// button are restored here because call() never reached its own UI update.
			XBNAAddon.openError(XBNAAddon.getBundle().getString("error.wizard.network.scanning_network.title"),
					XBNAAddon.getBundle().getString("error.wizard.network.scanning_network.description"), wizard.getStage());
			// Update the UI.
			scanningProgress.setVisible(false);
			refreshNetworksButton.setVisible(true);
		});
		
	}

	/* (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#pageVisible()
	 */
	@Override
	protected void pageVisible() {
		// Get the XBee device from the wizard.
		xbeeDevice = networkWizard.getXBeeDevice();
		// Clear table
		networksTable.getItems().clear();
		// The scan starts every time the page is shown, so returning to this page discards earlier
		// results.
		refreshNetworksButton.setVisible(false);
		scanningProgress.setVisible(true);
		// pageVisible can be called before initialize has created the service, so it is only
		// restarted once it exists.
		if (scanNetworksService != null)
			scanNetworksService.restart();

		super.pageVisible();
	}

	/* (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#validatePage()
	 */
	@Override
	public boolean validatePage() {
		String errorMessage = null;
		
		NetworkBeacon selectedItem = networksTable.getSelectionModel().getSelectedItem();
		// A network is accepted only if it is selected and its beacon allows joining.
		if (selectedItem == null) // Nothing is selected.
			errorMessage = XBNAAddon.getBundle().getString("error.wizard.network.select_network");
		else if (!selectedItem.allowsJoining()) // The selected network do NOT allows joining devices.
			errorMessage = XBNAAddon.getBundle().getString("error.wizard.network.network_not_joining");

		// Error message.
		if (errorMessage != null) {
			setErrorMessage(errorMessage);
			setPageComplete(false);
			return false;
		}

		// Everything was OK.
		setErrorMessage(null);
		setPageComplete(true);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#canFinish()
	 */
	@Override
	public boolean canFinish() {
		return true;
	}

	/**
	 * Returns the selected network parameters.
	 * 
	 * @return The selected network parameters.
	 */
	public NetworkBeacon getSelectedNetwork() {
		// Reads the live selection, so it returns null if the table has since been cleared by a
		// rescan.
		return networksTable.getSelectionModel().getSelectedItem();
	}

	/**
	 * Returns whether the selected network requires authentication or not.
	 * 
	 * @return {@code true} if the selected networks requires authentication, {@code false} otherwise.
	 */
	public boolean requiresAuth() {
		// Callers should also read the key and options fields only when this is true; those fields
		// keep their text while disabled.
		return requiresAuthBox.isSelected();
	}

	/**
	 * Returns the encryption key of the selected network.
	 * 
	 * @return The encryption key entered for the selected network.
	 */
	public String getEncryptionKey() {
		return encryptionKeyField.getText();
	}

	/**
	 * Returns the encryption options of the selected network.
	 * 
	 * @return The encryption options entered for the selected network.
	 */
	public String getEncryptionOptions() {
		return encryptionOptionsField.getText();
	}
}
