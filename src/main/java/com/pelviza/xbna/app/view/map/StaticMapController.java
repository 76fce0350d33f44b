package com.pelviza.xbna.app.view.map;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ConnectionLine;
import com.pelviza.xbna.app.models.Location;
import com.pelviza.xbna.app.models.MapLayer;
import com.pelviza.xbna.app.models.MarkerLabelType;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.StaticMap;
import com.pelviza.xbna.app.models.ZoomableScrollPane;
import com.pelviza.xbna.app.preferences.MapPreferencesManager;
import com.pelviza.xbna.app.utils.MapUtils;
import com.pelviza.xbna.app.view.MapViewController;
import com.pelviza.xctung.network.core.model.Connection;
import com.lynden.gmapsfx.javascript.JavaFxWebEngine;
import com.lynden.gmapsfx.javascript.JavascriptRuntime;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.transform.Scale;
import javafx.scene.web.WebEngine;

public class StaticMapController extends AbstractMapController {

  // Constants.
  private static final String FXML_MARKER = "/com/pelviza/xbna/app/view/map/MarkerLayout.fxml";

  private static final int    POPOVER_DELAY = 100; // Time in ms.

  private HashMap<NetworkDevice, Node> markers     = new HashMap<>();

  private HashMap<Connection, ConnectionLine> connections = new HashMap<>();

  private MarkerController markerController;

  private Pane               staticMapPane;
  private ZoomableScrollPane mapScrollPane;

  private StaticMap map;

  private ImageView mapImageView;

  private boolean markerDragging = false;

  private double imageWidth;

  private double imageHeight;

  // Properties for Node dragging
  private double orgSceneX;
  private double orgSceneY;
  private double layoutX;
  private double layoutY;

  /**
   * Constructor. Generates a new controller instance for static maps.
   * @param containerPane The node container for the map.
   * @param mapViewController The reference to the map view controller.
   */
  public StaticMapController(AnchorPane containerPane, MapViewController mapViewController) {
    super(containerPane, mapViewController);
  }

  /*
   * (non-Javadoc)
   * @see com.pelviza.xbna.app.view.map.AbstractMapController#initializeMap()
   */
  @Override
  public void initializeMap() {

    // Background of panel and scrollPane.
    Background background = new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY));

    // Set imageView
    mapImageView = new ImageView();
    mapImageView.opacityProperty().bind(mapViewController.getOpacitySlider().valueProperty());

    // Set mapPane
    staticMapPane = new Pane();
    staticMapPane.prefWidthProperty().bind(mapImageView.fitWidthProperty());
    staticMapPane.prefHeightProperty().bind(mapImageView.fitHeightProperty());
    staticMapPane.setBackground(background);

    staticMapPane.getChildren().add(mapImageView);

    staticMapPane.setOnMousePressed(event -> {
      if (contextMenu.isShowing()) contextMenu.hide();
      deselectConnections();
    });

    // Set scrollPane
    mapScrollPane = new ZoomableScrollPane(staticMapPane);
    mapScrollPane.setBackground(background);

    // Define drag over behavior event handler.
    defineDragOverBehavior();

    // Define drag dropped behavior event handler.
    defineDragDroppedBehavior();

    // Set anchor properties of the map.
    AnchorPane.setTopAnchor(mapScrollPane, 0.0);
    AnchorPane.setBottomAnchor(mapScrollPane, 0.0);
    AnchorPane.setLeftAnchor(mapScrollPane, 0.0);
    AnchorPane.setRightAnchor(mapScrollPane, 0.0);
  }

  @Override
  public void addConnections(final NetworkDevice device) {
    // Get all required devices and connections for the map
    if (XBNAAddon.getConnections() == null) return;

    for (Connection connection : XBNAAddon.getConnections()) {

      NetworkDevice source = getSourceDevice(connection);
      NetworkDevice dest = getDestDevice(connection);

      if (source == null || dest == null) continue;

      Connection updateConnection = null;
      // Update connection in HashMap if already exists
      for (Connection currConnect : connections.keySet()) {
        // Connections are matched regardless of direction, so A->B and B->A share one line. Only
        // one ConnectionLine can exist for each device pair.
        if ((connection.getSourceAddress().equals(currConnect.getSourceAddress())
            && connection.getDestinationAddress().equals(currConnect.getDestinationAddress()))
            || (connection.getSourceAddress().equals(currConnect.getDestinationAddress())
            && connection.getDestinationAddress().equals(currConnect.getSourceAddress()))) {
          updateConnection = currConnect;
          break;
        }
      }

      if (updateConnection != null) {
        // The key is replaced when the connection object is not equal to the stored one, so the
        // map keeps the newest Connection and the line keeps its existing node.
        if (!updateConnection.equals(connection)) {
          // Replace the stored connection with the new one.
          replaceConnection(updateConnection, connection);
          updateConnection = connection;
        }
        updateLineProperties(connections.get(updateConnection), updateConnection);
      } else {
        // If an endpoint has no marker node, its variable stays null and is passed to
        // ConnectionLine as it is. Because getSourceDevice and getDestDevice only search the
        // markers, both endpoints normally have nodes here.
        Node sourceNode = null;
        Node destNode = null;

        for (NetworkDevice currDevice : markers.keySet()) {
          if (currDevice.equals(source))
            sourceNode = markers.get(currDevice);

          if (currDevice.equals(dest))
            destNode = markers.get(dest);

          if (sourceNode != null && destNode != null)
            break;
        }

        final ConnectionLine line = new ConnectionLine(sourceNode, destNode, mapScrollPane);
        line.setOnMouseClicked(e -> {
          // Handle left button only.
          if (e.getButton().equals(MouseButton.PRIMARY)) {
            if (connectionPopOver != null && connectionPopOver.isShowing())
              // Hide active connection pop-over.
              connectionPopOver.hide();

            // Only display connection details pop over when it is not already selected.
            if (!line.selectedProperty().get()) {
              // Deselect all other connections.
              deselectConnections();
              // Select connection line.
              line.selectLine();
              // Bring the line to the front.
              line.toFront();
              // Reset the received device information fields.
              connectionDetailsController.resetValues();
              // Show the details of the connection the line stands for now.
              connectionDetailsController.updateConnectionInfo(currentConnection(connections, line, connection));
              // Show pop-over.
              connectionPopOver.show(staticMapPane, e.getScreenX(), e.getScreenY() - 10);
            }
            // Consume the event.
            e.consume();
          }
        });

        updateLineProperties(line, connection);
        connections.put(connection, line);
        if (mapViewController.isConnectionToggleSelected()) {
          staticMapPane.getChildren().add(line);
          // The line is pushed behind the markers, and then the image is pushed behind the line.
          // This gives the stacking order image, lines, markers, and it relies on this exact
          // sequence.
          line.toBack();
          mapImageView.toBack();
        }
      }
    }
  }

  @Override
  public void removeConnections(final NetworkDevice device) {
    Iterator<Connection> iterator = connections.keySet().iterator();
    while (iterator.hasNext()) {
      Connection connection = iterator.next();

      if (!connection.getSourceAddress().equals(device.getMacAddress()) &&
          !connection.getDestinationAddress().equals(device.getMacAddress())) continue;

      staticMapPane.getChildren().remove(connections.get(connection));
      iterator.remove();
    }
  }

  @Override
  public void addMapMarker(final NetworkDevice device) {
    // Avoid redundant markers.
    Location location = device.getLocation();
    // A marker is added only when the device has no marker yet and its location is on this static
    // map and on the currently selected layer. Otherwise the call does nothing.
    if (markers.containsKey(device) || location == null || !location.isStaticLocation() || !location.getStaticMap().equals(map)
        || !location.getMapLayer().equals(map.getSelectedLayer())) return;

    // Create FXMLLoader, load the marker view ,set bundle resource and initialize the controller.
    FXMLLoader markerLoader = new FXMLLoader(getClass().getResource(FXML_MARKER));
    markerLoader.setResources(XBNAAddon.getBundle());
    // The field is reset before loading. If the load fails, no stale controller from a previous
    // marker is left in place.
    markerController = null;

    // Initialize marker.
    AnchorPane marker;
    try {
      marker = markerLoader.load();
      markerController = markerLoader.getController();
    } catch (IOException e) {
      AppLogger.logError(e.getMessage(), e, getClass());
      return;
    }

    // Set labels visibility from user preferences.
    MarkerLabelType markerLabelSetting = MapPreferencesManager.getMarkerLabelType();
    switch (markerLabelSetting) {
      case SHOW_MAC:
        markerController.showMACLabel();
        break;
      case SHOW_NI:
        markerController.showNodeIDLabel();
        break;
      case NO_LABEL:
      default:
        markerController.hideLabels();
        break;
    }
    // Store marker controller reference.
    marker.setUserData(markerController);

    // Update marker information.
    markerController.updateDeviceInfo(device);

    // Add marker to HashMap of markers.
    markers.put(device, marker);

    // Update map state flags.
    mapViewController.setCurrentMapContainsMarkers();

    // Move to correct position.
    marker.setLayoutX(device.getLocation().getPosX() - marker.getPrefWidth() / 2.0);
    // The Y offset subtracts the whole height, so the stored point is the marker's tip rather than
    // its centre.
    marker.setLayoutY(device.getLocation().getPosY() - marker.getPrefHeight());

    // This scale cancels the current zoom so a new marker is drawn at the same on-screen size as
    // the existing ones. Its pivot is the bottom-centre anchor, so the tip stays on the stored
    // point. At zoom 2.0 the factor is 0.5.
    marker.getTransforms().add(new Scale(1.0 / mapScrollPane.getScale(), 1.0 / mapScrollPane.getScale(), marker.getPrefWidth() / 2, marker.getPrefHeight()));
    marker.setCursor(Cursor.HAND);

    /* Handle mouse behavior on the Marker */
    marker.setOnMousePressed(new EventHandler<MouseEvent>() {

      @Override
      public void handle(MouseEvent event) {
        if (contextMenu.isShowing()) contextMenu.hide();
        deselectConnections();
        // Check for popovers already displayed and hide them.
        if (markerPopOver != null && markerPopOver.isShowing()) {
          markerPopOver.hide();
          // Closing an open pop-over sets the dragging flag. As a result, the release that follows
          // does not reopen the pop-over; it is treated as the end of a drag.
          markerDragging = true;
        }
        // Ignore all buttons except the primary one.
        if (!event.isPrimaryButtonDown()) {
          event.consume();
          return;
        }

        // Put the marker front
        marker.toFront();
        orgSceneX = event.getSceneX();
        orgSceneY = event.getSceneY();
        layoutX = marker.getLayoutX();
        layoutY = marker.getLayoutY();
        event.consume();
      }
    });

    marker.setOnMouseDragged(new EventHandler<MouseEvent>() {

      @Override
      public void handle(MouseEvent event) {
        // Ignore all buttons except the primary one.
        if (!event.isPrimaryButtonDown()) return;

        markerDragging = true;

        // Scene deltas are in screen pixels while the layout is in unzoomed pane units, so the
        // delta is divided by the zoom. At zoom 2.0 a 20 px drag moves the marker 10 units.
        marker.setLayoutX(layoutX + (event.getSceneX() - orgSceneX) / mapScrollPane.getScale());
        marker.setLayoutY(layoutY + (event.getSceneY() - orgSceneY) / mapScrollPane.getScale());
        event.consume();
      }
    });

    // Define marker MouseReleased handler method.
    marker.setOnMouseReleased(new EventHandler<MouseEvent>() {

      @Override
      public void handle(MouseEvent event) {
        if (markerDragging) {
          // Dragging finished.
          markerDragging = false;
          // Get the corresponding device from node referenced in this handler.
          NetworkDevice device = getDeviceFromMarker(marker);
          if (device != null)
            // Update marker device location with new position.
            device.setLocation(new Location(marker.getLayoutY() + marker.getPrefHeight(),
                marker.getLayoutX() + marker.getPrefWidth()/2, map, map.getSelectedLayer()));
        } else if (event.getButton() == MouseButton.PRIMARY) {
          // Reset the marker's device information fields.
          markerDetailsController.resetValues();
          // Get the corresponding device from node referenced in this handler and show its marker.
          NetworkDevice device = getDeviceFromMarker(marker);
          if (device != null)
            // Show marker details.
            markerDetailsController.updateMarkerInfo(device);

          // Show pop-over.
          markerPopOver.show(marker);
        }

        // Check for context menu clicks
        if (event.getButton() == MouseButton.SECONDARY && event.isStillSincePress()) {
          // Show context menu.
          hoverDevice = getDeviceFromMarker(marker);
          contextMenu.show(staticMapPane, event.getScreenX(), event.getScreenY());
        }

        // Consume the event.
        event.consume();

      }
    });

    // Add the marker to the map pane.
    staticMapPane.getChildren().add(marker);

    // Update device location reference with new marker.
    device.setLocation(new Location(marker.getLayoutY() + marker.getPrefHeight(),
        marker.getLayoutX() + marker.getPrefWidth()/2,
        map,
        map.getSelectedLayer()));

    // Add connections if any.
    addConnections(device);
  }

  @Override
  public void removeMapMarker(final NetworkDevice device, final boolean clearLocation) {
    removeMapMarker(device, clearLocation, null);
  }

  /**
   * When an iterator is given, removal goes through it so the markers map can be emptied while
   * iterating without a ConcurrentModificationException.
   */
  private void removeMapMarker(final NetworkDevice device, final boolean clearLocation, Iterator<Map.Entry<NetworkDevice, Node>> iterator) {
    // Don't remove markers that don't exist.
    if (!markers.containsKey(device)) return;

    // Hide popovers if needed.
    if (markerPopOver != null && markerPopOver.isShowing())
      // Hide active marker pop-over.
      markerPopOver.hide();

    // Hide popovers if needed.
    if (connectionPopOver != null && connectionPopOver.isShowing())
      // Hide active connection pop-over.
      connectionPopOver.hide();

    // Remove connections if any.
    removeConnections(device);

    // Remove the marker from the map pane.
    if (markers.get(device) != null)
      staticMapPane.getChildren().remove(markers.get(device));

    // Remove the marker from the HashMap of markers.
    if (iterator != null) iterator.remove();
    else markers.remove(device);

    // Update map state flags.
    mapViewController.setCurrentMapContainsMarkers();

    if (clearLocation)
      // Delete marker location reference for device.
      device.setLocation(null);
  }

  @Override
  public boolean hasMarkerForDevice(final NetworkDevice device) {
    return markers.containsKey(device);
  }

  @Override
  public void updateMarkerLabels() {
    MarkerLabelType labelsSetting = MapPreferencesManager.getMarkerLabelType();
    for (NetworkDevice device : markers.keySet()) {
      Node marker = markers.get(device);
      if (marker != null && marker.getUserData() != null && marker.getUserData() instanceof MarkerController) {
        MarkerController currMarkerController = (MarkerController)marker.getUserData();
        switch (labelsSetting) {
          case SHOW_MAC:
            currMarkerController.showMACLabel();
            break;
          case SHOW_NI:
            currMarkerController.showNodeIDLabel();
            break;
          case NO_LABEL:
          default:
            currMarkerController.hideLabels();
            break;
        }
      }
    }
  }

  @Override
  public void clearMarkers(boolean clearLocation) {
    if (markerPopOver != null && markerPopOver.isShowing())
      // Hide active marker pop-over.
      markerPopOver.hide();

    // Hide popovers if needed.
    if (connectionPopOver != null && connectionPopOver.isShowing())
      // Hide active connection pop-over.
      connectionPopOver.hide();

    Iterator<Map.Entry<NetworkDevice, Node>> iterator = markers.entrySet().iterator();
    while (iterator.hasNext()) {
      // The iterator is passed down so removeMapMarker removes the entry through it rather than
      // straight from the map.
      removeMapMarker(iterator.next().getKey(), clearLocation, iterator);
    }
  }

  @Override
  public void refreshMap() {
    // Lines whose device pair is no longer in the global connection list are dropped first. Then
    // every marker re-adds or refreshes its connections.
    removeDeathConnections();
    for (NetworkDevice device : markers.keySet())
      addConnections(device);
  }

  @Override
  public void saveMapStatus() {
    // Update the list of static maps in the preferences manager.
    MapPreferencesManager.updateStaticMapsList();
  }

  @Override
  public int getDisplayedMarkersNumber() {
    return markers.size();
  }

  @Override
  public void defineDragOverBehavior() {
    // Add behavior to recognize what type of elements are accepted and what not.
    staticMapPane.setOnDragOver(event -> {
      Dragboard db = event.getDragboard();

      // Check if drag source is deviceList in order to not to accept markers.
      if (event.getGestureSource() == deviceList && db.hasString())
        // Allow for copy transfers.
        event.acceptTransferModes(TransferMode.COPY);

      // Consume the event. No need to pass to other panes.
      event.consume();
    });
  }

  @Override
  public void defineDragDroppedBehavior() {
    staticMapPane.setOnDragDropped(event -> {
      boolean success = false;

      Dragboard db = event.getDragboard();
      if (db.hasString()) {
        // The string is parsed as an index into deviceList. A non-numeric string throws
        // NumberFormatException, and an index out of range throws IndexOutOfBoundsException.
        int draggedIndex = Integer.parseInt(db.getString());
        NetworkDevice device = deviceList.getItems().get(draggedIndex);
        // Force removal, deleting old location coords. New updated location is at the end of add marker process.
        removeMapMarker(device, true);
        // Update the device location with the new location (x and y).
        device.setLocation(new Location(event.getY(), event.getX(), map, map.getSelectedLayer()));
        // Create the mapMarker.
        addMapMarker(device);
        success = true;
      }
      // Let the source know whether the string was successfully transferred and
      // used.
      event.setDropCompleted(success);

      // Consume the event.
      event.consume();
    });
  }

  @Override
  public void showMarkerForSelectedDevice(NetworkDevice device) {
    Location location = device.getLocation();
    // Only show markers located on this static map.
    if (location == null || !location.isStaticLocation() || !location.getStaticMap().equals(map)) return;

    // Switch to the device's layer if it isn't the selected one.
    if (!map.getSelectedLayer().equals(location.getMapLayer()))
      map.setSelectedLayer(location.getMapLayer());

    if (markers.containsKey(device)) {
      displayStaticMarker(markers.get(device));
      markers.get(device).toFront();
      if (markerPopOver != null && markerPopOver.isShowing()) {
        markerPopOver.hide();
      }
      // Update marker information.
      markerDetailsController.updateMarkerInfo(device);
      // Show the pop-over after a short delay.
      new Thread(() -> {
        // The pop-over is shown after a short wait on a helper thread, and then handed to the FX
        // thread, since JavaFX nodes may only be touched there.
        try { Thread.sleep(POPOVER_DELAY); } catch (InterruptedException e) {}
        Platform.runLater(() -> markerPopOver.show(markers.get(device)));
      }).start();
    }
  }

  @Override
  public void defineBehaviorForSearchBox(String address) {
    // Not supported in static mode.
  }

  @Override
  public void defineBehaviorForCenterMap() {
    mapScrollPane.centerImage(true);
  }

  @Override
  public void defineBehaviorForClearMarkers() {
    Iterator<Map.Entry<NetworkDevice, Node>> iterator = markers.entrySet().iterator();
    while (iterator.hasNext()) {
      removeMapMarker(iterator.next().getKey(), true, iterator);
    }
  }

  @Override
  public void defineBehaviorForConnectionsToggle(boolean visible) {
    for (Connection connection : connections.keySet()) {
      if (visible) {
        // Showing the lines again uses the same stacking order as addConnections: each line goes
        // behind the markers and the image goes behind everything.
        staticMapPane.getChildren().add(connections.get(connection));
        connections.get(connection).toBack();
        mapImageView.toBack();
      } else {
        staticMapPane.getChildren().remove(connections.get(connection));
      }
    }
  }

  @Override
  public void zoomIn() {
    mapScrollPane.zoomCentered(true);
  }

  @Override
  public void zoomOut() {
    mapScrollPane.zoomCentered(false);
  }

  @Override
  public void updateConnections() {
    for(Connection connection : connections.keySet()) {
      updateLineProperties(connections.get(connection), connection);
    }
  }

  @Override
  public void exportToPNG() {
    File selectedFile = showExportMapFileChooser(MessageFormat.format(
        XBNAAddon.getBundle().getString("export.map.static.name.placeholder"), new Object[] {map.getName().replace(" ", "_")}));
    if (selectedFile != null) {
      // The snapshot is the size of the visible container, in whole pixels, so only the part of
      // the map currently shown is exported.
      WritableImage writableImage = new WritableImage((int)containerPane.getWidth(), (int)containerPane.getHeight());
      writableImage = containerPane.snapshot(new SnapshotParameters(), writableImage);
      saveSnapshotToFile(writableImage, selectedFile);
    }
  }

  private NetworkDevice getDeviceFromMarker(Node marker) {
    for (NetworkDevice device : markers.keySet())
      if (markers.get(device).equals(marker))
        return device;
    return null;
  }

  /**
   * Update the static map view to show the parameter node.
   * @param marker The static marker node to show.
   */
  private void displayStaticMarker(Node marker) {
    // Center the marker, but keep in mind the vertical alignment of the anchor point.
    mapScrollPane.scrollToPoint(new Point2D(marker.getBoundsInParent().getCenterX(), marker.getBoundsInParent().getMaxY()));
  }

  /**
   * Load the image from the provided file into ImageView.
   * @param mapImageFile The map image file.
   */
  private void loadMapImage(File mapImageFile) {
    if (mapImageFile == null || !mapImageFile.exists()) return;

    // Image dimensions are read straight after construction. Because the image is loaded
    // synchronously, not in the background, the sizes are already known here.
    Image mapImage = new Image(mapImageFile.toURI().toString());

    mapImageView.setImage(mapImage);

    // Store the width and height of the image.
    imageWidth = mapImage.getWidth();
    imageHeight = mapImage.getHeight();

    // The view is set to the image's natural size. The pane's preferred size is bound to these
    // values, so the scroll pane covers the whole image.
    mapImageView.setFitWidth(imageWidth);
    mapImageView.setFitHeight(imageHeight);

    // Centering is deferred until the new image size has gone through layout.
    Platform.runLater(() -> {
      // Position the map in the center.
      mapScrollPane.centerImage();
    });
  }

  /**
   * Deselect all map connection lines.
   */
  private void deselectConnections() {
    // Hide connection details if shown.
    if (connectionPopOver != null && connectionPopOver.isShowing())
      connectionPopOver.hide();

    for (ConnectionLine connectionLine : connections.values()) {
      // Notify the selected connection.
      connectionLine.deselectLine();
    }
  }

  /**
   * Get the instance of the current static map. Can be null.
   * @return The {StaticMap} instance or null.
   */
  public StaticMap getMap() {
    return map;
  }

  /**
   * Open the static map creating dialog.
   */
  public void showCreateMapDialog() {
    StaticMapDialog staticMapDialog = new StaticMapDialog();
    staticMapDialog.show(XBNAAddon.getMainStage());

    //Set javascript runtime only when take place in dynamic view
    if (mapViewController.getDynamicMapController() != null
        && mapViewController.getDynamicMapController().isInitialized()) {
      WebEngine webEngine = mapViewController.getDynamicMapController().getMapEngine();
      JavascriptRuntime.setDefaultWebEngine(new JavaFxWebEngine(webEngine));
    }

    StaticMap map = staticMapDialog.getStaticMap();
    if (map == null) return;
    this.map = map;
    configureMap();
  }

  /**
   * Try to load an existing static map.
   * @param staticMap The static map to load.
   */
  public void recoverExistingMap(StaticMap staticMap) {
    map = staticMap;
    configureMap();
  }

  private void configureMap() {
    if (map != null) {
      // Load the selected map layer.
      loadMapImage(map.getSelectedLayer().getImage());
      // A new layer listener is added every time a map is configured. Each call adds another one
      // and does not remove the earlier ones.
      map.selectedLayerProperty().addListener((observable, oldValue, newValue) -> toggleLayer(newValue));
      // Bring map pane to the front.
      mapScrollPane.toFront();
      // Add the new static map if it doesn't exist.
      if (!XBNAAddon.getStaticMaps().contains(map)) {
        XBNAAddon.getStaticMaps().add(map);
        // Update the list of static maps in the preferences manager.
        MapPreferencesManager.updateStaticMapsList();
      }
    }
  }

  /**
   * Toggle the provided static map's layer.
   * @param mapLayer The map layer to show.
   */
  private void toggleLayer(MapLayer mapLayer) {
    // Markers are cleared without wiping device locations, so devices on other layers keep their
    // positions and can be shown again later.
    clearMarkers(false);
    loadMapImage(mapLayer.getImage());
    for (NetworkDevice device : XBNAAddon.getNetworkDevices()) {
      Location currLocation = device.getLocation();
      if (currLocation == null || !currLocation.isStaticLocation() || !currLocation.getStaticMap().equals(map)
          || !currLocation.getMapLayer().equals(mapLayer))
        continue;

      addMapMarker(device);
    }
  }

  /**
   * Replace existing connection with new one.
   * @param oldConnection The old connection reference to remove
   * @param connection The new connection reference to add.
   */
  private void replaceConnection(Connection oldConnection, Connection connection) {
    ConnectionLine line = connections.get(oldConnection);
    connections.remove(oldConnection);
    connections.put(connection, line);

  }
  /**
   * Set the connection line properties
   *
   * @param connectionLine
   *          The connection line to set
   * @param connection
   *          The connection for the line
   */
  private void updateLineProperties(ConnectionLine connectionLine, Connection connection) {
    NetworkDevice sourceDevice = getSourceDevice(connection);
    NetworkDevice destDevice = getDestDevice(connection);

    if (sourceDevice == null || destDevice == null) return;

    connectionLine.setColor(MapUtils.determineConnectionColor(connection));

    if (sourceDevice.isPrepared() && destDevice.isPrepared())
      connectionLine.setConnectionReady(true);
    else
      connectionLine.setConnectionReady(false);

    // -9999 is treated as a missing link-quality value in that direction. The arrow is shown only
    // when a value is present and the arrow preference is on.
    if (connection.getLQISourceDestinationValue() != -9999 && MapPreferencesManager.getShowConnectionArrows())
      connectionLine.showDestNodeArrow();
    else
      connectionLine.hideDestNodeArrow();

    if (connection.getLQIDestinationSourceValue() != -9999 && MapPreferencesManager.getShowConnectionArrows())
      connectionLine.showSourceNodeArrow();
    else
      connectionLine.hideSourceNodeArrow();
  }

  /**
   * Devices are matched by MAC address among the devices that have markers. A connection whose
   * endpoints have no markers gets no line.
   */
  private NetworkDevice getSourceDevice(Connection connection) {
    for (NetworkDevice device : markers.keySet())
      if (device.getMacAddress().equals(connection.getSourceAddress()))
        return device;
    return null;
  }

  private NetworkDevice getDestDevice(Connection connection) {
    for (NetworkDevice device : markers.keySet())
      if (device.getMacAddress().equals(connection.getDestinationAddress()))
        return device;
    return null;
  }

  /**
   * Add the static map UI controller to the map container pane.
   */
  public void addMapControl() {
    containerPane.getChildren().add(mapScrollPane);
  }

  /**
   * Remove the static map UI controller from the map container pane.
   */
  public void removeMapControl() {
    containerPane.getChildren().remove(mapScrollPane);
  }

  /**
   * Remove inexistent connections.
   */
  private void removeDeathConnections() {
    // Check for dead connections
    Collection<Connection> currConnections = connections.keySet();
    List<Connection> deathConnections = new ArrayList<Connection>();
    // A stored connection is dead when no global connection matches its device pair in either
    // direction.
    for (Connection connection : currConnections) {
      boolean deathConnection = true;
      for (Connection currConnect : XBNAAddon.getConnections()) {
        if ((currConnect.getSourceAddress().equals(connection
            .getSourceAddress()) && currConnect.getDestinationAddress()
            .equals(connection.getDestinationAddress()))
            || (currConnect.getSourceAddress().equals(connection
                .getDestinationAddress()) && currConnect
                .getDestinationAddress().equals(
                    connection.getSourceAddress()))) {
          deathConnection = false;
          break;
        }
      }
      if (deathConnection)
        deathConnections.add(connection);
    }

    // Lines are removed from the pane and the map only after the scan, so the key set is not
    // changed while it is being iterated.
    Iterator<Connection> dcIterator = deathConnections.iterator();
    while (dcIterator.hasNext()) {
      Connection connection = dcIterator.next();
      staticMapPane.getChildren().remove(connections
          .get(connection));
      connections.remove(connection);
      dcIterator.remove();
    }
  }
}
