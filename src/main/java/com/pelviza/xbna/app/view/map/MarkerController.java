/*
 * Drives one device marker on the map. JavaFX injects the image views and labels and calls
 * initialize, which sizes the marker to its image and hides both labels. updateDeviceInfo then
 * binds the marker to the device's observable properties, so later changes to the device redraw
 * the marker without further calls. The three label methods choose which label, if any, is shown.
 */
package com.pelviza.xbna.app.view.map;

import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.utils.MapUtils;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

public class MarkerController {
	
	@FXML private AnchorPane markerContainerPane;
	@FXML private ImageView markerImageView;	
	@FXML private ImageView roleImageView;
	@FXML private ImageView reachableImageView;
	@FXML private Label nodeIDLabel;
	@FXML private Label macLabel;
	
	@FXML
	private void initialize() {

		nodeIDLabel.setText(XBNAAddon.getBundle().getString("general.empty"));
		macLabel.setText(XBNAAddon.getBundle().getString("general.empty"));
		this.hideLabels();
		
		// The fit size tracks the marker image's own size, so the FXML must give this view an
		// image; otherwise getImage() returns null and this line throws.
		markerImageView.fitWidthProperty().bind(markerImageView.getImage().widthProperty());
		markerImageView.fitHeightProperty().bind(markerImageView.getImage().heightProperty());
		
		// The pane's preferred size follows the fit size, so the container is always exactly as
		// large as the marker image.
		markerContainerPane.prefWidthProperty().bind(markerImageView.fitWidthProperty());
		markerContainerPane.prefHeightProperty().bind(markerImageView.fitHeightProperty());
	}
	
	/**
	 * Updates the map marker with the given information.
	 */
	public void updateDeviceInfo(NetworkDevice device) {

		// Bind the role image of the marker to the device role image.
		roleImageView.imageProperty().bind(device.roleImageProperty());
		// The role icon shows only while the device is reachable, and the next binding shows the
		// unreachable icon only while it is not, so exactly one of the two is visible.
		roleImageView.visibleProperty().bind(device.reachableProperty());
		// Show the not reachable image only if the device is not reachable.
		reachableImageView.visibleProperty().bind(device.reachableProperty().not());
		// The MAC text is copied once rather than bound, so later MAC changes are not reflected.
		macLabel.setText(MapUtils.trimMacAddress(device.getMacAddress()));
		nodeIDLabel.textProperty().bind(device.nodeIdProperty());
		
		// Bind device opacity to the prepared value.
		markerContainerPane.opacityProperty().bind(Bindings.when(device.preparedProperty())
				.then(1.0)
				.otherwise(0.6));
	}
	
	/**
	 * Used by initialize, so a new marker starts with neither label visible.
	 */
	public void hideLabels() {
		nodeIDLabel.setVisible(false);
		macLabel.setVisible(false);
	}
	
	public void showMACLabel() {
		nodeIDLabel.setVisible(false);
		macLabel.setVisible(true);
	}
	
	public void showNodeIDLabel() {
		nodeIDLabel.setVisible(true);
		macLabel.setVisible(false);
	}
}
