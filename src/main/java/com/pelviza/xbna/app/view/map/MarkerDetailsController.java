/*
 * Fills a details panel with the fields of one NetworkDevice. Values are copied as plain text
 * rather than bound, so the panel does not follow later device changes until updateMarkerInfo is
 * called again. Each update first resets every label to the placeholder text, so a null device
 * leaves a blank panel instead of the previous device's values.
 */
package com.pelviza.xbna.app.view.map;

import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.DeviceRole;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.utils.ImagesBundle;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

public class MarkerDetailsController {
	
	@FXML private Label macAddressLabel;
	@FXML private Label roleLabel;
	@FXML private Label nodeIDLabel;
	@FXML private Label nwkAddressLabel;
	@FXML private Label fwVersionLabel;
	@FXML private Label hwVersionLabel;
	@FXML private Label posXLabel;
	@FXML private Label posYLabel;
	@FXML private ImageView roleImageView;

	@FXML
	private void initialize() {
		
		// The panel shows placeholders before any device is selected.
		this.resetValues();
	}
	
	/**
	 * Resets the value of all labels to the text used when there is no value.
	 */
	public void resetValues() {
		
		macAddressLabel.setText(XBNAAddon.getBundle().getString("general.empty"));
		roleLabel.setText(XBNAAddon.getBundle().getString("general.empty"));
		nodeIDLabel.setText(XBNAAddon.getBundle().getString("general.empty"));
		nwkAddressLabel.setText(XBNAAddon.getBundle().getString("general.empty"));
		fwVersionLabel.setText(XBNAAddon.getBundle().getString("general.empty"));
		hwVersionLabel.setText(XBNAAddon.getBundle().getString("general.empty"));
		posXLabel.setText(XBNAAddon.getBundle().getString("general.empty"));
		posYLabel.setText(XBNAAddon.getBundle().getString("general.empty"));
		// The unknown-role icon serves as the placeholder image, in the same way as the empty text
		// for the labels.
		roleImageView.setImage(ImagesBundle.getImage(DeviceRole.UNKNOWN.getImagePath()));
	}
	
	/**
	 * Updates the labels that contain the information of the given device.
	 * 
	 * @param device NetworkDevice from which to get the information
	 */
	public void updateMarkerInfo(NetworkDevice device) {
		
		// Resetting first means a null device clears what the previous device set.
		this.resetValues();
		if (device == null)
			return;
		
		macAddressLabel.setText(device.getMacAddress());
		// Both the role name here and the role icon below come from getRole, so a device must have
		// a non-null role.
		roleLabel.setText(device.getRole().getName());
		nodeIDLabel.setText(device.getNodeId());
		nwkAddressLabel.setText(device.getNwkAddress());
		fwVersionLabel.setText(device.getFwVersion());
		hwVersionLabel.setText(device.getHwVersion());
		// getLocation must be non-null. Each coordinate is turned into text with String.valueOf.
		posXLabel.setText(String.valueOf(device.getLocation().getPosX()));
		posYLabel.setText(String.valueOf(device.getLocation().getPosY()));
		roleImageView.setImage(ImagesBundle.getImage(device.getRole().getImagePath()));
	}

}
