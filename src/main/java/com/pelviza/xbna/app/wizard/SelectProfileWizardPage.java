package com.pelviza.xbna.app.wizard;

import com.pelviza.efx.wizard.EFXWizardPage;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.tools.ZIPProfileParser;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.xbee.operations.RemoteFirmwareUpdater;

import java.io.File;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * 
 * Select Profile wizard page.
 *
 */
public class SelectProfileWizardPage extends EFXWizardPage {

	// Variables.
	private static final String EXTENSION_XPRO = "*.xpro";

	private XBeeProfile xbeeProfile = null;
	/**
	 * Extraction directory, unique per page instance through the millisecond timestamp; it is
	 * reused on every reparse.
	 */
	private String destProfilePath = XBNAAddon.PROFILE_TEMP_DIR + "/" + System.currentTimeMillis();

	private boolean initialized = false;
	/**
	 * Starts true so the first validation parses whatever path is present.
	 */
	private boolean profilePathChanged = true;
	/**
	 * Error of the last check of the path, kept while the path does not change.
	 */
	private String errorMessage = null;

	@FXML
	private TextField profilePathTextField;

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#initialize()
	 */
	@Override
	public void initialize() {
		profilePathTextField.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				profilePathChanged = true;
				validatePage();
			}
		});
		initialized = true;
	}

	/* (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#validatePage()
	 */
	@Override
	public boolean validatePage() {

		// Guards against validation before FXML injection and listener setup have completed.
		if (profilePathTextField == null || !initialized)
			return false;

		// If the path has changed, perform checks.
		if (profilePathChanged) {

			errorMessage = null;
			// Dropped first so a failed or empty path never leaves the previous profile available.
			xbeeProfile = null;

			String profilePath = profilePathTextField.getText();

			// Delete previous files if they exist.
			FileUtils.delete(new File(destProfilePath));

			if (profilePath == null || profilePath.length() == 0)
				errorMessage = XBNAAddon.getBundle().getString("error.wizard.add_profile.select_profile");
			else {
				File file = new File(profilePath);
				if (!file.exists())
					errorMessage = XBNAAddon.getBundle().getString("error.wizard.add_profile.profile_not_exists");
				else {
					try {
						// Parse the profile and populate the internal fields.
						xbeeProfile = ZIPProfileParser.parseProfile(profilePath, new File(destProfilePath));

						// Check if the radio supports remote firmware update if the flash functionality is selected.
						if ((xbeeProfile.getFlashRadioFirmwareAction() == FlashFirmwareAction.FLASH_ALWAYS ||
								xbeeProfile.getFlashRadioFirmwareAction() == FlashFirmwareAction.FLASH_DIFFERENT) &&
								!RemoteFirmwareUpdater.isFirmwareUpdateSupported(XBNAAddon.getLocalXBee())){
							// Only the flash actions ALWAYS and DIFFERENT need the local XBee to
							// support remote firmware update.
							errorMessage = XBNAAddon.getBundle().getString("error.wizard.add_profile.update_not_supported_local");
						}

					} catch (ParsingException e) {
						errorMessage = e.getMessage();
					}
				}
			}

			// Reset the flag.
			profilePathChanged = false;
		}

		// Error message.
		setErrorMessage(errorMessage);
		// When the path is unchanged, errorMessage is still the one of its last check.
		if (errorMessage != null) {
			setPageComplete(false);
			return false;
		}

		// Everything was OK.
		setPageComplete(true);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#canFinish()
	 */
	@Override
	public boolean canFinish() {
		return false;
	}

	/**
	 * Called when the browse profile button was pressed.
	 * 
	 * <p>It will show a file chooser to locate the profile to load.</p>
	 */
	@FXML
	private void browseButtonPressed() {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(XBNAAddon.getBundle().getString("wizard.add_profile.browse_profile"));
		chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(XBNAAddon.getBundle().getString(
				"wizard.add_profile.filter_xpro"), EXTENSION_XPRO));
		// Open dialog and update text with the given file path if it is not null.
		AppLogger.logInfo("FileChooser generated to select a Profile.", getClass());
		File file = chooser.showOpenDialog(profilePathTextField.getScene().getWindow());
		if (file != null)
			profilePathTextField.setText(file.getAbsolutePath());
	}

	/**
	 * Returns the zip profile.
	 * 
	 * @return The zip profile, {@code null} if the path was invalid.
	 */
	public XBeeProfile getXBeeProfile() {
		// Can be non-null even when validation failed, for example when parsing succeeded but
		// firmware update is not supported.
		return xbeeProfile;
	}

	public String getDestProfilePath() {
		return destProfilePath;
	}

}
