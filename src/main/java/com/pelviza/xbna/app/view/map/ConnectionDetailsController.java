package com.pelviza.xbna.app.view.map;

import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.utils.MapUtils;
import com.pelviza.xctung.network.core.model.Connection;

import java.text.MessageFormat;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

/**
 * Controller class for the pop over that is displayed when the user selects a connection.
 */
public class ConnectionDetailsController {
	
	// FXML controls.
	@FXML
	private Label sourceDestLabel;
	@FXML
	private Label sourceDestQualityLabel;
	@FXML
	private Label sourceDestStatusLabel;

	@FXML
	private Label destSourceLabel;
	@FXML
	private Label destSourceQualityLabel;
	@FXML
	private Label destSourceStatusLabel;

	/**
	 * Initializes the controller once the FXML controls have been injected.
	 */
	@FXML
	private void initialize() {
		// Runs after injection, so every label holds placeholder text before any connection is
		// shown.
		resetValues();
	}

	/**
	 * Resets the values of the details to empty default.
	 */
	public void resetValues() {
		// Both direction labels use one pattern, with source first and destination second;
		// placeholders fill both slots.
		sourceDestLabel.setText(MessageFormat.format(XBNAAddon.getBundle().getString("map.connection.source_dest"), XBNAAddon.getBundle().getString("general.empty"), XBNAAddon.getBundle().getString("general.empty"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		sourceDestQualityLabel.setText(XBNAAddon.getBundle().getString("general.empty")); //$NON-NLS-1$
		sourceDestStatusLabel.setText(XBNAAddon.getBundle().getString("general.empty")); //$NON-NLS-1$

		destSourceLabel.setText(MessageFormat.format(XBNAAddon.getBundle().getString("map.connection.source_dest"), XBNAAddon.getBundle().getString("general.empty"), XBNAAddon.getBundle().getString("general.empty"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		destSourceQualityLabel.setText(XBNAAddon.getBundle().getString("general.empty")); //$NON-NLS-1$
		destSourceStatusLabel.setText(XBNAAddon.getBundle().getString("general.empty")); //$NON-NLS-1$

		// Colours go back to the default so a colour from a previous connection does not stay on a
		// reset label.
		sourceDestLabel.setTextFill(MapUtils.CONNECTION_COLOR_DEFAULT);
		destSourceLabel.setTextFill(MapUtils.CONNECTION_COLOR_DEFAULT);
	}

	/**
	 * Updates this controller to display the information of the given connection.
	 */
	public void updateConnectionInfo(Connection connection) {
		// Reset comes first, so a null connection leaves the placeholders instead of the old
		// values.
		resetValues();

		if (connection == null)
			return;

		sourceDestLabel.setText(MessageFormat.format(XBNAAddon.getBundle().getString("map.connection.source_dest"), connection.getSourceAddress(), connection.getDestinationAddress())); //$NON-NLS-1$
		sourceDestQualityLabel.setText(connection.getLQISourceDestination());
		sourceDestStatusLabel.setText(connection.getStatusSourceDestination().getName());

		// The reverse direction reuses the same pattern with the two addresses swapped.
		destSourceLabel.setText(MessageFormat.format(XBNAAddon.getBundle().getString("map.connection.source_dest"), connection.getDestinationAddress(), connection.getSourceAddress())); //$NON-NLS-1$
		destSourceQualityLabel.setText(connection.getLQIDestinationSource());
		destSourceStatusLabel.setText(connection.getStatusDestinationSource().getName());

		// Each direction is coloured from its own numeric quality value and the connection
		// protocol.
		sourceDestLabel.setTextFill(MapUtils.determineConnectionColor(connection.getProtocol(), connection.getLQISourceDestinationValue()));
		destSourceLabel.setTextFill(MapUtils.determineConnectionColor(connection.getProtocol(), connection.getLQIDestinationSourceValue()));
	}
}
