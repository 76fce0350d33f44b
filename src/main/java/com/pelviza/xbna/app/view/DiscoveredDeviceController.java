package com.pelviza.xbna.app.view;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.DeviceRole;
import com.pelviza.xbna.app.utils.ImagesBundle;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;

/**
 * Controller that builds the graphic shown for a discovered XBee device.
 * 
 */
public class DiscoveredDeviceController {

	// Constants.
	private static final String FXML_LAYOUT = "/com/pelviza/xbna/app/view/DiscoveredDeviceLayout.fxml";

	@FXML
	private AnchorPane xbeeItemPane;
	@FXML
	private Label nameLabel;
	@FXML
	private Label protocolLabel;
	@FXML
	private Label macLabel;
	@FXML
	private Label portLabel;
	@FXML
	private ImageView protocolImageView;

	/**
	 * Constructor.
	 * 
	 * <p>Instantiates a new {@code DiscoveredDeviceController} object for the given
	 * {@code XBeeDevice}.</p>
	 * 
	 * @param device {@link XBeeDevice} instance to create {@code DiscoveredDeviceController}.
	 */
	public DiscoveredDeviceController(XBeeDevice device) {
		// load the FXML layout for the controller.
		final FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_LAYOUT), XBNAAddon.getBundle());
		// Set this class as the controller.
		loader.setController(this);
		// If the layout fails to load, the error is logged and the fields stay unset, so
		// getGraphic returns null.
		try {
			loader.load();
		} catch (IOException ioe) {
			AppLogger.logError(ioe.getMessage(), ioe, getClass());
			return;
		}

		// Initialize the controller graphic elements.
		protocolImageView.setImage(ImagesBundle.getImage(
				DeviceRole.get(device.getDeviceType()).getImagePath()));
		// Each label reads one field of the device; the protocol label combines protocol and mode,
		// for example "Zigbee (API)".
		nameLabel.setText(device.getNodeIdentifier());
		protocolLabel.setText(String.format("%s (%s)", device.getXBeeProtocol().getDescription(),
				device.getMode().getDescription()));
		macLabel.setText(device.getAddressString());
		portLabel.setText(device.getXBeeInterface().toString());
	}

	/**
	 * @return The XBee item graphic.
	 */
	@FXML
	public Node getGraphic() {
		return xbeeItemPane;
	}
}
