package com.pelviza.xbna.app.view;

import com.pelviza.xbna.app.models.CloseAppResult;

import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

/**
 * Controller class for the Close application dialog layout.
 *
 */
public class CloseAppDialogController {

	@FXML
	private AnchorPane dialogPane;

	/**
	 * Closing the window without either button leaves CANCEL as the result.
	 */
	private CloseAppResult dialogResult = CloseAppResult.CANCEL;

	/**
	 * Handles the Exit button pressed action.
	 */
	@FXML
	private void handleExitPressed() {
		// The result is set before closing so it is ready when the caller reads it after the
		// window closes.
		dialogResult = CloseAppResult.EXIT;
		closeDialog();
	}

	/**
	 * Handles the Cancel button pressed action.
	 */
	@FXML
	private void handleCancelPressed() {
		dialogResult = CloseAppResult.CANCEL;
		closeDialog();
	}

	/**
	 * Gets the result of the dialog, how was the dialog closed.
	 * 
	 * @return How was the dialog closed.
	 */
	public CloseAppResult getDialogResult() {
		return dialogResult;
	}

	/**
	 * Close the dialog.
	 */
	private void closeDialog() {
		((Stage)dialogPane.getScene().getWindow()).close();
	}
}
