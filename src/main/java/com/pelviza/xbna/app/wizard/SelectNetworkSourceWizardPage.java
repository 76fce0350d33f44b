package com.pelviza.xbna.app.wizard;

import com.pelviza.efx.wizard.EFXWizardPage;
import com.pelviza.xbna.app.addon.XBNAAddon;

import javafx.fxml.FXML;
import javafx.scene.control.Button;

/**
 * 
 * Select network source wizard page.
 *
 */
public class SelectNetworkSourceWizardPage extends EFXWizardPage {
	
	// Variables.
	@FXML
	private Button xbeeButton;

	@FXML
	private Button searchButton;

	/**
	 * -1 means no choice has been made on this visit, 0 means the XBee device and 1 means search.
	 */
	private int selected = -1;

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#initialize()
	 */
	@Override
	public void initialize() {

		xbeeButton.setOnAction(event -> {
			selected = ScanNetworkWizard.NW_SOURCE_XBEE;
			// The choice is recorded before advancing, so the validation triggered by Next sees
			// it.
			wizard.handleNextButtonPressed();
		});

		searchButton.setOnAction(event -> {
			selected = ScanNetworkWizard.NW_SOURCE_SEARCH;
			wizard.handleNextButtonPressed();
		});
	}

	@Override
	protected void pageVisible() {
		// The choice is reset on every visit, so going back requires clicking an option again.
		selected = -1;
		super.pageVisible();
	}

	/* (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#validatePage()
	 */
	@Override
	public boolean validatePage() {
		String errorMessage = null;

		if (selected == -1) // If no option is selected, display an error message.
			errorMessage = XBNAAddon.getBundle().getString("error.wizard.network.select_source");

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
		// This page never ends the wizard; a source must be chosen and the next page reached.
		return false;
	}

	/**
	 * Returns the option selected by the user.
	 * 
	 * @return 0 if XBee Device option was selected, 1 if search networks option was selected.
	 */
	public int getNetworkSource() {
		return selected;
	}
}
