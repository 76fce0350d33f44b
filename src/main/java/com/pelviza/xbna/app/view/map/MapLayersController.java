/*
 * Builds the floating panel for one static map. The constructor loads the FXML layout with this
 * object as its controller, and only then calls initializeControls, because that method uses the
 * injected fields. The panel shows the map's name and lists its layers in cells that can be
 * reordered by drag and drop. While a drag is running, the cells share the outer sourceIndex and
 * autoScrollThread fields. The edit, remove and add-layer buttons update the addon's static map
 * list and then save it through MapPreferencesManager.
 */
package com.pelviza.xbna.app.view.map;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.MapLayer;
import com.pelviza.xbna.app.models.StaticMap;
import com.pelviza.xbna.app.preferences.MapPreferencesManager;
import com.pelviza.xbna.app.utils.AutoScrollableNodeThread;
import com.pelviza.xbna.app.utils.MapUtils;
import com.lynden.gmapsfx.javascript.JavaFxWebEngine;
import com.lynden.gmapsfx.javascript.JavascriptRuntime;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.eclipse.e4.core.services.events.IEventBroker;

public class MapLayersController {
	
	private static final String FXML_LAYOUT = "/com/pelviza/xbna/app/view/map/MapLayersLayout.fxml";
	/**
	 * Preferred height that the layer box grows to when the mouse enters the panel; it shrinks
	 * back to 0 when the mouse leaves.
	 */
	private static final int EXPANDABLE_HEIGHT = 150;
	private static final int CELL_FIXED_HEIGHT = 25;
	/**
	 * Marks the dragboard content as a layer row, so the drop handlers only accept drags that
	 * started in a layer cell.
	 */
	private static final DataFormat DATA = new DataFormat("LAYER_ROW");
	
	private static final double OPACITY_IN = 1.0;
	private static final double OPACITY_OUT = 0.4;
	
	/**
	 * Wait after the mouse leaves before the fade and collapse start; entering again within this
	 * time stops both.
	 */
	private static final int TRANSITION_DELAY = 2000; // 2 seconds.
	private static final int TRANSITION_DURATION = 200; // 0.2 seconds.
	
	private static final String STYLE_LAYER_CELL = "layer-cell";
	private static final String STYLE_LAYER_CELL_UP = "layer-cell-up";
	private static final String STYLE_LAYER_CELL_DOWN = "layer-cell-down";
		
	@FXML
	private VBox parentPane;
	@FXML
	private VBox expandableBox;
	@FXML
	private Label nameLabel;
	@FXML
	private HBox buttonsBox;
	@FXML
	private ImageView expandImage;
	
	@FXML
	private ListView<MapLayer> layersList;
	
	// References.
	private StaticMap map;
	
	// Controls.
	private FadeTransition transition;
	private KeyValue keyValueHeight;
	private Timeline timeline;
	
	// Drag and drop.
	private class LayerCell extends ListCell<MapLayer> {

		public LayerCell() {
			super();
			
			// Named reference to this cell, used by the handlers to read the cell's current index.
			LayerCell cell = this;
			
			// Drag detected.
			setOnDragDetected(e -> {
				
				// Empty cells start no drag, and neither does a list with fewer than two layers,
				// since nothing could be reordered.
				if ((getItem() == null) || (getListView().getItems().size() < 2)) return;
				
				Dragboard db = startDragAndDrop(TransferMode.MOVE);

				ClipboardContent content = new ClipboardContent();
				content.put(DATA, getItem());
				db.setContent(content);
				
				// Stored in the outer field so that the other cells' over, enter and exit handlers
				// can ignore the cell the drag started from.
				sourceIndex = getIndex();
				
				e.consume();
			});
			
			// Drag over.
			setOnDragOver(e -> {
				// Keeps the panel open during a drag by stopping a pending fade or collapse.
				if (transition != null) transition.stop();
				if (timeline != null) timeline.stop();
				// A MOVE is accepted only onto a different cell that carries layer data; the
				// origin cell rejects it.
				if (sourceIndex != cell.getIndex() && e.getDragboard().hasContent(DATA)) {
					e.acceptTransferModes(TransferMode.MOVE);
				}
				e.consume();
			});
			
			// Drag entered.
			setOnDragEntered(e -> {
				if (sourceIndex != cell.getIndex() && e.getDragboard().hasContent(DATA)) {
					// The arrow style comes from the selected index compared with the hovered
					// item's index: with row 3 selected, hovering row 1 gives the up style and
					// hovering row 5 gives the down style.
					int sourceIndex = getListView().getSelectionModel().getSelectedIndex();
					int targetIndex = getListView().getItems().indexOf(getItem());
					this.getStyleClass().removeAll(STYLE_LAYER_CELL, STYLE_LAYER_CELL_UP, STYLE_LAYER_CELL_DOWN);
					this.getStyleClass().add(sourceIndex > targetIndex ? STYLE_LAYER_CELL_UP : STYLE_LAYER_CELL_DOWN);
				}
			});
			
			// Drag exited.
			setOnDragExited(e -> {
				if (sourceIndex != cell.getIndex() && e.getDragboard().hasContent(DATA)) {
					// Puts back the base style that the enter handler replaced.
					this.getStyleClass().removeAll(STYLE_LAYER_CELL, STYLE_LAYER_CELL_UP, STYLE_LAYER_CELL_DOWN);
					this.getStyleClass().add(STYLE_LAYER_CELL);
				}
			});
			
			// Drag dropped.
			setOnDragDropped(e -> {
				
				// A drop on an empty cell does nothing and is not reported as completed.
				if (getItem() == null) return;
				
				Dragboard db = e.getDragboard();
				boolean success = false;
				
				if (db.hasContent(DATA)) {
					
					ObservableList<MapLayer> items = getListView().getItems();
					MapLayer draggedItem = (MapLayer) db.getContent(DATA);
					int sourceIndex = getListView().getSelectionModel().getSelectedIndex();
					int targetIndex = items.indexOf(getItem());
					// Checked before the list is changed, because the writes below can change
					// which layer is selected.
					boolean isSourceElementSelected = map.getSelectedLayer().equals(draggedItem);
					
					// Shifts the rows between source and target by one place. For source 1 and
					// target 3, items[1]=items[2] and items[2]=items[3], then items[3] gets the
					// dragged layer. Moving upward mirrors this.
					if (targetIndex > sourceIndex) {
						for (int i = sourceIndex; i < targetIndex; i++) {
							items.set(i, items.get(i + 1));
						}
					} else {
						for (int i = sourceIndex; i > targetIndex; i--) {
							items.set(i, items.get(i - 1));
						}
					}
					
					items.set(targetIndex, draggedItem);
					// Selecting the new row keeps the selected index equal to the dragged layer's
					// position, which the enter handler relies on for direction.
					getListView().getSelectionModel().select(targetIndex);
					
					// Keep the dragged layer as the selected one if it was.
					if (isSourceElementSelected) {
						map.setSelectedLayer(draggedItem);
					}
					
					success = true;
				}
				
				// Reports failure when the dragboard held no layer data.
				e.setDropCompleted(success);
				e.consume();
			});
		}
		
		@Override
		protected void updateItem(MapLayer item, boolean empty) {
			super.updateItem(item, empty);
			
			// Cells are reused by the list, so empty ones must drop any old graphic.
			if (empty || item == null) {
				setText(null);
				setGraphic(null);
			} else {
				// Each update builds a new LayerItemController for the layer's row graphic.
				setGraphic(new LayerItemController(map, item).getGraphic());
			}
		}
	}
	/**
	 * Non-null only while an edge auto-scroll is running. The DRAG_OVER and DRAG_EXITED filters
	 * below create and stop it.
	 */
	private AutoScrollableNodeThread autoScrollThread = null;
	
	// Index of the source drag layer.
	private int sourceIndex = -1;
	
	/**
	 * May be null; every use checks for null and for isInitialized first.
	 */
	private DynamicMapController dynamicMapController;

	public MapLayersController(StaticMap map, DynamicMapController dynamicMapController) {
		
		super();
		
		// Store the reference to the static map.
		this.map = map;
		this.dynamicMapController = dynamicMapController;
		
		// Load the layout of the controller.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_LAYOUT), XBNAAddon.getBundle());
		// Makes the loader inject the @FXML fields into this instance and bind the handle methods
		// to it.
		loader.setController(this);
		
		try {
			loader.load();
		} catch (IOException ioe) {
			AppLogger.logError(ioe.getMessage(), ioe, getClass());
			// If loading fails, the controls are never set up and getGraphic returns null.
			return;
		}
		
		// Initialize the controls.
		initializeControls();
	}
	
	/**
	 * Initializes the controls of the dialog.
	 */
	private void initializeControls() {
		
		// Name.
		nameLabel.textProperty().bind(map.nameProperty());
		
		// List.
		layersList.setFixedCellSize(CELL_FIXED_HEIGHT);
		layersList.setCellFactory(param -> {
			return new LayerCell(); 
		});
		layersList.setItems(map.getLayers());
		// A primary click copies the list's current selection into the map's selected layer.
		layersList.setOnMouseClicked(event -> {
			if (event.getButton().equals(MouseButton.PRIMARY)) {
				map.setSelectedLayer(layersList.getSelectionModel().getSelectedItem());
			}
		});
		// Auto-scrolling handlers.
		layersList.addEventFilter(DragEvent.DRAG_EXITED, event -> {
			if (autoScrollThread != null) {
				autoScrollThread.stopScrolling();
				autoScrollThread = null;
			}
		});
		layersList.addEventFilter(DragEvent.DRAG_OVER, event -> {
			// A 20-pixel band at each edge controls scrolling. For bounds 0 to 300, y below 20
			// scrolls up, y above 280 scrolls down, and anything between stops scrolling. The null
			// checks keep at most one thread running.
			double extremeThreshold = 20;
			double pos = event.getY();
			Bounds bounds = layersList.getLayoutBounds();
			double upExtreme = bounds.getMinY() + extremeThreshold;
			double downExtreme = bounds.getMaxY() - extremeThreshold;
			if (pos < upExtreme) {
				if (autoScrollThread == null) {
					autoScrollThread = new AutoScrollableNodeThread(layersList);
					autoScrollThread.scrollUp();
					autoScrollThread.start();
				}
			} else if (pos > downExtreme) {
				if (autoScrollThread == null) {
					autoScrollThread = new AutoScrollableNodeThread(layersList);
					autoScrollThread.scrollDown();
					autoScrollThread.start();
				}
			} else {
				if (autoScrollThread != null) {
					autoScrollThread.stopScrolling();
					autoScrollThread = null;
				}
			}
		});
		
		// Main pane.
		parentPane.setOpacity(OPACITY_OUT);
		expandableBox.setVisible(false);
		expandableBox.setPrefHeight(0);
		expandImage.setVisible(true);
		buttonsBox.setVisible(false);
		
		// Animation.
		transition = new FadeTransition(Duration.millis(TRANSITION_DURATION), parentPane);
		transition.setDelay(Duration.millis(TRANSITION_DELAY));
		transition.setFromValue(OPACITY_IN);
		transition.setToValue(OPACITY_OUT);
		transition.setAutoReverse(true);
		
		// On enter, stops any pending fade or collapse and shows the panel at full opacity. It
		// then grows the box to 150 pixels over 0.2 seconds. Stopping the old timeline keeps its
		// onFinished from hiding the box.
		parentPane.setOnMouseEntered(event -> {
			transition.stop();
			parentPane.setOpacity(OPACITY_IN);
			expandImage.setVisible(false);
			buttonsBox.setVisible(true);
			if (timeline != null) {
				timeline.stop();
			}
			keyValueHeight = new KeyValue(expandableBox.prefHeightProperty(), EXPANDABLE_HEIGHT);
			timeline = new Timeline();
			timeline.getKeyFrames().add(new KeyFrame(Duration.millis(TRANSITION_DURATION), keyValueHeight));
			expandableBox.setVisible(true);
			timeline.play();
		});
		
		// On exit, after 2 seconds the panel fades and the box shrinks to 0. The box and buttons
		// are hidden only when the shrink finishes, so a quick re-entry leaves them visible.
		parentPane.setOnMouseExited(event -> {
			transition.play();
			keyValueHeight = new KeyValue(expandableBox.prefHeightProperty(), 0);
			timeline = new Timeline();
			timeline.getKeyFrames().add(new KeyFrame(Duration.millis(TRANSITION_DURATION), keyValueHeight));
			timeline.setDelay(Duration.millis(TRANSITION_DELAY));
			timeline.setOnFinished(e -> {
				expandableBox.setVisible(false);
				expandImage.setVisible(true);
				buttonsBox.setVisible(false);
			});
			timeline.play();
		});
		
		// Process clicks out of list and clear selection.
		XBNAAddon.getMainStage().getScene().addEventFilter(MouseEvent.MOUSE_CLICKED, e -> {
			Node node = e.getPickResult().getIntersectedNode();
			while (node != null && !(node instanceof ListCell)) {
				node = node.getParent();
			}
				
			if (node == null || (node instanceof ListCell && ((ListCell)node).isEmpty())) {
				layersList.getSelectionModel().clearSelection();
			}
		});
	}
	
	/**
	 * Action performed when the edit static map button is pressed.
	 */
	@FXML
	private void handleEditMapPressed() {
		StaticMapDialog dialog = new StaticMapDialog(map);
		dialog.show(XBNAAddon.getMainStage());
		
		// Set the web engine of the dynamic map as the default one again
		// once the dialog is closed.
		if (dynamicMapController != null && dynamicMapController.isInitialized())
			JavascriptRuntime.setDefaultWebEngine(new JavaFxWebEngine(dynamicMapController.getMapEngine()));
		
		// A non-null result replaces the equal entry in the addon's static map list, or is
		// appended if there is none. The list is then saved and the dynamic map's marker for it is
		// updated.
		if (dialog.getStaticMap() != null) {
			int index = XBNAAddon.getStaticMaps().indexOf(dialog.getStaticMap());
			if (index != -1)
				XBNAAddon.getStaticMaps().set(index, dialog.getStaticMap());
			else
				XBNAAddon.getStaticMaps().add(dialog.getStaticMap());
			MapPreferencesManager.updateStaticMapsList();
			if (dynamicMapController != null && dynamicMapController.isInitialized())
				dynamicMapController.updateStaticMapMarker(dialog.getStaticMap());
		}
	}
	
	/**
	 * Action performed when the remove static map button is pressed.
	 */
	@FXML
	private void handleRemoveMapPressed() {
		
		// After the user confirms, sends a REMOVE_STATIC_MAP event with this map under the "MAP"
		// key. Event subscribers do the removal; IEventBroker.send delivers synchronously.
		if (XBNAAddon.openQuestion(XBNAAddon.getBundle().getString("question.remove_static_map_title"), 
				MessageFormat.format(XBNAAddon.getBundle().getString("question.remove_static_map_message"), map.getName()))) {
			HashMap<String, Object> params = new HashMap<>();
			params.put("MAP", map);
			XBNAAddon.getEclipseContext().get(IEventBroker.class).send("REMOVE_STATIC_MAP", params);
		}
	}
	
	/**
	 * Handler of the action performed when the "Add Layer" button is pressed on the
	 * layers list of a static map previously added to the map view.
	 * 
	 * @see StaticMapDialog#loadLayers()
	 */
	@FXML
	private void handleAddLayerPressed() {
		
		List<MapLayer> loadedLayers = StaticMapDialog.loadLayers();
		
		// If no layers were loaded, the map and preferences stay unchanged.
		if (loadedLayers.isEmpty()) return;
		
		int index = XBNAAddon.getStaticMaps().indexOf(map);
		
		for (MapLayer ml : loadedLayers) {
			// Each name is made unique against the list, which by then already holds this batch's
			// earlier layers.
			ml.setName(MapUtils.getUniqueLayerName(ml, map.getLayers()));
			map.getLayers().add(ml);
		}
		
		// The first loaded layer becomes the selected one.
		map.setSelectedLayer(loadedLayers.get(0));
		
		// Writes the map back at the index found before the layers were added, then saves the
		// list.
		XBNAAddon.getStaticMaps().set(index, map);
		MapPreferencesManager.updateStaticMapsList();
	}
	
	/**
	 * Returns the graphics node of this controller.
	 * 
	 * @return Graphics node of the controller.
	 */
	public Node getGraphic() {
		// Null if the layout failed to load in the constructor.
		return parentPane;
	}
}
