package com.pelviza.xbna.app.view;

import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.IMapListener;
import com.pelviza.xbna.app.models.Location;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.StaticMap;
import com.pelviza.xbna.app.preferences.MapPreferencesManager;
import com.pelviza.xbna.app.utils.ImagesBundle;
import com.pelviza.xbna.app.view.map.AbstractMapController;
import com.pelviza.xbna.app.view.map.DynamicMapController;
import com.pelviza.xbna.app.view.map.ListItemController;
import com.pelviza.xbna.app.view.map.MapLayersController;
import com.pelviza.xbna.app.view.map.MapSelectorController;
import com.pelviza.xbna.app.view.map.StaticMapController;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.EventHandler;

public class MapViewController implements EventHandler, IMapListener {

	private static final int TIMEOUT_INIT_DYNAMIC_MAP = 10000;
	private static final int REFRESH_CONNECTIONS_PERIOD = 5000;

	// Panes.
	@FXML
	private StackPane stackPane;
	@FXML
	private AnchorPane parentPane;
	@FXML
	private AnchorPane mapPane;
	@FXML
	private AnchorPane staticMapContainerPane;
	@FXML
	private AnchorPane mapOptionsPane;

	// Graphic elements.
	@FXML
	private ListView<NetworkDevice> deviceList; // The devices list view.
	@FXML
	private TextField searchTextField; // The search box.
	@FXML
	private Button centerButton; // The center map button
	@FXML
	private Button clearLocationsButton; // The clear locations button
	@FXML
	private Button zoomInButton; // The zoom in button
	@FXML
	private Button zoomOutButton; // The zoom out button
	@FXML
	private Button mapScreenShotButton; // The map export button
	@FXML
	private MenuButton opacityButton;
	@FXML
	private ToggleButton connectionsToggleButton; // Toggle button to show
													// connections
	@FXML
	private ImageView mapImageView;
	@FXML
	private Slider mapOpacitySlider; // The slider to change the opacity of the
										// map.
	@FXML
	private HBox mapSelectorControlBox;
	@FXML
	private HBox searchBox;
	@FXML
	private VBox zoomButtonsBox;
	@FXML
	private VBox layersControlBox;

	// Controllers.
	private HashMap<NetworkDevice, ListItemController> controllers;

	private ContextMenu contextMenu; // The context menu for map markers.
	private ContextMenu listContextMenu;

	// Maps
	private List<AbstractMapController> maps;
	private DynamicMapController dynamicMap;
	private List<StaticMapController> staticMaps;
	private AbstractMapController currentMap; // Currently displayed map.
	private MapSelectorController mapSelectorController;
	private MapLayersController layersController;

	// Flags.
	private SimpleBooleanProperty anyDeviceAddedToMap;
	private SimpleBooleanProperty isCurrentMapDynamic;
	private SimpleBooleanProperty isWelcomeScreenShowing;

	// Connections update.
	private Timeline refreshConnectionsTimer = null;

	/**
	 * Constructor. Initializes the maps list, the collections and the boolean
	 * properties.
	 */
	public MapViewController() {
		this.controllers = new HashMap<>();
		this.maps = new ArrayList<>();
		this.staticMaps = new ArrayList<>();
		this.anyDeviceAddedToMap = new SimpleBooleanProperty(false);
		this.isCurrentMapDynamic = new SimpleBooleanProperty(false);
		this.isWelcomeScreenShowing = new SimpleBooleanProperty(false);
	}

	/**
	 * Initialize method for the JFX application. Performs all the required
	 * steps for the controller to start working properly:
	 * <p>
	 * <ul>
	 * <li>Subscribes the events the controller needs.
	 * <li>Populates the main data structures, in this case, the underlying data
	 * structure of the device list.
	 * <li>Configures the map list graphic elements and its behavior.
	 * <li>Configures the map toolbar graphic elements and its behavior.
	 * <li>Configures the context menu for markers.
	 * </ul>
	 */
	@FXML
	private void initialize() {
		// Set the anchors of the parent pane.
		AnchorPane.setBottomAnchor(parentPane, 0.0);
		AnchorPane.setTopAnchor(parentPane, 0.0);
		AnchorPane.setLeftAnchor(parentPane, 0.0);
		AnchorPane.setRightAnchor(parentPane, 0.0);

		// Configure the graphic elements.
		configureMapList();
		configureMapToolbar();
		configureContextMenu();
		configureListContextMenu();
		subscribeEvents();

		// Initialize the map selector control.
		initializeMapSelectorControl();

		// Initialize the welcome screen.
		toggleWelcome();

		// Load the preferences.
		loadMapPreferences();

		// Bind zoom buttons.
		zoomInButton.disableProperty().bind(isCurrentMapDynamic);
		zoomOutButton.disableProperty().bind(isCurrentMapDynamic);

		// Create the timer for scheduled connection updates.
		refreshConnectionsTimer = new Timeline(
				new KeyFrame(Duration.millis(REFRESH_CONNECTIONS_PERIOD), event -> {
					refreshAllMaps();
				}));
		// Refreshes every map each REFRESH_CONNECTIONS_PERIOD ms (5000) until discovery finishes;
		// discovery events start and stop it.
		refreshConnectionsTimer.setCycleCount(Timeline.INDEFINITE);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.
	 * event.Event)
	 */
	public void handleEvent(org.osgi.service.event.Event event) {
		// Check the topic.
		switch (event.getTopic()) {
		// Close app.
		case "CLOSE_APP":
			// Save the map status.
			saveMapStatus();
			break;
		// Network device added.
		case "NETWORK_DEVICE_ADDED":
			// Get the added device.
			NetworkDevice networkDevice = (NetworkDevice) event.getProperty("NETWORK_DEVICE");

			// Check if the device has location.
			if (networkDevice.getLocation() != null && networkDevice.getLocation().isStaticLocation()) {
				getStaticMapControllerFromMap(networkDevice.getLocation().getStaticMap())
						.addMapMarker(networkDevice);
			} else if (dynamicMap != null) {
				dynamicMap.addMapMarker(networkDevice);
			}

			break;
		// Network device removed.
		case "NETWORK_DEVICE_REMOVED":
			// Remove the deleted device.
			NetworkDevice deletedNetworkDevice = (NetworkDevice) event.getProperty("NETWORK_DEVICE");

			// Check if the device has location.
			if (deletedNetworkDevice.getLocation() != null && deletedNetworkDevice.getLocation().isStaticLocation()) {
				getStaticMapControllerFromMap(deletedNetworkDevice.getLocation().getStaticMap())
						.removeMapMarker(deletedNetworkDevice, false);
			} else if (dynamicMap != null) {
				dynamicMap.removeMapMarker(deletedNetworkDevice, false);
			}

			controllers.remove(deletedNetworkDevice);
			break;
		// Start discovery.
		case "START_DISCOVERY":
			// Check if we need to clear the device list.
			Boolean clearDevices = (Boolean) event.getProperty("CLEAR_DEVICES");
			// A missing flag is treated as true, so discovery clears markers unless the event
			// explicitly passes false.
			if (clearDevices == null || (clearDevices != null && clearDevices)) {
				clearAllMarkers();
			}

			// Start timer for connections update.
			refreshConnectionsTimer.play();

			break;
		// Resume discovery.
		case "RESUME_DISCOVERY":
			// Start timer for connections update.
			refreshConnectionsTimer.play();

			break;
		// Discovery finished.
		case "DISCOVERY_FINISHED":
			// Stop timer for connections update.
			refreshConnectionsTimer.stop();

			break;
		// All devices removed.
		case "NETWORK_CLEARED":
			// Clear all existing markers.
			clearAllMarkers();
			break;
		// Map labels changed.
		case "MAP_LABELS_CHANGED":
			// Update all existing markers.
			updateAllMapsControls();
			break;
		// Static maps loaded.
		case "STATIC_MAPS_LOADED":
			// Load all the existing static maps.
			loadAllStaticMaps();

			// Check if any was loaded.
			if (!staticMaps.isEmpty()) {
				// Show the first map.
				toggleStaticMap(staticMaps.get(0).getMap(), true);
			}

			break;
		// Dynamic map loaded.
		case "DYNAMIC_MAP_LOADED":
			// Refresh the dynamic map to position its markers well.
			if (dynamicMap != null) {
				dynamicMap.refreshPosition();
			}

			// Toggle to the dynamic map.
			toggleDynamicMap();
			break;
		// Remove static map.
		case "REMOVE_STATIC_MAP":
			StaticMap staticMap = (StaticMap) event.getProperty("MAP");
			removeStaticMap(staticMap);
			break;
		default:
			break;
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.pelviza.xbna.app.models.IMapListener#mapInitialized()
	 */
	@Override
	public void mapInitialized() {
		// Add markers for all the static maps.
		for (StaticMapController mapController : staticMaps) {
			// Only show locations for maps which have location.
			if (mapController.getMap().getLocation() != null) {
				// Runs once the dynamic map is ready and adds a marker for every located static
				// map loaded before that.
				dynamicMap.addStaticMapMarker(mapController.getMap());
			}
		}
	}

	/*************
	 * Listeners *
	 *************/

	/**
	 * Configures the map list properties and adds the required listeners.
	 */
	private void configureMapList() {
		// Populate the list view.
		deviceList.setItems(XBNAAddon.getNetworkDevices());

		// Configure the list items.
		deviceList.setCellFactory(deviceListView -> new ListCell<NetworkDevice>() {
			/*
			 * (non-Javadoc)
			 * 
			 * @see javafx.scene.control.Cell#updateItem(java.lang.Object,
			 * boolean)
			 */
			@Override
			protected void updateItem(NetworkDevice networkDevice, boolean empty) {
				super.updateItem(networkDevice, empty);
				// Cell contents are applied on a later FX pulse, so the empty and networkDevice
				// values captured here are the ones from this call, not from any later reuse of
				// the cell.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// Check it has to be set.
						if (empty || networkDevice == null) {
							setText(null);
							setGraphic(null);
							// Reuse or create the list item.
						} else {
							// Get the controller reference for this item.
							ListItemController controller = controllers.get(networkDevice);
							// Check if the item has an existing controller or
							// not.
							if (controller == null) {
								controller = new ListItemController(networkDevice);
								controllers.put(networkDevice, controller);
							}
							// Set the controller graphic.
							setGraphic(controller.getGraphic());
						}
					}
				});
			}
		});

		// Hide context menu for list on mouse press.
		deviceList.setOnMousePressed(e -> {
			if (listContextMenu.isShowing()) {
				listContextMenu.hide();
			}
		});

		// Add list listener.
		deviceList.setOnMouseClicked(event -> {
			if (event.getButton().equals(MouseButton.PRIMARY)) {
				if (event.getClickCount() == 2) {
					// Get the clicked device.
					NetworkDevice clickedDevice = deviceList.getSelectionModel().getSelectedItem();
					if (clickedDevice != null && clickedDevice.getLocation() != null) {
						// Check if the device is in the static map.
						Location deviceLocation = clickedDevice.getLocation();
						if (deviceLocation.isStaticLocation()) {
							// Toggle the correct map.
							toggleStaticMap(deviceLocation.getStaticMap());
							// Show the marker details.
							getStaticMapControllerFromMap(deviceLocation.getStaticMap())
									.showMarkerForSelectedDevice(clickedDevice);
						} else {
							// Toggle the dynamic map.
							toggleDynamicMap();
							// Wait for the map to initialize.
							Thread t = new Thread(() -> {
								// Enter the loop only if the map has not been
								// initialized or the maximum time has not
								// been reached.
								long endTime = System.currentTimeMillis() + TIMEOUT_INIT_DYNAMIC_MAP;
								// Polls every 100 ms on a background thread so the FX thread stays
								// free while the dynamic map loads; gives up after
								// TIMEOUT_INIT_DYNAMIC_MAP, e.g. 10000 ms gives at most about 100
								// polls.
								while (!dynamicMap.isInitialized() && System.currentTimeMillis() < endTime) {
									try {
										Thread.sleep(100);
									} catch (InterruptedException e) {
										// Nothing to do, just retry.
									}
								}
								// Check if the map was initialized.
								if (dynamicMap.isInitialized()) {
									// Showing the marker touches scene nodes, so it must be handed
									// back to the FX thread rather than run on the polling thread.
									Platform.runLater(new Runnable() {
										@Override
										public void run() {
											// Show the marker details.
											dynamicMap.showMarkerForSelectedDevice(clickedDevice);
										}
									});
								}
							});
							t.start();
						}
					}
				}
			} else if (event.getButton().equals(MouseButton.SECONDARY)) {
				listContextMenu.show(deviceList, event.getScreenX(), event.getScreenY());
			}
		});

		// Create the drag and drop listener.
		deviceList.setOnDragDetected(event -> {
			NetworkDevice selectedDevice = deviceList.getSelectionModel().getSelectedItem();

			// In case that the selected device has no location we can
			// drag, otherwise show a warning dialog and do not perform any
			// action.
			if (selectedDevice != null && selectedDevice.getLocation() == null) {
				// In case the method returns null then
				// the "startDragAndDrop" should not be executed
				// because the user tried to drag from an empty list
				// item.
				Dragboard dragBoard = deviceList.startDragAndDrop(TransferMode.COPY);
				// Set the drag view image.
				Image imageDrag = ImagesBundle.getImage("resources/graphics/map/marker.png");
				// Offsets the drag image so its bottom centre sits under the cursor, the point a
				// marker pin marks.
				dragBoard.setDragView(imageDrag, imageDrag.getWidth() / 2, imageDrag.getHeight());

				// Put into the content of the dragboard the index of the
				// dragged object.
				final ClipboardContent content = new ClipboardContent();
				content.putString(String.valueOf(deviceList.getSelectionModel().getSelectedIndex()));
				dragBoard.setContent(content);

				event.consume();

				return;
			} else if (selectedDevice != null && selectedDevice.getLocation() != null) {
				XBNAAddon.openInformation(XBNAAddon.getBundle().getString("map.info.device_has_location_title"),
						XBNAAddon.getBundle().getString("map.info.device_has_location_message"));
			}

			// Consumed in every branch so the drag gesture does not reach parent nodes.
			event.consume();
		});
	}

	/**
	 * Configures the map toolbar properties and adds the required listeners.
	 */
	private void configureMapToolbar() {
		// Disable the search box only if a dynamic map is not set.
		searchBox.disableProperty().bind(isCurrentMapDynamic.not());
		// Capture the search text at the end (enter).
		searchTextField.setOnKeyPressed(event -> {
			if (event.getCode() == KeyCode.ENTER) {
				if (currentMap != null) {
					currentMap.defineBehaviorForSearchBox(searchTextField.getText());
				}
			}
		});

		// Toggle center label.
		Tooltip.install(this.centerButton, new Tooltip(XBNAAddon.getBundle().getString("map.tooltip.center_static_map")));
		// Disable center if no markers are in the map and map is dynamic or
		// welcome screen is showing.
		this.centerButton.disableProperty()
				.bind(Bindings.when(isCurrentMapDynamic).then(anyDeviceAddedToMap.not()).otherwise(isWelcomeScreenShowing));
		// Center the map.
		this.centerButton.setOnAction(event -> currentMap.defineBehaviorForCenterMap());
		// The tooltip is replaced whenever the map kind changes so its text matches what centering
		// will do.
		isCurrentMapDynamic.addListener((obs, oldValue, newValue) -> Tooltip.install(this.centerButton,
				new Tooltip(XBNAAddon.getBundle().getString(newValue ? "map.tooltip.center_dynamic_map" : "map.tooltip.center_static_map"))));

		// Clear all markers.
		Tooltip.install(this.clearLocationsButton,
				new Tooltip(XBNAAddon.getBundle().getString("map.tooltip.clear_locations")));
		// Disable clear if no markers are in the map.
		this.clearLocationsButton.disableProperty().bind(anyDeviceAddedToMap.not());
		// Clear all locations.
		this.clearLocationsButton.setOnAction(event -> {
			if (XBNAAddon.openQuestion(XBNAAddon.getBundle().getString("map.question.clear_locations_title"),
					XBNAAddon.getBundle().getString("map.question.clear_locations_description"))) {
				// Clear all markers.
				currentMap.defineBehaviorForClearMarkers();
			}
		});

		// Toggle connections label.
		Tooltip.install(this.connectionsToggleButton,
				new Tooltip(XBNAAddon.getBundle().getString("map.tooltip.show_connections")));
		// Restore the connections button state.
		connectionsToggleButton.setSelected(MapPreferencesManager.getLastShowConnections());
		// Disable connections if the welcome screen is showing or no markers
		// are in the map.
		this.connectionsToggleButton.disableProperty()
				.bind(isWelcomeScreenShowing.or(anyDeviceAddedToMap.not()));
		// Listener to toggle the connections visibility.
		this.connectionsToggleButton.selectedProperty().addListener((obs, oldValue, newValue) -> {
			Tooltip.install(connectionsToggleButton,
					new Tooltip(XBNAAddon.getBundle().getString(newValue ? "map.tooltip.hide_connections" : "map.tooltip.show_connections")));
			// Store the value.
			MapPreferencesManager.setLastShowConnections(newValue);
			// Show or hide the connections.
			currentMap.defineBehaviorForConnectionsToggle(newValue);
		});

		// Map opacity slider.
		Tooltip.install(this.opacityButton, new Tooltip(XBNAAddon.getBundle().getString("map.tooltip.map_opacity")));
		// Disable opacity if none layer is showing.
		this.opacityButton.disableProperty().bind(isWelcomeScreenShowing);
		this.mapOpacitySlider.disableProperty().bind(isWelcomeScreenShowing);
		// Restore the opacity value.
		this.mapOpacitySlider.setValue(MapPreferencesManager.getLastMapOpacity());
		// Listener to store the opacity.
		this.mapOpacitySlider.valueProperty()
				.addListener((obs, oldValue, newValue) -> MapPreferencesManager.setLastMapOpacity(newValue.doubleValue()));

		// Screen shot button.
		Tooltip.install(this.mapScreenShotButton, new Tooltip(XBNAAddon.getBundle().getString("map.tooltip.map_export")));
		// Disable export if none layer is showing.
		mapScreenShotButton.disableProperty().bind(isWelcomeScreenShowing);
		// Export the current map to PNG.
		mapScreenShotButton.setOnAction(event -> currentMap.exportToPNG());
	}

	/**
	 * Configures the context menu and the listener to show or hide this menu.
	 */
	private void configureContextMenu() {
		// Create the context menu.
		contextMenu = new ContextMenu();
		// Add entry to delete the clicked marker.
		MenuItem removeItem = new MenuItem(XBNAAddon.getBundle().getString("general.remove"));
		removeItem.setOnAction((ActionEvent event) -> {
			currentMap.removeSelectedMarker();
		});
		contextMenu.getItems().add(removeItem);
	}

	/**
	 * Configures the context menu of the device list.
	 */
	private void configureListContextMenu() {
		// Create the context menu.
		listContextMenu = new ContextMenu();
		// Add entry to delete the location of the selected device.
		MenuItem deleteLocationItem = new MenuItem(XBNAAddon.getBundle().getString("map.delete_location"));
		deleteLocationItem.disableProperty().bind(deviceList.getSelectionModel().selectedItemProperty().isNull());
		deleteLocationItem.setOnAction(event -> {
			// Delete the item location.
			NetworkDevice networkDevice = deviceList.getSelectionModel()
					.getSelectedItem();

			// Loop all maps and clear selected device marker.
			for (AbstractMapController abstractMapController : maps) {
				abstractMapController.removeMapMarker(networkDevice, true);
			}

			// Remove location from device.
			networkDevice.setLocation(null);

		});
		listContextMenu.getItems().add(deleteLocationItem);
	}

	/**
	 * Subscribes the controller to the events it needs.
	 */
	private void subscribeEvents() {
		// Subscribe the needed events.
		IEventBroker broker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
		broker.subscribe("CLOSE_APP", this);
		broker.subscribe("NETWORK_DEVICE_ADDED", this);
		broker.subscribe("NETWORK_DEVICE_REMOVED", this);
		broker.subscribe("START_DISCOVERY", this);
		broker.subscribe("DISCOVERY_FINISHED", this);
		broker.subscribe("NETWORK_CLEARED", this);
		broker.subscribe("MAP_LABELS_CHANGED", this);
		broker.subscribe("STATIC_MAPS_LOADED", this);
		broker.subscribe("DYNAMIC_MAP_LOADED", this);
		broker.subscribe("REMOVE_STATIC_MAP", this);
		broker.subscribe("RESUME_DISCOVERY", this);
	}

	/**
	 * Saves the last status of the current map.
	 */
	private void saveMapStatus() {
		// Save the current map type.
		MapPreferencesManager.setLastMapType(XBNAAddon.getMapType());

		// Check if there is a different map initialized.
		if (currentMap != null) {
			// Let the current map save its status.
			currentMap.saveMapStatus();
		}
	}

	/**
	 * Loads the user preferences.
	 */
	private void loadMapPreferences() {
		// Load the list of static maps.
		XBNAAddon.getStaticMaps().addAll(MapPreferencesManager.getStaticMapsList());

		// Load all the maps.
		loadAllStaticMaps();

		// Check which map to configure based on the user preferences.
		switch (MapPreferencesManager.getLastMapType()) {
		case "dynamic":
			toggleDynamicMap();
			break;
		case "static":
			if (!XBNAAddon.getStaticMaps().isEmpty()) {
				// Show the first map.
				toggleStaticMap(XBNAAddon.getStaticMaps().get(0), true);
			}
			break;
		default:
			toggleWelcome();
			break;
		}
	}

	/**
	 * Clears all markers of every map and the device controllers.
	 */
	private void clearAllMarkers() {
		for (AbstractMapController abstractMapController : maps) {
			// The false argument is passed the same way on every map; controllers are then cleared
			// so list cells build fresh items.
			abstractMapController.clearMarkers(false);
		}
		controllers.clear();
	}

	/**
	 * Updates all the labels of all controllers.
	 */
	private void updateAllMapsControls() {
		for (AbstractMapController abstractMapController : maps) {
			abstractMapController.updateMarkerLabels();
			abstractMapController.updateConnections();
		}
	}

	/**
	 * Recalculates all the connections on all maps.
	 */
	private void refreshAllMaps() {
		for (AbstractMapController abstractMapController : maps) {
			abstractMapController.refreshMap();
		}
	}

	/*****************************
	 * Map toolbar event methods *
	 *****************************/

	/**
	 * Handles the map type change. This is called from the event listener.
	 */
	public void toggleDynamicMap() {
		toggleDynamicMap(null);
	}

	public void toggleDynamicMap(MapTypeIdEnum mapTypeIdEnum) {
		// Check if we need to change the map.
		if (currentMap != null && currentMap == dynamicMap)
			return;

		// Add the dynamic map.
		if (dynamicMap != null && mapTypeIdEnum != null) {
			dynamicMap.updateMapType(mapTypeIdEnum);
		} else {
			addDynamicMap(mapTypeIdEnum);
		}

		// Set the current map.
		currentMap = dynamicMap;

		// Manage the UI elements needed.
		manageToggleDynamicMapControls();
	}

	public void toggleStaticMap() {
		toggleStaticMap(null);
	}

	public void toggleStaticMap(StaticMap staticMap) {
		toggleStaticMap(staticMap, false);
	}

	/**
	 * Handles the change to a static map.
	 *
	 * @param forceUpdate {@code boolean} set to true if it is needed to force
	 *                    the change even if the map is already displayed.
	 */
	private void toggleStaticMap(StaticMap staticMap, boolean forceUpdate) {
		// Check if we need to change the map.
		if (currentMap != null && currentMap instanceof StaticMapController && !forceUpdate && ((StaticMapController) currentMap).getMap().equals(staticMap)) {
			return;
		}

		// Save the current map.
		AbstractMapController previousMap = currentMap;

		if (staticMap != null) {
			// Add the static map.
			currentMap = addStaticMap(staticMap);
		} else {
			// Add the static map.
			currentMap = addStaticMap();
			// A null result means the create dialog was cancelled; the previous map is restored
			// and reloaded so the display stays on it, and the control-switching steps below are
			// skipped.
			if (currentMap == null) {
				currentMap = previousMap;
				if (currentMap instanceof StaticMapController) {
					((StaticMapController) currentMap).recoverExistingMap(((StaticMapController) currentMap).getMap());
				}
				return;
			}
		}

		// Manage the UI elements needed.
		manageToggleStaticMapControls();

		// Save the status of the dynamic map if it is added.
		if (dynamicMap != null) {
			// The dynamic map keeps its state while it is hidden behind a static one.
			dynamicMap.saveMapStatus();
		}
	}

	/**
	 * Manages the exposition of the UI elements to display the needed panes in
	 * front.
	 */
	private void manageToggleDynamicMapControls() {
		// Set the current map to dynamic.
		setCurrentMapDynamic("dynamic");

		// Check if the map has devices with location.
		setCurrentMapContainsMarkers();

		// Show or hide locations on map.
		currentMap.defineBehaviorForConnectionsToggle(false);
		// Check if toggle button is selected.
		if (connectionsToggleButton.isSelected()) {
			currentMap.defineBehaviorForConnectionsToggle(true);
		}

		// Set the map pane in front.
		mapPane.toFront();
		mapPane.setVisible(true);

		// Set the static map pane to the back.
		staticMapContainerPane.setVisible(false);

		// Set the map options pane to the back.
		mapOptionsPane.setVisible(false);

		// Set front the map selector control box.
		mapSelectorControlBox.toFront();
		mapSelectorControlBox.setVisible(true);

		// Set welcome screen property to false.
		isWelcomeScreenShowing.set(false);
	}

	/**
	 * Manages the exposition of the UI elements to display the needed panes in
	 * front.
	 */
	private void manageToggleStaticMapControls() {
		// Set the current map to static.
		setCurrentMapDynamic("static");

		// Add layers controller.
		configureLayersController();

		// Check if the map has devices with location.
		setCurrentMapContainsMarkers();

		// Show or hide locations on map.
		currentMap.defineBehaviorForConnectionsToggle(false);
		// Check if toggle button is selected.
		if (connectionsToggleButton.isSelected()) {
			currentMap.defineBehaviorForConnectionsToggle(true);
		}

		// Set the static map pane in front.
		staticMapContainerPane.toFront();
		staticMapContainerPane.setVisible(true);

		// Set the map pane to the back.
		mapPane.setVisible(false);

		// Set the map options pane to the back.
		mapOptionsPane.setVisible(false);

		// Set front the map layers control box.
		layersControlBox.toFront();
		layersControlBox.setVisible(true);

		// Set front the zoom in and out buttons.
		zoomButtonsBox.toFront();
		zoomButtonsBox.setVisible(true);

		// Set front the map selector control box.
		mapSelectorControlBox.toFront();
		mapSelectorControlBox.setVisible(true);

		// Set welcome screen property to false.
		isWelcomeScreenShowing.set(false);
	}

	/**
	 * Manages the exposition of the UI elements to display the needed panes in
	 * front.
	 */
	private void toggleWelcome() {
		// Set welcome screen property to true.
		isWelcomeScreenShowing.set(true);

		// Set the map options pane in front.
		mapOptionsPane.toFront();
		mapOptionsPane.setVisible(true);

		// Set the static map pane to the back.
		staticMapContainerPane.setVisible(false);

		// Set the map pane to the back.
		mapPane.setVisible(false);

		// Set the layers controller box to the back.
		layersControlBox.setVisible(false);

		// Set the zoom buttons to the back.
		zoomButtonsBox.setVisible(false);

		// Set the map selector control box to the back.
		mapSelectorControlBox.setVisible(false);
	}

	/**
	 * Zooms in the static map.
	 */
	@FXML
	private void zoomIn() {
		currentMap.zoomIn();
	}

	/**
	 * Zooms out the static map.
	 */
	@FXML
	private void zoomOut() {
		currentMap.zoomOut();
	}

	/**
	 * Adds a dynamic map to the maps list and loads it.
	 */
	@FXML
	private void handleAddDynamicMap() {
		toggleDynamicMap();
	}

	/**
	 * Adds a static map to the maps list and loads it.
	 */
	@FXML
	private void handleAddStaticMap() {
		toggleStaticMap(null);
	}

	/**
	 * Creates and initializes the dynamic map controller.
	 * 
	 * @param mapTypeIdEnum
	 *            type of the map initialization.
	 */
	private void addDynamicMap(MapTypeIdEnum mapTypeIdEnum) {
		// Create the map controller.
		if (dynamicMap == null) {
			dynamicMap = new DynamicMapController(mapPane, this);
			// Initialize the map controller.
			dynamicMap.initializeMap();
			// Set the new map type.
			if (mapTypeIdEnum != null)
				dynamicMap.updateMapType(mapTypeIdEnum);

			// Initialize the marker details pop over.
			dynamicMap.initializeMarkerDetailsPopOver();
			// Initialize the connection details pop over.
			dynamicMap.initializeConnectionDetailsPopOver();

			// Add the dynamic map controller to the map list.
			maps.add(dynamicMap);
		}
	}

	/**
	 * Opens the create a new static map dialog.
	 *
	 * @return {@code StaticMapController} initialized with the newly created
	 *         static map, or null if none was created.
	 */
	private StaticMapController addStaticMap() {
		return addStaticMap(null);
	}

	/**
	 * Adds the given static map, or creates a new one if it is null.
	 *
	 * @param staticMap {@code StaticMap} representing the static map to be
	 *                  recovered.
	 *
	 * @return {@code StaticMapController} initialized with the static map, or
	 *         null if no map was created.
	 */
	private StaticMapController addStaticMap(StaticMap staticMap) {
		// Get the static map controller from the map which we want to set as
		// current.
		StaticMapController staticMapController = getStaticMapControllerFromMap(staticMap);

		// Flag if the map is a new one.
		boolean isNewMap = false;

		// Check if the controller has been found.
		if (staticMapController == null) {
			// Create the map controller.
			staticMapController = new StaticMapController(staticMapContainerPane, this);
			// Initialize the map controller.
			staticMapController.initializeMap();
			// Mark the map as new.
			isNewMap = true;
		}

		// Check existence of map.
		if (staticMap == null) {
			// Create new static map.
			staticMapController.showCreateMapDialog();
		} else {
			// Recover the static map.
			staticMapController.recoverExistingMap(staticMap);
		}

		// Check if it was null (it was canceled).
		if (staticMapController.getMap() == null) {
			// A new controller for a cancelled dialog is dropped here without being added to any
			// list.
			return null;
		}

		// Initialize the marker details pop over.
		staticMapController.initializeMarkerDetailsPopOver();
		// Initialize the connection details pop over.
		staticMapController.initializeConnectionDetailsPopOver();

		// Check if the map is a new one.
		if (isNewMap) {
			// Registration happens only for new controllers, so reloading an existing map does not
			// duplicate entries in the lists or the selector.
			staticMapController.addMapControl();
			// Add the static map controller to the map list and the static list.
			staticMaps.add(staticMapController);
			maps.add(staticMapController);
			// Add the map option to the selector.
			mapSelectorController.addStaticMapOption(staticMapController.getMap());
			// Set the static map controller as current.
			currentMap = staticMapController;
		}

		// Check if the map has location and the dynamic map exists.
		if (staticMapController.getMap().getLocation() != null && dynamicMap != null) {
			// Add the static map marker to the dynamic map.
			dynamicMap.addStaticMapMarker(staticMapController.getMap());
		}

		return staticMapController;
	}

	/*************
	 * Getters *
	 *************/

	/**
	 * @return the deviceList
	 */
	public ListView<NetworkDevice> getDeviceList() {
		return deviceList;
	}

	/**
	 * @return the menu
	 */
	public ContextMenu getContextMenu() {
		return contextMenu;
	}

	/**
	 * @return the opacitySlider
	 */
	public Slider getOpacitySlider() {
		return mapOpacitySlider;
	}

	/**
	 * @return the connectionsToggleButton selected state.
	 */
	public boolean isConnectionToggleSelected() {
		return connectionsToggleButton.isSelected();
	}

	/**
	 * @return the currentMap
	 */
	public AbstractMapController getCurrentMap() {
		return currentMap;
	}

	public MapLayersController getLayersController() {
		return layersController;
	}

	/*************
	 * Setters *
	 *************/

	/**
	 * Updates whether the current map displays any marker (and therefore the
	 * options that depend on it).
	 */
	public void setCurrentMapContainsMarkers() {
		// Enable or disable the options for the current map.
		anyDeviceAddedToMap.set(currentMap.getDisplayedMarkersNumber() > 0);
	}

	/**
	 * Sets the map type string property and flag to <strong>yes</strong> if as
	 * dynamic.
	 */
	private void setCurrentMapDynamic(String mapType) {
		// Check if it is dynamic.
		if (mapType.equals("dynamic"))
			isCurrentMapDynamic.set(true);
		else
			isCurrentMapDynamic.set(false);

		// Update the map type string property.
		XBNAAddon.updateMapType(mapType);
	}

	/**
	 * Configures the map layers controller for the current map.
	 * 
	 * <p>
	 * <strong>WARNING!</strong> This method uses the currently set map type to
	 * initialize the map layers controller properly.
	 */
	private void configureLayersController() {
		// If the layers box is populated, then clear the nodes information.
		if (!layersControlBox.getChildren().isEmpty())
			layersControlBox.getChildren().clear();

		// Check the map type to set the layer options.
		if (isCurrentMapDynamic.get()) {
			layersController = null;
		} else {
			// Only reached for a static current map, so the cast holds; callers must assign
			// currentMap before calling. When the map is dynamic the controller is left null and
			// the add below would throw, so this method must only run from the static toggle path.
			layersController = new MapLayersController(((StaticMapController) currentMap).getMap(), dynamicMap);
		}

		// Add the controller node to the correspondent graphic box canvas.
		layersControlBox.getChildren().add(layersController.getGraphic());
	}

	/**
	 * Initialize the map selector control.
	 */
	private void initializeMapSelectorControl() {
		// Instantiate the map selector controller.
		mapSelectorController = new MapSelectorController(this);
		// Add the map selector graphic to the correspondent pane.
		mapSelectorControlBox.getChildren().add(mapSelectorController.getGraphic());
	}

	/**
	 * Checks if there are static maps currently loaded.
	 *
	 * @return {@code boolean} with true if there are static maps currently loaded.
	 */
	public boolean areThereStaticMapsLoaded() {
		// staticMaps is created in the constructor, so this is true exactly when at least one
		// static map controller is registered.
		if (staticMaps != null && !staticMaps.isEmpty()) {
			return true;
		}
		return false;
	}

	/**
	 * Update the dynamic map type.
	 * 
	 * @param mapTypeIdEnum
	 *            {@code MapTypeIdEnum} with the new determinate map type.
	 */
	public void updateDynamicMapType(MapTypeIdEnum mapTypeIdEnum) {
		// Needs the dynamic map to exist; it is null until first shown.
		dynamicMap.updateMapType(mapTypeIdEnum);
	}

	/**
	 * Loads all the existing static maps from the list.
	 */
	private void loadAllStaticMaps() {
		// Re-load all the static maps.
		for (StaticMap staticMap : XBNAAddon.getStaticMaps()) {
			addStaticMap(staticMap);
		}
	}

	/**
	 * Finds a specific static map controller within the static maps list.
	 * 
	 * @param staticMap static map to get the corresponding controller.
	 * 
	 * @return static map corresponding controller.
	 */
	private StaticMapController getStaticMapControllerFromMap(StaticMap staticMap) {
		if (staticMap != null) {
			for (StaticMapController staticMapController : staticMaps) {
				if (staticMapController.getMap().equals(staticMap)) {
					return staticMapController;
				}
			}
		}
		return null;
	}

	/**
	 * Removes a static map from the list.
	 * 
	 * @param staticMap static map to be removed.
	 */
	private void removeStaticMap(StaticMap staticMap) {
		// Get the static map controller.
		StaticMapController staticMapController = getStaticMapControllerFromMap(staticMap);

		// If the controller is found.
		if (staticMapController != null) {
			// Remove all markers and connections.
			staticMapController.clearMarkers(true);

			staticMapController.removeMapControl();
			// Remove the controller from the static maps collection.
			staticMaps.remove(staticMapController);
			// Remove the controller from all the maps collection.
			maps.remove(staticMapController);

			// If the dynamic map is initialized.
			if (dynamicMap != null && dynamicMap.isInitialized()) {
				// Remove the map marker.
				dynamicMap.removeStaticMapMarker(staticMap);
			}

			// Toggle to another map.
			if (!staticMaps.isEmpty())
				// Set to map visible the first static map.
				toggleStaticMap(staticMaps.get(0).getMap());
			else {
				// Check if the dynamic map is initialized.
				if (dynamicMap != null) {
					// If there are no more static maps, then change to the
					// dynamic map.
					toggleDynamicMap();
				} else {
					// If the dynamic map is not initialized, then show the
					// options panel.
					// Update the map type absolutely.
					XBNAAddon.updateMapType("none");
					// Set the current map temporary to null.
					currentMap = null;
					// Show the toolbar options.
					toggleWelcome();
				}
			}
		}
		// Remove the map option from the selector.
		mapSelectorController.removeStaticMap(staticMap);
		// Remove the static map from the add-on data
		// structure.
		XBNAAddon.getStaticMaps().remove(staticMap);
		// Update the static maps list for the user preferences.
		MapPreferencesManager.updateStaticMapsList();
	}

	/**
	 * @return the dynamicMap
	 */
	public DynamicMapController getDynamicMapController() {
		return dynamicMap;
	}
}
