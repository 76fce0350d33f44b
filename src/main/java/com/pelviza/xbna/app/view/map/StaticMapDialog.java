package com.pelviza.xbna.app.view.map;

import com.pelviza.efx.uicomponents.view.AbstractDialogController;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.Location;
import com.pelviza.xbna.app.models.MapLayer;
import com.pelviza.xbna.app.models.StaticMap;
import com.pelviza.xbna.app.utils.AutoScrollableNodeThread;
import com.pelviza.xbna.app.utils.ImagesBundle;
import com.pelviza.xbna.app.utils.MapUtils;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.MapComponentInitializedListener;
import com.lynden.gmapsfx.javascript.event.UIEventType;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;
import com.lynden.gmapsfx.service.geocoding.GeocoderStatus;
import com.lynden.gmapsfx.service.geocoding.GeocodingService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import netscape.javascript.JSObject;

/**
 * Dialog used to create or edit a static map, its layers and its optional geolocation.
 */
public class StaticMapDialog extends AbstractDialogController implements MapComponentInitializedListener {

	// Constants.
	private static final String FXML_LAYOUT = "/com/pelviza/xbna/app/view/map/StaticMapLayout.fxml";
	
	private static final int WIDTH = 460;
	private static final int HEIGHT = 490;
	private static final int MAP_HEIGHT = 200;
	
	private static final int COLUMN_WIDTH_NAME = 30;
	private static final int COLUMN_WIDTH_IMAGE = 70;
	
    private static final DataFormat DATA = new DataFormat("LAYER_CELL");
    private static final String STYLE_LAYER_CELL = "layer-cell";
    private static final String STYLE_LAYER_CELL_UP = "layer-cell-up";
    private static final String STYLE_LAYER_CELL_DOWN = "layer-cell-down";
	
	// Variables - FXML components.
	@FXML private TextField nameField;
	@FXML private TableView<MapLayer> layersTable;
	@FXML private TableColumn<MapLayer, String> nameTableColumn;
	@FXML private TableColumn<MapLayer, String> imageTableColumn;
	@FXML private Button addLayerButton;
	@FXML private Button removeLayerButton;
	@FXML private CheckBox includeGeolocationBox;
	@FXML private AnchorPane mapPane;
	@FXML private TextField mapSearchField;
	@FXML private VBox mapProgressBox;
	
	// Map.
	private GoogleMap map;
	private GoogleMapView mapView;
	private Marker marker = null;
	
	// Variables - Auxiliary.
	private StaticMap staticMap;
	private AutoScrollableNodeThread autoScrollThread = null;
	private int sourceIndex = -1;
	
	/**
	 * Class constructor. Instantiates a new {@code StaticMapDialog} object to
	 * create a new static map.
	 * <p>This class will have the following dialog buttons:
	 * 		<ul><li>Ok</li><li>Cancel</li></ul>
	 * </p>
	 */
	public StaticMapDialog() {
		this(null);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code StaticMapDialog} object with the 
	 * given parameters.
	 * <p>This class will have the following dialog buttons:
	 * 		<ul><li>Ok</li><li>Cancel</li></ul>
	 * </p>
	 * 
	 * @param staticMap {@code StaticMap} object to edit. {@code null} if it is a new
	 * 		  {@code StaticMap} instance.
	 */
	public StaticMapDialog(StaticMap staticMap) {
		super(staticMap == null ? XBNAAddon.getBundle().getString("map.dialog.static_map.add.title") : 
				XBNAAddon.getBundle().getString("map.dialog.static_map.edit.title"), 
				XBNAAddon.getBundle().getString("map.dialog.static_map.description"), 
				FXML_LAYOUT, 
				XBNAAddon.getBundle());
		this.staticMap = staticMap;
		minWidth = WIDTH;
		minHeight = HEIGHT;
		prefWidth = WIDTH;
		prefHeight = HEIGHT;
		setResizable(false);
	}

	@Override
	protected void initializeControls() {
		// Set the dialog controls texts.
		okButton.setText(staticMap == null ? XBNAAddon.getBundle().getString("map.dialog.static_map.add_map") : XBNAAddon.getBundle().getString("map.dialog.static_map.edit_map"));
		
		// OK stays disabled until validation passes, and validation runs again on every name,
		// layer or geolocation change.
		okButton.setDisable(true);
		
		if (staticMap != null)
			nameField.setText(staticMap.getName());
		
		// Add listeners necessary to detect changes in the name field in order to enable/disable the finish button accordingly. 
		nameField.textProperty().addListener((observable, oldValue, newValue) -> validateDialog());
		
		addLayerButton.setOnAction(event -> {
	        for(MapLayer layer : loadLayers()) {
	        	// New layers get a name that is unique among the layers already in the table,
	        	// including ones added earlier in the same loop.
	        	layer.setName(MapUtils.getUniqueLayerName(layer, layersTable.getItems()));
	        	layersTable.getItems().add(layer);
	        }
		});
		
		// The remove button is enabled only while some layer is selected.
		removeLayerButton.disableProperty().bind(layersTable.selectionModelProperty().getValue().selectedItemProperty().isNull());
		
		removeLayerButton.setOnAction(event -> {
            // With more than one item removed the selection can be left pointing at other rows, so
            // it is cleared.
            int removed = layersTable.getSelectionModel().getSelectedItems().size();
            layersTable.getItems().removeAll(layersTable.getSelectionModel().getSelectedItems());
            if (removed > 1)
            	layersTable.getSelectionModel().clearSelection();
		});
		
		configureTableColumns();
		if (staticMap != null) {
			layersTable.setItems(FXCollections.observableArrayList(staticMap.getLayers()));
		}
		
		layersTable.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		layersTable.setRowFactory(view -> new LayerRow());
		layersTable.setPlaceholder(new Label(XBNAAddon.getBundle().getString("map.diglog.add_map.no_layers")));
		
		layersTable.getItems().addListener(new ListChangeListener<MapLayer>() {
			@Override
			public void onChanged(javafx.collections.ListChangeListener.Change<? extends MapLayer> change) {
				validateDialog();
			}
		});
		
		// Leaving the table during a drag must stop the scrolling thread, since no further
		// drag-over events arrive to stop it.
		layersTable.addEventFilter(DragEvent.DRAG_EXITED, event -> {
			if (autoScrollThread != null) {
				autoScrollThread.stopScrolling();
				autoScrollThread = null;
			}
		});

		// Within 50 pixels of the top or bottom edge, one auto-scroll thread is started per
		// direction; moving back into the middle stops it. The null check keeps repeated drag-over
		// events from starting extra threads.
		layersTable.addEventFilter(DragEvent.DRAG_OVER, event -> {
			final double AUTO_SCROLL_MARGIN = 50;
			double y = event.getY();
			Bounds b = layersTable.getLayoutBounds();
			double top = b.getMinY() + AUTO_SCROLL_MARGIN;
			double bottom = b.getMaxY() - AUTO_SCROLL_MARGIN;
			if (y < top) {
				if (autoScrollThread == null) {
					autoScrollThread = new AutoScrollableNodeThread(layersTable);
					autoScrollThread.scrollUp();
					autoScrollThread.start();
				}
			} else if (y > bottom) {
				if (autoScrollThread == null) {
					autoScrollThread = new AutoScrollableNodeThread(layersTable);
					autoScrollThread.scrollDown();
					autoScrollThread.start();
				}
			} else if (autoScrollThread != null) {
				autoScrollThread.stopScrolling();
				autoScrollThread = null;
			}
		});
		
		if (staticMap != null) {
			Location loc = staticMap.getLocation();
			// For an edited map the checkbox is set before its listener is added, so the pane is
			// shown directly here.
			includeGeolocationBox.setSelected(loc != null);
			if (loc != null)
				showMapPane();
		}
		includeGeolocationBox.selectedProperty().addListener((observable, oldValue, newValue) ->  {
			if (newValue)
				showMapPane();
			else
				hideMapPane();
			validateDialog();
		});
		
		mapSearchField.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER && map != null) {
				GeocodingService geocodingService = new GeocodingService();
				geocodingService.geocode(mapSearchField.getText(), (results, status) -> {
	                if (status == GeocoderStatus.OK) {
	                	map.fitBounds(results[0].getGeometry().getViewPort());
	                	map.panToBounds(results[0].getGeometry().getViewPort());
	                }
				});
			}
		});
		
		// A click on the remove button is ignored so the selection it acts on is not cleared
		// first. Otherwise the click walks up to the enclosing row and clears the selection when
		// there is none or the row is empty.
		stage.getScene().addEventFilter(MouseEvent.MOUSE_CLICKED, (event) -> {
			Node node = event.getPickResult().getIntersectedNode();
			if (node != null && node == removeLayerButton)
				return;
			// Clear the selection when the click is not on a non-empty table row.
			while (node != null && !(node instanceof TableRow<?>))
				node = node.getParent();
			if (node == null || (node instanceof TableRow<?> && ((TableRow<?>)node).isEmpty()))
				layersTable.getSelectionModel().clearSelection();
		});
	}

	@Override
	protected void okPressed() {
		// Generate the location object.
		Location location = null;
		// This relies on validation, which keeps OK disabled while geolocation is selected and no
		// marker exists.
		if (includeGeolocationBox.isSelected())
			location = new Location(marker.getPosition().getLatitude(), marker.getPosition().getLongitude());
		
		if (staticMap == null)
			staticMap = new StaticMap(nameField.getText(), layersTable.getItems(), location);
		else {
			staticMap.setName(nameField.getText());
			staticMap.setLayers(layersTable.getItems());
			staticMap.setLocation(location);
		}

		close();
	}

	@Override
	protected void cancelPressed() {
		// Clearing the map makes getStaticMap return null after cancel, even when an existing map
		// was being edited; the edits were never written to it.
		staticMap = null;
		close();
	}

	@Override
	protected Image getImage() {
		return ImagesBundle.getImage("resources/graphics/wizard/add_static_map.png");
	}
	
	@Override
	protected boolean validateDialog() {
		String errorMsg = null;
		if (!nameField.getText().isEmpty()) {
			// Check if the inserted name is available for use.
			String name = nameField.getText();
			// A name is a duplicate when another stored map has it. When editing, the map being
			// edited is excluded, so keeping its own name is allowed.
			for (StaticMap staticMap : XBNAAddon.getStaticMaps()) {
				if ((this.staticMap == null || !this.staticMap.equals(staticMap)) 
						&& staticMap.getName().equals(name) || (this.staticMap == null && staticMap.getName().equals(name))) {
					errorMsg = XBNAAddon.getBundle().getString("map.dialog.static_map.error.name_duplicated");
					break;
				}
			}
		} else
			// The provided name is empty.
			errorMsg = XBNAAddon.getBundle().getString("map.dialog.static_map.error.name_empty");
		// This check runs after the name checks and overrides their message, so only the last
		// failing rule is shown.
		if (layersTable.getItems().isEmpty())
			// There's no image associated.
			errorMsg = XBNAAddon.getBundle().getString("map.dialog.static_map.error.no_layers");
		 else if (includeGeolocationBox.isSelected() && marker == null)
			 errorMsg = XBNAAddon.getBundle().getString("map.dialog.static_map.error.no_location");
		setErrorMessage(errorMsg);
		okButton.setDisable(errorMsg != null);
		return errorMsg == null;
	}

	@Override
	protected Image getIcon() {
		return ImagesBundle.getImage("resources/graphics/images/icon.png");
	}

	@Override
	public void mapInitialized() {
		mapProgressBox.setVisible(false);
		mapSearchField.setVisible(true);
		mapSearchField.toFront();
		
		// Once the map has been loaded, retrieve an instance to the map and configure it.
		map = mapView.createMap(MapUtils.getDefaultMapOptions());
		// The map is created only after the view reports it is initialized; creating it earlier
		// would have no underlying map to attach to.
		MapUtils.invalidateRedirections(mapView);
		
		// Add a listener to add the map marker if the user clicks on the map.
		map.addUIEventHandler(UIEventType.click, (object) -> {
			addMarker(new LatLong((JSObject) object.getMember("latLng")));
			validateDialog();
        });
		
		// Add the location marker to the map and pan the map to its position if needed.
		if (staticMap != null && staticMap.getLocation() != null)
			addMarker(new LatLong(staticMap.getLocation().getPosY(), staticMap.getLocation().getPosX()));
	}
	
	/**
	 * Retrieves the static map.
	 * 
	 * @return Static map.
	 */
	public StaticMap getStaticMap() {
		return staticMap;
	}
	
	/**
	 * Shows the component in charge of selecting the map geolocation.
	 */
	private void showMapPane() {
		// Resize the stage.
		stage.setHeight(HEIGHT + MAP_HEIGHT);
		
		// Configure the map pane.
		mapPane.setPrefHeight(MAP_HEIGHT);
		mapPane.setVisible(true);
		
		// Only create the map if it has not been created before.
		if (mapView == null) {
			// Show the loading message box and add the map to the pane.
			mapProgressBox.setVisible(true);
			mapView = new GoogleMapView(Locale.getDefault().getLanguage(), "YOUR_GOOGLE_MAPS_API_KEY");
			mapView.addMapInitializedListener(this);
			mapPane.getChildren().add(mapView);
			AnchorPane.setTopAnchor(mapView, 0.0);
			AnchorPane.setBottomAnchor(mapView, 0.0);
			AnchorPane.setLeftAnchor(mapView, 0.0);
			AnchorPane.setRightAnchor(mapView, 0.0);
		}
	}
	
	/**
	 * Hides the component in charge of selecting the map geolocation.
	 */
	private void hideMapPane() {
		mapPane.setVisible(false);
		mapPane.setPrefHeight(0);
		stage.setHeight(HEIGHT);
	}
	
	/**
	 * Adds a marker to the map in the position given by the provided latitude
	 * and longitude.
	 * 
	 * @param latLong Marker geolocation.
	 */
	private void addMarker(LatLong latLong) {
		MarkerOptions markerOptions = new MarkerOptions();
		markerOptions.position(latLong);
		// Only one marker exists at a time; the previous one is removed before the new one is
		// added.
		if (marker != null)
			map.removeMarker(marker);
		marker = new Marker(markerOptions);
		map.addMarker(marker);
		map.panTo(latLong);
	}
	
	private void configureTableColumns() {
		// Maximum widths are 30 % and 70 % of the table width.
		nameTableColumn.maxWidthProperty().bind(layersTable.widthProperty().multiply(COLUMN_WIDTH_NAME / 100.0));
		imageTableColumn.maxWidthProperty().bind(layersTable.widthProperty().multiply(COLUMN_WIDTH_IMAGE / 100.0));
        // Configure table cells value factories.
		nameTableColumn.setCellValueFactory(features -> new SimpleStringProperty(features.getValue().getName()));
		imageTableColumn.setCellValueFactory(features -> new SimpleStringProperty(features.getValue().getImage().getAbsolutePath()));
    	// Name column need to be editable.
		nameTableColumn.setCellFactory(TextFieldTableCell.forTableColumn());
		nameTableColumn.setOnEditCommit((TableColumn.CellEditEvent<MapLayer, String> event) -> {
			// A rejected edit refreshes the table so the cell shows the stored name again instead
			// of the rejected text.
			if (event.getNewValue().isEmpty()) {
				// Show error dialog.
				XBNAAddon.openError(XBNAAddon.getBundle().getString("map.dialog.static_map.error.layer_name_title"), XBNAAddon.getBundle().getString("map.dialog.static_map.error.layer_name_empty"), stage);
				event.getTableView().refresh();
			} else {
                boolean duplicated = false;
                for (MapLayer layer : layersTable.getItems()) {
                    // The edited layer itself is skipped, so committing its unchanged name is not
                    // a duplicate.
                    if (!event.getRowValue().equals(layer) && layer.getName().equals(event.getNewValue())) {
                    	duplicated = true;
                    	break;
                    }
                }
                if (duplicated) {
                    XBNAAddon.openError(XBNAAddon.getBundle().getString("map.dialog.static_map.error.layer_name_title"), XBNAAddon.getBundle().getString("map.dialog.static_map.error.layer_name_duplicated"), stage);
                    event.getTableView().refresh();
                } else {
                	event.getRowValue().setName(event.getNewValue());
					validateDialog();
                }
			}
		});
	}
	
	
    /**
     * Shows a file chooser dialog and returns a list with the selected image files.
     * 
     * @return List of map layers with the selected image files.
     */
    public static List<MapLayer> loadLayers() {
        FileChooser fileChooser = new FileChooser();
        fileChooser.setTitle(XBNAAddon.getBundle().getString("map.dialog.static_map.load_layers"));
        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
        // The patterns are matched case-sensitively on some systems, so both cases are listed.
        fileChooser.getExtensionFilters().add(
                new FileChooser.ExtensionFilter(XBNAAddon.getBundle().getString("map.diglog.add_map.image_files"), "*.JPG", "*.PNG", "*.jpg", "*.png"));
        
        List<MapLayer> layers = new ArrayList<>();
        // Show file chooser.
        AppLogger.logInfo("FileChooser generated for the 'load map image' operation.", StaticMapDialog.class);
        List<File> selectedImages = fileChooser.showOpenMultipleDialog(XBNAAddon.getMainStage());
        if (selectedImages != null) {
            for (File image : selectedImages) {
                // The layer name is the file name without its last extension, for example
                // "floor1.png" becomes "floor1". A name with no dot would make lastIndexOf return
                // -1 and substring fail.
                layers.add(new MapLayer(image.getName().substring(0, image.getName().lastIndexOf(".")), image));
                AppLogger.logInfo(String.format("Map image file selected: %s.", image.getAbsolutePath()), StaticMapDialog.class);
            }
			return layers;
        } else 
            // No files were selected.
            return layers;
    }
	
	/**
	 * Table row that allows reordering the layers by drag and drop.
	 */
	private class LayerRow extends TableRow<MapLayer> {
        
        /** Creates a new instance of this class. */
        public LayerRow() {
            super();

            /** initialize drag gesture */
            setOnDragDetected(event -> {
                // Dragging needs at least two layers and exactly one selected row; with several
                // selected rows, the drop logic, which moves only the selected index, could not
                // tell which layer to move.
                if (getItem() != null && getTableView().getItems().size() >= 2) {
                    if (getTableView().getSelectionModel().getSelectedItems().size() != 1)
                    	return;
                    Dragboard db = startDragAndDrop(TransferMode.MOVE);
                    ClipboardContent cc = new ClipboardContent();
                    cc.put(DATA, getItem());
                    db.setContent(cc);
                    // Remembered so the row the drag started on neither accepts the drop nor shows
                    // the drop style.
                    sourceIndex = getIndex();
                    event.consume();
                }
            });
            
            /** initialize dragging */
            setOnDragOver(event -> {
                if ((sourceIndex != getIndex()) && event.getDragboard().hasContent(DATA))
                    event.acceptTransferModes(TransferMode.MOVE);
                event.consume();
            });
            
            /** mouse moves in drag gesture: show drop animation in cell */
            setOnDragEntered(event -> {
                if ((sourceIndex == getIndex()) || !event.getDragboard().hasContent(DATA))
                    return;
                // A source index above the target means the layer moves up, so the row shows the
                // "up" style; otherwise it shows the "down" style.
                int from = getTableView().getSelectionModel().getSelectedIndex();
                int to = getTableView().getItems().indexOf(getItem());
                // All three style classes are removed first so a row never carries more than one
                // drop style at a time.
                getStyleClass().removeAll(STYLE_LAYER_CELL, STYLE_LAYER_CELL_UP, STYLE_LAYER_CELL_DOWN);
                getStyleClass().add(from > to ? STYLE_LAYER_CELL_UP : STYLE_LAYER_CELL_DOWN);
            });
            
            /** mouse leaves cell drop animation: hide drop animation in cell */
            setOnDragExited(event -> {
                if ((sourceIndex == getIndex()) || !event.getDragboard().hasContent(DATA))
                    return;
                getStyleClass().removeAll(STYLE_LAYER_CELL, STYLE_LAYER_CELL_UP, STYLE_LAYER_CELL_DOWN);
                getStyleClass().add(STYLE_LAYER_CELL);
            });
            
            /** finally drop everything and move it to the new destination */
            setOnDragDropped(event -> {
                if (getItem() == null)
                    return;
                Dragboard db = event.getDragboard();
                boolean success = false;
                if (db.hasContent(DATA)) {
                    ObservableList<MapLayer> items = getTableView().getItems();
                    MapLayer itemToMove = (MapLayer) db.getContent(DATA);
                    // The source index is re-read from the selection, not the drag-start field;
                    // drag start only proceeds with exactly one selected row, so both agree during
                    // a single-row drag.
                    int sourceIndex = getTableView().getSelectionModel().getSelectedIndex();
                    int targetIndex = items.indexOf(getItem());
                    // Captured before the items are shifted so the map's selected layer can be
                    // reassigned to the moved layer after the reorder.
                    boolean selected = staticMap != null && staticMap.getSelectedLayer().equals(itemToMove);
                    // Shifts every item between source and target by one toward the source, then
                    // writes the moved item at the target. Example: moving index 1 to 3 in
                    // [A,B,C,D] copies C to 1 and D to 2, then writes B at 3, giving [A,C,D,B].
                    if (targetIndex > sourceIndex) {
                        for (int i = sourceIndex; i < targetIndex; i++)
                            items.set(i, items.get(i + 1));
                    } else {
                        for (int i = sourceIndex; i > targetIndex; i--)
                            items.set(i, items.get(i - 1));
                    }
                    items.set(targetIndex, itemToMove);
                    // Reselecting the target keeps the selected index pointing at the moved layer,
                    // which later drags and drop-style checks read.
                    getTableView().getSelectionModel().select(targetIndex);
                    if (selected)
						staticMap.setSelectedLayer(itemToMove);
                    success = true;
                }
                event.setDropCompleted(success);
                event.consume();
            });
        }
        
    }
}
