package com.pelviza.xbna.app.view.map;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.NetworkDevice;

import java.io.IOException;

import javafx.beans.binding.Bindings;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

/**
 * Control class for the items of the device list. 
 * This class holds the different elements that can update in the form.
 */
public class ListItemController {

	// Constants.
	private static final String FXML_LAYOUT = "/com/pelviza/xbna/app/view/map/ListItemLayout.fxml"; //$NON-NLS-1$
	
	// FXML variables.
	@FXML
	private HBox hbox;
	@FXML
	private ImageView iconImage;
	@FXML
	private ImageView reachableImage;
	@FXML
	private Label macLabel;
	@FXML
	private Label nodeIdLabel;
	@FXML
	private ImageView roleImage;
	@FXML
	private ImageView pinImage;

	/**
	 * Class constructor. Instantiates a new {@code ListItemController} with the given parameters.
	 * 
	 * @param device Holds the network device information and tells the class what to display when it updates
	 */
	public ListItemController(NetworkDevice device) {
		
		// Initialize the layout.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_LAYOUT), XBNAAddon.getBundle());
		// The layout binds its controls to this instance, which is why loading happens inside the
		// constructor.
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			// If loading fails, no bindings are made and getGraphic returns null.
			return;
		}
		// The MAC address is copied once, while the other fields below are bound and follow the
		// device.
		macLabel.setText(device.getMacAddress());
		
		// Bound properties cannot be set directly afterwards; unbind first to change them.
		nodeIdLabel.textProperty().bind(device.nodeIdProperty());
		roleImage.imageProperty().bind(device.roleImageProperty());

		// Bind the pin image to be visible and not visible depending on the location of the device.
		pinImage.visibleProperty().bind(device.locationProperty().isNotNull());

		// Bind the whole list item to be enabled/disabled depending on the prepared status of the device.
		hbox.disableProperty().bind(device.preparedProperty().not());
		// Bind icon opacity to prepared value.
		iconImage.opacityProperty().bind(Bindings.when(device.preparedProperty()).then(1).otherwise(0.6));
		// Bind to ensure reachable image is visible when not reachable and binds its opacity.
		reachableImage.visibleProperty().bind(device.reachableProperty().not());
		// Like the icon, the reachable marker dims to 0.6 while the device is not prepared, and
		// shows only when the device is unreachable.
		reachableImage.opacityProperty().bind(Bindings.when(device.preparedProperty()).then(1).otherwise(0.6));
		// Bind the opacity of the role and pin image based on the icon opacity (and then on prepared).
		roleImage.opacityProperty().bind(iconImage.opacityProperty());
		// The role and pin images follow the icon's opacity, so changing the icon binding changes
		// all three.
		pinImage.opacityProperty().bind(iconImage.opacityProperty());
	}

	/**
	 * Returns the graphic to be shown for the list item.
	 * 
	 * @return The component ({@code HBox}) containing the graphic to be shown for the list item.
	 */
	public Node getGraphic() {
		return hbox;
	}

}
