package com.pelviza.xbna.app.view.map;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.IMapListener;
import com.pelviza.xbna.app.models.Location;
import com.pelviza.xbna.app.models.MarkerLabelType;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.PolylineConfiguration;
import com.pelviza.xbna.app.models.StaticMap;
import com.pelviza.xbna.app.preferences.MapPreferencesManager;
import com.pelviza.xbna.app.utils.ImagesBundle;
import com.pelviza.xbna.app.utils.MapUtils;
import com.pelviza.xbna.app.view.MapViewController;
import com.pelviza.xctung.network.core.model.Connection;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.MapComponentInitializedListener;
import com.lynden.gmapsfx.javascript.event.MapStateEventType;
import com.lynden.gmapsfx.javascript.event.UIEventType;
import com.lynden.gmapsfx.javascript.object.GMapPoint;
import com.lynden.gmapsfx.javascript.object.GoogleMap;
import com.lynden.gmapsfx.javascript.object.Icon;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.LatLongBounds;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;
import com.lynden.gmapsfx.javascript.object.Marker;
import com.lynden.gmapsfx.javascript.object.MarkerLabel;
import com.lynden.gmapsfx.javascript.object.MarkerOptions;
import com.lynden.gmapsfx.service.geocoding.GeocoderStatus;
import com.lynden.gmapsfx.service.geocoding.GeocodingResult;
import com.lynden.gmapsfx.service.geocoding.GeocodingService;
import com.lynden.gmapsfx.shapes.Polyline;
import com.lynden.gmapsfx.shapes.PolylineOptions;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.InputEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.web.WebEngine;

import netscape.javascript.JSObject;

/**
 * Controller class for the dynamic maps.
 */
public class DynamicMapController extends AbstractMapController implements MapComponentInitializedListener {

	// Constants.
	private static final int INITIALIZATION_TIMEOUT = 5000;
	private static final int INITIALIZATION_DELAY = 500;
	// Vertical offset for labels so they do not hide the markers.
	private static final int MARKER_LABEL_DELTA_Y = 10;

	// Variables.
	private IMapListener mapListener;

	// Google maps components.
	private GoogleMap map;
	private GoogleMapView mapView;
	private LatLong oldCenter = null;

	// Other variables.
	private NetworkDevice markerDragging = null;
	private NetworkDevice droppedDevice = null;
	private HashMap<NetworkDevice, Marker> markers = new HashMap<>();
	private HashMap<NetworkDevice, MarkerLabel> markerLabels = new HashMap<>();
	private HashMap<Connection, Polyline> connections = new HashMap<>();
	private HashMap<Connection, Polyline> connectionsSelection = new HashMap<>();
	private HashMap<Connection, PolylineConfiguration> connectionsConfigurations = new HashMap<>();
	private HashMap<StaticMap, Marker> staticMapMarkers = new HashMap<>();
	private volatile boolean mapInitialized = false;
	private double mouseX;
	private double mouseY;
	private int zIndex = 0;
	private Connection selectedConnection = null;

	/**
	 * Class constructor. Instantiates a new {@code DynamicMapController} object.
	 * 
	 * @param containerPane The parent container for the map.
	 * @param mapViewController The parent map controller object.
	 */
	public DynamicMapController(AnchorPane containerPane, MapViewController mapViewController) {
		super(containerPane, mapViewController);
		mapListener = mapViewController;
	}

	@Override
	public void initializeMap() {
		// Map creation is retried on a background thread until mapInitialized() sets the flag.
		// Each attempt runs on the FX thread because it builds a new GoogleMapView there, unless
		// an earlier view has loaded meanwhile. Each retry adds another view to the container;
		// the first view that loads gets the map and the others are removed.
		new Thread(() -> {
			while (!mapInitialized) {
				Platform.runLater(() -> {
					if (map == null)
						createMapView();
				});
				// Wait some time before checking if the map is loaded.
				try {
					// Gives each attempt this long to load before another view is created. An
					// interrupt only shortens the wait; the loop keeps going until the flag is
					// set.
					Thread.sleep(INITIALIZATION_TIMEOUT);
				} catch (InterruptedException e) {
				}
			}
		}).start();
	}

	@Override
	public void addConnections(NetworkDevice networkDevice) {
		// Cannot paint connections of a device being dragged.
		if (networkDevice.equals(markerDragging))
			return;

		// A null list means there is nothing to draw; existing lines are left as they are.
		final List<Connection> connectionList = XBNAAddon.getConnections();
		if (connectionList == null)
			return;

		for (final Connection connection : connectionList) {
			final NetworkDevice sourceDevice = getSourceDevice(connection);
			final NetworkDevice destinationDevice = getDestDevice(connection);

			// Lines are drawn only when both ends have markers. The other end's own addConnections
			// call draws the line later.
			if (sourceDevice == null || destinationDevice == null)
				continue;
			// Connections that touch the dragged device are skipped. Drag end calls this method
			// again to redraw them at the new position.
			if (!sourceDevice.equals(markerDragging) && !destinationDevice.equals(markerDragging)) {
				// Determine if the connection exists already
				// (inverted source and destination can exist for a same connection [A to B, B to A])
				Connection existingConnection = null;
				// Matches in both directions, so A-to-B and B-to-A share one polyline. The first
				// match found is reused.
				for (final Connection conn : connections.keySet()) {
					if ((connection.getSourceAddress().equals(conn.getSourceAddress())
							&& connection.getDestinationAddress().equals(conn.getDestinationAddress()))
							|| (connection.getSourceAddress().equals(conn.getDestinationAddress())
									&& connection.getDestinationAddress().equals(conn.getSourceAddress()))) {
						existingConnection = conn;
						break;
					}
				}

				if (existingConnection != null) {
					// The same link now comes as a different Connection object. Re-keying keeps
					// later lookups, which use the newest object, working.
					if (!existingConnection.equals(connection)) {
						// Replace the map keys for the new connection object.
						replaceConnection(existingConnection, connection);
						existingConnection = connection;
					}

					// Update the already existing connection.
					Polyline existingPolyline = connections.get(existingConnection);
					PolylineOptions updatedOptions = updatePolyLineConfiguration(existingConnection).getLineOptions();
					existingPolyline.setOptions(updatedOptions);

					// Display the connection if the user want's to see the connections.
					if (mapViewController.isConnectionToggleSelected()) {
						// Re-shows lines that a marker drag hid. The hidden path is restored on
						// the selection line so its click area follows the moved endpoint.
						if (connectionsConfigurations.get(existingConnection) != null
								&& connectionsConfigurations.get(existingConnection).isConnectionHidden()) {
							connectionsSelection.get(existingConnection)
									.setPath(connectionsConfigurations.get(existingConnection).getPath());
							connectionsConfigurations.get(existingConnection).setConnectionHidden(false);
							map.addMapShape(existingPolyline);
							map.addMapShape(connectionsSelection.get(existingConnection));
						}
					}
				} else {
					// Create the polyline configuration with the updated icons.
					final PolylineConfiguration configuration = updatePolyLineConfiguration(connection);

					// Create the polyline object.
					PolylineOptions options = configuration.getLineOptions();
					Polyline polyline = new Polyline(options);
					connections.put(connection, polyline);

					// Create the polyline to handle the clicking on the connection. This is done to
					// simplify the connection selection process, increasing the clicking area.
					PolylineOptions invisibleOptions = new PolylineOptions();
					invisibleOptions.path(configuration.getPath());
					invisibleOptions.strokeOpacity(0);
					invisibleOptions.clickable(true);
					invisibleOptions.strokeWeight(4);
					Polyline selectionPolyline = new Polyline(invisibleOptions);
					connectionsSelection.put(connection, selectionPolyline);
					connectionsConfigurations.put(connection, configuration);

					// Add a click event to the invisible line.
					map.addUIEventHandler(selectionPolyline, UIEventType.click, (JSObject obj) -> {
						final Connection clicked = currentConnection(connections, polyline, connection);
						if (connectionPopOver != null && connectionPopOver.isShowing())
							connectionPopOver.hide();

						// Check if the polyline is already selected.
						boolean updateLine = true;
						// A second click on the already selected connection only hides the popover
						// and does not redraw the line.
						if (selectedConnection != null && selectedConnection.equals(clicked)) {
							updateLine = false;
						} else {
							deselectConnections();
						}

						if (updateLine) {
							selectedConnection = clicked;

							// Redraw the polyline.
							PolylineOptions opts = updatePolyLineConfiguration(clicked).getLineOptions()
									.zIndex(getNextZIndex());
							polyline.setOptions(opts);

							LatLong clickCoord = new LatLong((JSObject) obj.getMember("latLng"));
							Point2D coords = getPositionCoords(clickCoord);

							// Display the popover with the information of the selected connection.
							connectionDetailsController.updateConnectionInfo(clicked);
							connectionPopOver.show(mapView.getWebview(), coords.getX(),
									coords.getY() - MARKER_LABEL_DELTA_Y);
						}
					});

					// Display the connection if the user want's to see the connections.
					if (mapViewController.isConnectionToggleSelected()) {
						connectionsConfigurations.get(connection).setConnectionHidden(false);
						map.addMapShape(polyline);
						map.addMapShape(selectionPolyline);
					}
				}
			}
		}
	}

	@Override
	public void removeConnections(NetworkDevice networkDevice) {
		removeConnections(networkDevice, false);
	}

	/**
	 * Removes the connections of the provided device.
	 * 
	 * @param device The device to remove its connections.
	 * @param updateVisibility If {@code true}, connections are marked as hidden. The
	 *            connection line will not be removed from the map, thus no need to
	 *            recreate a polyline with all its properties.
	 */
	private void removeConnections(NetworkDevice device, boolean updateVisibility) {
		final Iterator<Connection> iterator = connections.keySet().iterator();
		while (iterator.hasNext()) {
			final Connection connection = iterator.next();
			if (connection.getSourceAddress().equals(device.getMacAddress())
					|| connection.getDestinationAddress().equals(device.getMacAddress())) {
				map.removeMapShape(connections.get(connection));
				map.removeMapShape(connectionsSelection.get(connection));
				if (updateVisibility) {
					connectionsConfigurations.get(connection).setConnectionHidden(true);
				} else {
					connectionsSelection.remove(connection);
					connectionsConfigurations.remove(connection);
					// The iterator is used so entries can be removed from connections while
					// iterating over it.
					iterator.remove();
				}
			}
		}
	}

	@Override
	public void addMapMarker(final NetworkDevice networkDevice) {
		// Devices without a location cannot be placed. A device that already has a marker is
		// ignored, so calling this twice adds nothing.
		if (networkDevice.getLocation() == null || markers.containsKey(networkDevice))
			return;

		Platform.runLater(() -> {
			// Shared variables.
			Image markerImage = ImagesBundle.getImage(networkDevice.getRole().getMarkerImagePath());

			// Create the icon.
			Icon markerIcon = new Icon();
			double iconOriginX = markerImage.getWidth() / 2;
			// The label anchor is set just below the icon's bottom edge, so the text does not
			// cover the marker.
			double iconOriginY = markerImage.getHeight() + MARKER_LABEL_DELTA_Y;
			markerIcon.labelOrigin(new GMapPoint(iconOriginX, iconOriginY));
			// Changes the marker's icon depending on if it is reachable or not.
			String path = networkDevice.isReachable() ? networkDevice.getRole().getMarkerImagePath()
					: "resources/graphics/map/marker_unreachable.png";
			markerIcon.url(XBNAAddon.CONTRIBUTOR_URI + "/" + path);

			// Create the marker's label.
			MarkerLabel markerLabel = new MarkerLabel();
			markerLabel.color("#555555");
			markerLabel.fontWeight("bold");
			final MarkerLabelType type = MapPreferencesManager.getMarkerLabelType();
			if (type == MarkerLabelType.SHOW_MAC)
				markerLabel.text(MapUtils.trimMacAddress(networkDevice.getMacAddress()));
			else if (type == MarkerLabelType.SHOW_NI) {
				// With an empty node id no text is set yet. The node id listener fills it in when
				// the value arrives.
				if (networkDevice.getNodeId() == null || networkDevice.getNodeId().isEmpty()) {
					// Do not show label text yet.
				} else
					markerLabel.text(networkDevice.getNodeId());
			}
			// Store the label that corresponds to this network device.
			markerLabels.put(networkDevice, markerLabel);

			// Set the marker options.
			MarkerOptions markerOpts = new MarkerOptions();
			markerOpts.label(markerLabel);
			markerOpts.position(new LatLong(networkDevice.getLocation().getPosY(), networkDevice.getLocation().getPosX()));
			markerOpts.icon(markerIcon);
			markerOpts.draggable(true);
			markerOpts.zIndex(getNextZIndex());
			// Devices that are not prepared are drawn at 60% opacity. The listener below keeps
			// this in step.
			markerOpts.opacity(networkDevice.isPrepared() ? 1 : 0.6);

			// Create the marker with the established options.
			final Marker marker = new Marker(markerOpts);

			// Add a listener to react to changes in the preparedness state.
			networkDevice.preparedProperty().addListener((ob, old, newV) -> {
				Platform.runLater(() -> {
					marker.setOpacity(newV ? 1 : 0.6);
				});
			});

			// Add a listener to react to changes in the reachability state, to update the marker's image.
			networkDevice.reachableProperty().addListener((ob, oldVal, newVal) -> {
				Platform.runLater(() -> {
					// The image changes only on a real transition between reachable and
					// unreachable.
					if (oldVal && !newVal) {
						markerIcon.url(XBNAAddon.CONTRIBUTOR_URI + "/" + "resources/graphics/map/marker_unreachable.png");
						marker.setIcon(markerIcon);
					} else if (!oldVal && newVal) {
						markerIcon.url(XBNAAddon.CONTRIBUTOR_URI + "/" + networkDevice.getRole().getMarkerImagePath());
						marker.setIcon(markerIcon);
					}
				});
			});

			// Add the marker to the map and store it.
			map.addMarker(marker);
			markers.put(networkDevice, marker);
			// Called after the marker is stored, so the view sees the updated count.
			mapViewController.setCurrentMapContainsMarkers();

			// Add a click event to the marker.
			map.addUIEventHandler(marker, UIEventType.click, (JSObject obj) -> {
				// Deselect all connections.
				deselectConnections();

				// Bring the clicked marker to front.
				marker.setZIndex(getNextZIndex());

				// Obtain the screen coordinates of the marker.
				Point2D coords = getGoogleMarkerCoords(networkDevice);

				// Display the popover with the information of the selected marker.
				markerDetailsController.updateMarkerInfo(networkDevice);
				// The popover is raised by the icon's height so it appears above the marker pin.
				markerPopOver.show(mapView.getWebview(), coords.getX(), coords.getY() - markerImage.getHeight());
			});

			// Add a drag start event to the marker.
			map.addStateEventHandler(marker, MapStateEventType.dragstart, () -> {
				// Connections are hidden rather than dropped during the drag, so drag end only has
				// to restore them.
				markerDragging = networkDevice;
				removeConnections(networkDevice, true);
			});

			// Add a drag end event to the marker.
			map.addStateEventHandler(marker, MapStateEventType.dragend, () -> {
				// Update the marker's location.
				markerDragging = null;
				final LatLong position = marker.getPosition();
				final Location location = new Location(position.getLatitude(), position.getLongitude());
				// The location is set only when it actually changed, which avoids needless change
				// notifications.
				if (!networkDevice.getLocation().equals(location)) {
					networkDevice.setLocation(location);
				}

				// Redraw the connection lines that start or end at the marker.
				addConnections(networkDevice);
			});

			// Add a right click event to the marker.
			map.addUIEventHandler(marker, UIEventType.rightclick, (JSObject obj) -> {
				hoverDevice = networkDevice;
				// Uses the last mouse-move screen position, because the JavaScript event carries
				// no screen coordinates.
				contextMenu.show(mapView.getWebview(), mouseX, mouseY);
			});

			// Add a listener to react to changes in the network device's node id.
			networkDevice.nodeIdProperty().addListener((ob, oldVal, newVal) -> {
				Platform.runLater(() -> {
					// Update the marker's label text only if the preferences are configured for that.
					final MarkerLabelType labelType = MapPreferencesManager.getMarkerLabelType();
					if (labelType == MarkerLabelType.SHOW_NI) {
						final MarkerLabel label = markerLabels.get(networkDevice);
						if (label != null) {
							label.text(newVal);
							marker.setLabel(label);
						}
					}
				});
			});

			// Add a listener to react to changes in the network device's role, to update the marker's image.
			networkDevice.roleProperty().addListener((ob, oldVal, newVal) -> {
				Platform.runLater(() -> {
					markerIcon.url(XBNAAddon.CONTRIBUTOR_URI + "/" + newVal.getMarkerImagePath());
					marker.setIcon(markerIcon);
				});
			});

			// Add all connections of the new node (device).
			addConnections(networkDevice);
		});
	}

	@Override
	public void removeMapMarker(NetworkDevice networkDevice, boolean setLocationToNull) {
		// Popovers are hidden straight away. The map changes are queued on the FX thread.
		if (!markers.containsKey(networkDevice))
			return;

		// Hide the popovers if they are showing.
		if (markerPopOver != null && markerPopOver.isShowing())
			markerPopOver.hide();
		if (connectionPopOver != null && connectionPopOver.isShowing())
			connectionPopOver.hide();

		Platform.runLater(() -> {
			// Remove the marker's connections.
			removeConnections(networkDevice);

			// Remove the marker and its label.
			final Marker marker = markers.remove(networkDevice);
			markerLabels.remove(networkDevice);
			if (marker != null)
				map.removeMarker(marker);

			// Inform the view controller that the currently displayed markers have changed.
			mapViewController.setCurrentMapContainsMarkers();

			// Reset the zIndex if there are no more markers.
			if (markers.isEmpty())
				zIndex = 0;

			// Set the marker's location as null, if requested.
			if (setLocationToNull)
				networkDevice.setLocation(null);
		});
	}

	@Override
	public boolean hasMarkerForDevice(NetworkDevice networkDevice) {
		return markers.containsKey(networkDevice);
	}

	@Override
	public void updateMarkerLabels() {
		// Any other label type shows a single space, which keeps the label object in place with no
		// visible text.
		final MarkerLabelType type = MapPreferencesManager.getMarkerLabelType();

		// Loop through all devices and update their labels depending on the type defined in the preferences.
		for (final NetworkDevice device : markers.keySet()) {
			Marker marker = markers.get(device);
			MarkerLabel markerLabel = markerLabels.get(device);
			if (markerLabel != null) {
				switch (type) {
				case SHOW_MAC:
					markerLabel.text(MapUtils.trimMacAddress(device.getMacAddress()));
					break;
				case SHOW_NI:
					markerLabel.text(device.getNodeId());
					break;
				default:
					markerLabel.text(" ");
				}
				marker.setLabel(markerLabel);
			}
		}
	}

	@Override
	public void clearMarkers(boolean clearLocation) {
		// Hide the popovers if they are showing.
		if (markerPopOver != null && markerPopOver.isShowing())
			markerPopOver.hide();
		if (connectionPopOver != null && connectionPopOver.isShowing())
			connectionPopOver.hide();

		// Remove all map markers.
		for (final NetworkDevice networkDevice : markers.keySet()) {
			removeConnections(networkDevice);
			removeMapMarker(networkDevice, clearLocation);
		}
	}

	@Override
	public void refreshMap() {
		// Dead links are removed first, so the loop below only updates or adds current links.
		removeDeathConnections();

		// Update all connections
		for (final NetworkDevice networkDevice : markers.keySet()) {
			addConnections(networkDevice);
		}
	}

	@Override
	public void saveMapStatus() {
		// Before the map exists there is no status to save.
		if (map != null) {
			LatLong center = map.getCenter();
			MapPreferencesManager.setLastLatitude(center.getLatitude());
			MapPreferencesManager.setLastLongitude(center.getLongitude());
			MapPreferencesManager.setLastZoomLevel(map.getZoom());
		}
	}

	@Override
	public int getDisplayedMarkersNumber() {
		return markers.size();
	}

	@Override
	public void defineDragOverBehavior() {
		mapView.getWebview().setOnDragOver(event -> {
			// Obtain the drag-board used by the source node.
			Dragboard db = event.getDragboard();

			// Only drags that start from the device list and carry a string are accepted.
			if (event.getGestureSource() == deviceList) {
				if (db.hasString())
					event.acceptTransferModes(TransferMode.COPY);
			}

			event.consume();
		});
	}

	@Override
	public void defineDragDroppedBehavior() {
		mapView.getWebview().setOnDragDropped(event -> {
			boolean dropCompleted = false;

			// Obtain the drag-board used by the source node.
			Dragboard db = event.getDragboard();
			if (db.hasString()) {
				// The drag string is an index into deviceList, written by the list's drag source.
				// The device is only remembered here; it is placed when the map sees the next
				// mouseup.
				droppedDevice = deviceList.getItems().get(Integer.parseInt(db.getString()));
				try {
					// A synthetic left click makes the web map fire a mouseup with the drop's
					// coordinates. The JavaFX drop event cannot give latitude and longitude. If
					// the Robot cannot be created, the drop is still reported as completed, but no
					// marker is placed until a later mouseup on the map.
					Robot robot = new Robot();
					robot.mousePress(InputEvent.BUTTON1_MASK);
					robot.mouseRelease(InputEvent.BUTTON1_MASK);
				} catch (AWTException e) {
					AppLogger.logError(e.getMessage(), e, getClass());
				}
				dropCompleted = true;
			}

			// The drag transfer is finished.
			event.setDropCompleted(dropCompleted);
			event.consume();
		});
	}

	@Override
	public void showMarkerForSelectedDevice(NetworkDevice selectedDevice) {
		if (markers.containsKey(selectedDevice)) {
			// Pan the map to the marker's location.
			map.panTo(new LatLong(selectedDevice.getLocation().getPosY(), selectedDevice.getLocation().getPosX()));
			// Bring the marker to front.
			markers.get(selectedDevice).setZIndex(getNextZIndex());

			// Do this to obtain the current image of the marker for the popover location.
			Image markerImage = ImagesBundle.getImage(selectedDevice.getRole().getMarkerImagePath());
			Point2D coords = getGoogleMarkerCoords(selectedDevice);

			// Hide the popover if showing.
			if (markerPopOver != null && markerPopOver.isShowing())
				markerPopOver.hide();

			// Display the popover with the information of the selected marker.
			markerDetailsController.updateMarkerInfo(selectedDevice);
			markerPopOver.show(mapView.getWebview(), coords.getX(), coords.getY() - markerImage.getHeight());
		}
	}

	@Override
	public void defineBehaviorForSearchBox(String query) {
		// Search for the requested location.
		GeocodingService geocodingService = new GeocodingService();
		geocodingService.geocode(query, (GeocodingResult[] results, GeocoderStatus status) -> {
			// Only the first result's viewport is used. Any status other than OK is ignored.
			if (status == GeocoderStatus.OK) {
				// Set map boundaries using the returned viewport.
				map.fitBounds(results[0].getGeometry().getViewPort());
				map.panToBounds(results[0].getGeometry().getViewPort());
			}
		});
	}

	@Override
	public void defineBehaviorForCenterMap() {
		// An empty bounds object has no area to fit, so the method returns early.
		if (markers.isEmpty())
			return;

		// Create a LatLongBounds object to define how the map should be positioned.
		LatLongBounds bounds = new LatLongBounds();
		for (final NetworkDevice networkDevice : markers.keySet()) {
			bounds.extend(new LatLong(networkDevice.getLocation().getPosY(), networkDevice.getLocation().getPosX()));
		}

		// Place the map to fit the defined bounds.
		map.fitBounds(bounds);
	}

	@Override
	public void defineBehaviorForClearMarkers() {
		// Remove all the markers.
		for (NetworkDevice networkDevice : markers.keySet()) {
			removeMapMarker(networkDevice, true);
		}

		// Remove all the connections.
		for (final Connection connection : connections.keySet()) {
			final Polyline polyline = connections.get(connection);
			final Polyline selection = connectionsSelection.get(connection);
			map.removeMapShape(polyline);
			map.removeMapShape(selection);
		}
		connections.clear();
		connectionsSelection.clear();
		connectionsConfigurations.clear();
	}

	@Override
	public void defineBehaviorForConnectionsToggle(boolean showConnections) {
		for (final Connection connection : connections.keySet()) {
			final Polyline polyline = connections.get(connection);
			final Polyline selection = connectionsSelection.get(connection);
			if (showConnections) {
				map.addMapShape(polyline);
				map.addMapShape(selection);
				// Shapes are added or removed on the map only. The hidden flag records the state
				// for the drag logic.
				connectionsConfigurations.get(connection).setConnectionHidden(false);
			} else {
				map.removeMapShape(polyline);
				map.removeMapShape(selection);
				connectionsConfigurations.get(connection).setConnectionHidden(true);
			}
		}
	}

	@Override
	public void zoomIn() {
		// Do nothing, handled automatically by the map components.
	}

	@Override
	public void zoomOut() {
		// Do nothing, handled automatically by the map components.
	}

	@Override
	public void updateConnections() {
		for (Connection connection : connections.keySet()) {
			Polyline polyline = connections.get(connection);
			PolylineOptions updatedOptions = updatePolyLineConfiguration(connection).getLineOptions();
			polyline.setOptions(updatedOptions);
		}
	}

	@Override
	public void exportToPNG() {
		// The zoom buttons have to be hidden to prevent them appearing on the exported picture.
		showZoomButtons(false);

		// Show the file chooser.
		File file = showExportMapFileChooser(XBNAAddon.getBundle().getString("export.map.dynamic.name.placeholder"));

		if (file != null) {
			// Export the entire pane (map and elements).
			WritableImage image = new WritableImage((int) containerPane.getWidth(), (int) containerPane.getHeight());
			saveSnapshotToFile(containerPane.snapshot(new SnapshotParameters(), image), file);
		}

		// Reallow showing the zoom buttons.
		showZoomButtons(true);
	}

	public boolean isInitialized() {
		return mapInitialized;
	}

	/**
	 * Adds a static map marker to the currently displayed map.
	 * 
	 * @param staticMap The static map to add.
	 */
	public void addStaticMapMarker(final StaticMap staticMap) {
		Platform.runLater(() -> {
			// Checked on the FX thread, because the map is ready only once initialization has
			// finished. Null input, or a map already present, is ignored.
			if (!isInitialized() || staticMap == null || staticMap.getLocation() == null || staticMapMarkers.containsKey(staticMap))
				return;

			// Shared variables.
			Image markerImage = ImagesBundle.getImage("resources/graphics/map/static_map_marker.png");

			// Create the icon.
			Icon markerIcon = new Icon();
			double iconOriginX = markerImage.getWidth() / 2;
			double iconOriginY = markerImage.getHeight() + MARKER_LABEL_DELTA_Y;
			markerIcon.labelOrigin(new GMapPoint(iconOriginX, iconOriginY));
			markerIcon.url(XBNAAddon.CONTRIBUTOR_URI + "/" + "resources/graphics/map/static_map_marker.png");

			// Create the marker's label.
			MarkerLabel markerLabel = new MarkerLabel();
			markerLabel.color("#555555");
			markerLabel.fontWeight("bold");
			markerLabel.text(staticMap.getName());

			// Set the marker options.
			MarkerOptions markerOpts = new MarkerOptions();
			markerOpts.label(markerLabel);
			markerOpts.position(new LatLong(staticMap.getLocation().getPosY(), staticMap.getLocation().getPosX()));
			markerOpts.icon(markerIcon);
			// Static map markers are fixed. A double click opens the map, while a single click
			// only brings the marker to the front.
			markerOpts.draggable(false);
			markerOpts.zIndex(getNextZIndex());

			// Create the marker with the established options.
			final Marker marker = new Marker(markerOpts);

			// Add the marker to the map and store it.
			map.addMarker(marker);
			staticMapMarkers.put(staticMap, marker);

			// Add a click event to the marker.
			map.addUIEventHandler(marker,UIEventType.click, (JSObject obj) -> {
				marker.setZIndex(getNextZIndex());
			});

			// Add a double click event to the marker.
			map.addUIEventHandler(marker, UIEventType.dblclick, (JSObject obj) -> {
				mapViewController.toggleStaticMap(staticMap);
			});
		});
	}

	/**
	 * Removes the static map marker from the currently displayed map.
	 * 
	 * @param staticMap The static map whose marker is removed.
	 */
	public void removeStaticMapMarker(final StaticMap staticMap) {
		if (!staticMapMarkers.containsKey(staticMap))
			return;

		Platform.runLater(() -> {
			// Remove the marker.
			final Marker marker = staticMapMarkers.remove(staticMap);
			if (marker != null)
				map.removeMarker(marker);
		});
	}

	/**
	 * Instantiates the dynamic map view.
	 * <p>This method is normally used only internally.</p>
	 */
	private void createMapView() {
		// The view language follows the JVM's default locale.
		final GoogleMapView view = new GoogleMapView(Locale.getDefault().getLanguage(), "YOUR_GOOGLE_MAPS_API_KEY");
		mapView = view;
		// A view of an earlier attempt may load after this one was created: the map goes on the
		// view that loaded, once.
		mapView.addMapInitializedListener(() -> {
			if (map == null) {
				mapView = view;
				containerPane.getChildren().removeIf(node -> node instanceof GoogleMapView && node != view);
				mapInitialized();
			}
		});

		// Invalidate some URL redirections of the map view.
		MapUtils.invalidateRedirections(mapView);

		// Add a mouse click to the map to hide the pop-overs.
		mapView.getWebview().setOnMousePressed((MouseEvent event) -> {
			if (contextMenu.isShowing())
				contextMenu.hide();
			if (markerPopOver != null && markerPopOver.isShowing())
				markerPopOver.hide();
			deselectConnections();
		});

		// Store every mouse moved position to know where to show the context menu.
		mapView.getWebview().setOnMouseMoved((MouseEvent event) -> {
			mouseX = event.getScreenX();
			mouseY = event.getScreenY();
		});

		// The view fills the container on all four sides through the anchors below.
		containerPane.getChildren().add(mapView);

		// Define drag and drop behavior.
		defineDragOverBehavior();
		defineDragDroppedBehavior();

		AnchorPane.setTopAnchor(mapView, 0.0);
		AnchorPane.setBottomAnchor(mapView, 0.0);
		AnchorPane.setLeftAnchor(mapView, 0.0);
		AnchorPane.setRightAnchor(mapView, 0.0);
	}

	@Override
	public void mapInitialized() {
		// Once we know the map has been initialized we can use all google maps components.
		AppLogger.logDebug("Map initialized.", getClass());
		final MapOptions options = MapUtils.getDefaultMapOptions();
		map = mapView.createMap(options);

		// Seeds the stored center. Otherwise a resize before any pan would restore a null center.
		oldCenter = map.getCenter();

		// Add the event that will repaint the map when the slider is released.
		mapViewController.getOpacitySlider().setOnMouseReleased(event -> {
			// Slider values run from 0 to 1 and map to a style lightness of 100 down to 0. For
			// example, 0.25 gives lightness 75. Points of interest are hidden, except parks.
			MapOptions opts = new MapOptions();
			String stringOpts = String.format(
					"[{'stylers': [{'lightness': %d}]}, " + "{'featureType': 'poi', 'stylers': [{'visibility': 'off'}]}, "
							+ "{'featureType': 'poi.park', 'stylers': [{'visibility': 'on'}]}]",
					(int) (100 - (mapViewController.getOpacitySlider().getValue() * 100)));
			opts.styleString(stringOpts);
			map.setOptions(opts);
		});

		// Add a mouse up event to the map to add markers to the map.
		map.addUIEventHandler(UIEventType.mouseup, (JSObject obj) -> {
			LatLong latLong = new LatLong((JSObject) obj.getMember("latLng"));
			// If a devices has been dropped add it to the map markers.
			if (droppedDevice != null) {
				droppedDevice.setLocation(new Location(latLong.getLatitude(), latLong.getLongitude()));
				addMapMarker(droppedDevice);
				droppedDevice = null;
			}
		});

		// Add the maptypeid changed listener to change the marker label colors when the map type changes.
		map.addStateEventHandler(MapStateEventType.maptypeid_changed, () -> {
			for (final NetworkDevice networkDevice : markers.keySet()) {
				final Marker marker = markers.get(networkDevice);
				MarkerLabel markerLabel = markerLabels.get(networkDevice);
				// Update the color of the marker label.
				if (map.getMapType().getName().equals(MapTypeIdEnum.ROADMAP.getName().toLowerCase())) {
					markerLabel.color("#555555");
				} else if (map.getMapType().getName().equals(MapTypeIdEnum.SATELLITE.getName().toLowerCase())
						|| map.getMapType().getName().equals(MapTypeIdEnum.HYBRID.getName().toLowerCase())) {
					markerLabel.color("#FFFFFF");
				}
				// Apply the label to the marker.
				marker.setLabel(markerLabel);
			}
		});

		// Add the center changed listener to react to panning. Needed to store the new location.
		map.addStateEventHandler(MapStateEventType.center_changed, () -> {
			// Every pan stores the center so the resize handler can restore it. The center is also
			// pushed to the add-on so refreshPosition can restore it later.
			oldCenter = map.getCenter();
			final Location location = new Location(oldCenter.getLatitude(), oldCenter.getLongitude());
			XBNAAddon.updateDynamicMapLocation(location);
		});

		// Add the zoom_changed listener to react to zooming in and out.
		map.addStateEventHandler(MapStateEventType.zoom_changed, () -> {
			XBNAAddon.updateDynamicMapZoom(map.getZoom());
			if (markerPopOver != null && markerPopOver.isShowing())
				markerPopOver.hide();
		});

		// Add the resize listener to react to the map resizing. Needed to keep the
		// center of the map intact even when the window is resized.
		map.addStateEventHandler(MapStateEventType.resize, () -> {
			// Restore the stored center once the resize has been processed.
			Platform.runLater(() -> map.setCenter(oldCenter));
		});

		XBNAAddon.updateDynamicMapLocation(new Location(oldCenter.getLatitude(), oldCenter.getLongitude()));
		XBNAAddon.updateDynamicMapZoom(map.getZoom());

		// Add and initialize the markers.
		final List<NetworkDevice> devices = XBNAAddon.getNetworkDevices();
		for (final NetworkDevice networkDevice : devices) {
			// Devices with a static location belong to static maps and get no marker here.
			final Location location = networkDevice.getLocation();
			if (location != null && !location.isStaticLocation())
				addMapMarker(networkDevice);
		}

		// Wait a short delay before flagging the map as initialized and notifying the listener.
		new Thread(() -> {
			try {
				Thread.sleep(INITIALIZATION_DELAY);
			} catch (InterruptedException e) {
			}
			mapInitialized = true;
			if (mapListener != null)
				mapListener.mapInitialized();
		}).start();
	}

	/**
	 * Returns the next available z index.
	 * 
	 * @return The next available zIndex value.
	 */
	private int getNextZIndex() {
		// In the extremely rare case the zIndex has reached its max value, reset all zIndexes.
		if (zIndex == Integer.MAX_VALUE) {
			zIndex = 0;
			for (NetworkDevice networkDevice : markers.keySet()) {
				markers.get(networkDevice).setZIndex(0);
			}
		}
		++zIndex;
		return zIndex;
	}

	/**
	 * Returns the pixel coordinates where the marker is located in the JavaFX application GUI.
	 * 
	 * @param networkDevice The network device to get the marker's coordinates from.
	 * @return The pixel coordinates of the marker.
	 */
	private Point2D getGoogleMarkerCoords(NetworkDevice networkDevice) {
		return getPositionCoords(new LatLong(networkDevice.getLocation().getPosY(), networkDevice.getLocation().getPosX()));
	}

	/**
	 * Returns the pixel coordinates where the position is located in the JavaFX application GUI.
	 * 
	 * @param latLong The {@code LatLong} object to get the coordinates from it.
	 * 
	 * @return The pixel coordinates of the position.
	 */
	private Point2D getPositionCoords(LatLong latLong) {
		// Convert world coordinates to pixels relative to the top-left corner of the visible map.
		double scale = Math.pow(2, map.getZoom());
		// The visible map's top-left corner is the north-east latitude with the south-west
		// longitude. Pixel offsets are measured from this corner.
		LatLong topLeft = new LatLong(map.getBounds().getNorthEast().getLatitude(),
				map.getBounds().getSouthWest().getLongitude());
		GMapPoint worldCoordinateTopLeft = map.getProjection().fromLatLngToPoint(topLeft);
		GMapPoint clickedMarkerWorldCoord = map.getProjection().fromLatLngToPoint(latLong);
		GMapPoint pixelCoordinate = new GMapPoint(
				Math.floor((clickedMarkerWorldCoord.getX() - worldCoordinateTopLeft.getX()) * scale),
				Math.floor((clickedMarkerWorldCoord.getY() - worldCoordinateTopLeft.getY()) * scale));

		// The offset is relative to the web view, so the web view's screen origin is added. The
		// result is in screen coordinates, which is what the popover show methods expect.
		Bounds boundsOnScreen = mapView.getWebview().localToScreen(mapView.getWebview().getBoundsInLocal());
		return new Point2D(boundsOnScreen.getMinX() + pixelCoordinate.getX(),
				boundsOnScreen.getMinY() + pixelCoordinate.getY());
	}

	/**
	 * Deselects all connections.
	 */
	private void deselectConnections() {
		selectedConnection = null;
		// Hide the popover if showing.
		if (connectionPopOver != null && connectionPopOver.isShowing())
			connectionPopOver.hide();

		// Repaint all connections.
		Iterator<Connection> connIt = connections.keySet().iterator();
		while (connIt.hasNext()) {
			final Connection conn = connIt.next();
			final Polyline polyline = connections.get(conn);
			PolylineOptions options = updatePolyLineConfiguration(conn).getLineOptions();
			polyline.setOptions(options);
		}
	}

	public void updateMapType(MapTypeIdEnum mapType) {
		// Compared by identity, so setting the type already shown does nothing.
		if (map != null && map.getMapType() != mapType)
			map.setMapType(mapType);
	}

	private void showZoomButtons(boolean show) {
		if (map != null) {
			final MapOptions opts = new MapOptions();
			if (show)
				opts.zoomControl(true);
			else
				opts.zoomControl(false);
			map.setOptions(opts);
		}
	}

	public void refreshPosition() {
		if (map != null) {
			// Rearrange the map's position in case it is different from the currently stored dynamic map location.
			final Location location = XBNAAddon.getDynamicMapLocation();
			final int zoom = XBNAAddon.getDynamicMapZoom();
			if (location != null)
				map.setCenter(new LatLong(location.getPosY(), location.getPosX()));
			// A zoom of -1 means no stored zoom, so the current zoom is kept.
			if (zoom != -1)
				map.setZoom(zoom);
		}
	}

	/**
	 * Replaces the Connection object keys from the needed HashMaps.
	 * 
	 * @param oldConnection Old connection object.
	 * @param newConnection New connection object.
	 */
	private void replaceConnection(Connection oldConnection, Connection newConnection) {
		// The line, its selection line and its configuration are all re-keyed.
		final Polyline polyline = connections.get(oldConnection);
		connections.remove(oldConnection);
		connections.put(newConnection, polyline);

		connectionsSelection.put(newConnection, connectionsSelection.remove(oldConnection));

		final PolylineConfiguration configuration = connectionsConfigurations.get(oldConnection);
		connectionsConfigurations.remove(oldConnection);
		connectionsConfigurations.put(newConnection, configuration);
	}

	/**
	 * Re-creates the polyline configuration for the provided connection.
	 * 
	 * @param connection The connection to which to set its corresponding polyline configuration.
	 * @return The updated polyline configuration.
	 */
	private PolylineConfiguration updatePolyLineConfiguration(Connection connection) {
		// Create the polyline configuration with the updated icons.
		PolylineConfiguration configuration;
		// An existing configuration is reused, so its hidden flag and path survive the update.
		if (!connectionsConfigurations.containsKey(connection))
			configuration = new PolylineConfiguration();
		else {
			configuration = connectionsConfigurations.get(connection);
		}

		final NetworkDevice source = getSourceDevice(connection);
		final NetworkDevice destination = getDestDevice(connection);
		// If either end has no marker, the configuration is returned unchanged and is not stored.
		if (source == null || destination == null)
			return configuration;

		// Icons are cleared first, so the arrows below reflect only the current preference and
		// link values.
		configuration.clearIconSequence();
		if (selectedConnection != null && selectedConnection.equals(connection))
			configuration.setSelected(true);
		else
			configuration.setSelected(false);
		if (source.isPrepared() && destination.isPrepared())
			configuration.setPrepared(true);
		else
			configuration.setPrepared(false);

		if (MapPreferencesManager.getShowConnectionArrows()) {
			if (connection.getLQISourceDestinationValue() != -9999)
				configuration.showForwardArrow();
			if (connection.getLQIDestinationSourceValue() != -9999)
				configuration.showBackwardArrow();
		}
		configuration.setColor(MapUtils.determineConnectionColor(connection));
		// The path is recomputed from the current device locations, so moved markers redraw
		// correctly.
		configuration.updatePath(source, destination);
		configuration.updateIconSequence();
		return configuration;
	}

	/**
	 * Returns the source device of the provided connection.
	 * 
	 * @param connection The connection to get its source device.
	 * @return The source device of the provided connection, {@code null} if not found.
	 */
	private NetworkDevice getSourceDevice(final Connection connection) {
		// Devices are looked up by MAC address among placed markers only, so devices without a
		// marker give null.
		for (final NetworkDevice device : markers.keySet()) {
			if (device.getMacAddress().equals(connection.getSourceAddress()))
				return device;
		}

		return null;
	}

	/**
	 * Returns the destination device of the provided connection.
	 * 
	 * @param connection The connection to get its destination device.
	 * @return The destination device of the provided connection, {@code null} if not found.
	 */
	private NetworkDevice getDestDevice(final Connection connection) {
		for (final NetworkDevice device : markers.keySet()) {
			if (device.getMacAddress().equals(connection.getDestinationAddress()))
				return device;
		}
		return null;
	}

	public WebEngine getMapEngine() {
		// Returns null until initialization is flagged complete.
		if (!isInitialized())
			return null;
		return mapView.getWebview().getEngine();
	}

	public void updateStaticMapMarker(StaticMap staticMap) {
		if (!isInitialized())
			return;

		// Remove the old marker and add the new marker only if the location is not null.
		removeStaticMapMarker(staticMap);
		if (staticMap.getLocation() != null)
			addStaticMapMarker(staticMap);
	}

	/**
	 * Removes the connections that are in the current displayed map and cannot be reached by iterating through the
	 * current network model.
	 */
	private void removeDeathConnections() {
		final List<Connection> toRemove = new ArrayList<>();

		for (final Connection connection : connections.keySet()) {
			// The current links are fetched again for every stored connection.
			final List<Connection> currentConnections = XBNAAddon.getConnections();
			boolean disconnected = true;
			for (final Connection conn : currentConnections) {
				// A link survives if it appears in either direction in the current model.
				if ((conn.getSourceAddress().equals(connection.getSourceAddress())
						&& conn.getDestinationAddress().equals(connection.getDestinationAddress())) // A to B
						|| (conn.getSourceAddress().equals(connection.getDestinationAddress())
								&& conn.getDestinationAddress().equals(connection.getSourceAddress()))) { // B to A
					disconnected = false;
					break;
				}
			}

			// If the link does not exist anymore remove it.
			if (disconnected)
				toRemove.add(connection);
		}

		// Now remove the dead connections from the map and from the HashMaps.
		final Iterator<Connection> iterator = toRemove.iterator();
		while (iterator.hasNext()) {
			final Connection conn = iterator.next();
			final Polyline polyline = connections.get(conn);
			final Polyline selection = connectionsSelection.get(conn);
			map.removeMapShape(polyline);
			map.removeMapShape(selection);

			connections.remove(conn);
			connectionsSelection.remove(conn);
			connectionsConfigurations.remove(conn);
			// toRemove is a separate list, so removing from connections here is safe during this
			// loop.
			iterator.remove();
		}
	}
}
