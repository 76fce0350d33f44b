package com.pelviza.xbna.app.view.map;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.MapLayer;
import com.pelviza.xbna.app.models.StaticMap;

import java.io.IOException;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;

/**
 * Control class for the items of the map layers list. 
 */
public class LayerItemController {

	// Constants.
	private static final String FXML_LAYOUT = "/com/pelviza/xbna/app/view/map/LayerItemLayout.fxml"; //$NON-NLS-1$

	private static final String STYLE_SELECTED = "selected-layer"; //$NON-NLS-1$
	
	// FXML variables.
	@FXML
	private GridPane parentPane;
	@FXML
	private Label nameLabel;
	@FXML
	private ImageView warningImage;

	/**
	 * Class constructor. Instantiates a new {@code LayerItemController} with the given parameters.
	 * 
	 * @param map map which contains given layer.
	 * @param layer layer for this graphic.
	 */
	public LayerItemController(StaticMap map, MapLayer layer) {
		// Initialize the layout.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_LAYOUT), XBNAAddon.getBundle());
		// The loader uses this instance as the controller, so the layout must not declare its own
		// controller.
		loader.setController(this);
		try {
			loader.load();
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			// If loading fails, the fields stay null and getGraphic returns null.
			return;
		}
		
		// Set the layer name.
		nameLabel.setText(layer.getName());
		// The listener below only reacts to later changes, so the layer that is already selected
		// is styled here.
		if (map.getSelectedLayer() == layer)
			nameLabel.getStyleClass().add(STYLE_SELECTED);
		// The check uses reference identity; only the exact layer instance is styled. The listener
		// is never removed.
		map.selectedLayerProperty().addListener((observable, oldLayer, newLayer) -> {
			if (newLayer == layer) {
				nameLabel.getStyleClass().add(STYLE_SELECTED);
			} else {
				nameLabel.getStyleClass().remove(STYLE_SELECTED);
			}
		});
		
		// Show the warning message if layer image does not exist.
		warningImage.setVisible(!layer.getImage().exists());
		// The tooltip is always installed, but it can only be seen while the warning image is
		// visible.
		Tooltip.install(warningImage, new Tooltip(XBNAAddon.getBundle().getString("map.tooltip.image_not_found")));
	}

	/**
	 * Returns the graphic to be shown for the list item.
	 * 
	 * @return The component ({@code GridPane}) containing the graphic to be shown for the list item.
	 */
	public Node getGraphic() {
		return parentPane;
	}

}
