/*
 * Fills the About window's text flow with a localized message built from the add-on's version and
 * build ID, and closes that window when Close is pressed.
 */
package com.pelviza.xbna.app.view;

import com.pelviza.xbna.app.addon.XBNAAddon;

import java.text.MessageFormat;

import javafx.fxml.FXML;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

public class AboutController {

	@FXML
	private TextFlow aboutTextFlow;
	
	/**
	 * Initializes the controller object.
	 */
	@FXML
	public void initialize() {
		// The bundle's about.text pattern gets the version as {0} and the build ID as {1}.
		Text text = new Text(MessageFormat.format(
				XBNAAddon.getBundle().getString("about.text"),
				XBNAAddon.getVersion(), XBNAAddon.getBuildID()));
		aboutTextFlow.getChildren().add(text);
	}
	
	/**
	 * Handles the action of the Close button.
	 */
	@FXML
	public void handleClose() {
		((Stage)aboutTextFlow.getScene().getWindow()).close();
	}
	
}
