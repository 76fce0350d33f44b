package com.pelviza.xbna.app.wizard;

import com.pelviza.efx.wizard.EFXWizardPage;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.stage.FileChooser;

/**
 * 
 * Load network file wizard page.
 *
 */
public class LoadNetworkWizardPage extends EFXWizardPage {
	
	// Constants.
	private static final String EXTENSION_XNET = "*.xnet";

	// Variables.
	@FXML
	private TextField networkPathTextField;

	/**
	 * Null until a valid path is entered or preloaded from the wizard; cleared again when the text
	 * field is emptied.
	 */
	private File networkFile;

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#initialize()
	 */
	@Override
	public void initialize() {

		// Assumes this page is only hosted by a ScanNetworkWizard; any other wizard type throws
		// ClassCastException here.
		ScanNetworkWizard wizard = (ScanNetworkWizard)this.wizard;
		if (wizard.getNetworkFile() != null) {
			networkFile = wizard.getNetworkFile();
			networkPathTextField.setText(networkFile.getAbsolutePath());
		}

		// Every edit revalidates, so the page completion state and networkFile track the text
		// field.
		networkPathTextField.textProperty().addListener((obs, oldVal, newVal) -> {
			validatePage();
		});
	}

	@Override
	protected void pageVisible() {
		super.pageVisible();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#validatePage()
	 */
	@Override
	public boolean validatePage() {
		String errorMessage = null;

		// If a path is given, check that it is an existing network file.
		if (!networkPathTextField.getText().isEmpty()) {
			File file = new File(networkPathTextField.getText());
			// The check is case-insensitive, so "NET.XNET" passes, and a directory or missing path
			// fails even with the right suffix.
			if (!file.isFile() || !file.getName().toLowerCase().endsWith(".xnet")) {
				errorMessage = XBNAAddon.getBundle().getString("error.wizard.network.file_not_exists");
			}
		}

		// Error message.
		if (errorMessage != null) {
			setErrorMessage(errorMessage);
			setPageComplete(false);
			return false;
		}
		
		// Only reached when the path is empty or valid, so networkFile is either null or an
		// existing .xnet file.
		networkFile = networkPathTextField.getText().isEmpty() ? null : new File(networkPathTextField.getText());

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
		// An empty path is valid, so the wizard may finish without any network file.
		return true;
	}

	/**
	 * Called when the browse network button was pressed.
	 * 
	 * <p>It will show a file chooser to locate the network file to load.</p>
	 */
	@FXML
	private void browseButtonPressed() {
		
		FileChooser chooser = new FileChooser();
		chooser.setTitle(XBNAAddon.getBundle().getString("wizard.network.browse_network"));
		chooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(XBNAAddon.getBundle().getString(
				"export.filter_xnet"), EXTENSION_XNET));
		AppLogger.logInfo("FileChooser generated to select a network.", getClass());
		File file = chooser.showOpenDialog(networkPathTextField.getScene().getWindow());
		// A cancelled dialog returns null and leaves the current path unchanged.
		if (file != null)
			networkPathTextField.setText(file.getAbsolutePath());
	}

	/**
	 * Returns the network file.
	 * 
	 * @return Network file.
	 */
	public File getNetwork() {
		return networkFile;
	}
}
