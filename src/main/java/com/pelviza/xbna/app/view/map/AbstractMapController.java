package com.pelviza.xbna.app.view.map;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.view.MapViewController;
import com.pelviza.xctung.network.core.model.Connection;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Map;

import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListView;
import javafx.scene.image.WritableImage;
import javafx.scene.layout.AnchorPane;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import org.controlsfx.control.PopOver;

/**
 * Abstract class containing all the methods and behavior for a map option.
 */
public abstract class AbstractMapController {
	
	// Constants.
	private static final String FXML_MARKER_DETAILS = "/com/pelviza/xbna/app/view/map/MarkerDetailsLayout.fxml"; //$NON-NLS-1$
	private static final String FXML_CONNECTION_DETAILS = "/com/pelviza/xbna/app/view/map/ConnectionDetailsLayout.fxml"; //$NON-NLS-1$
	/**
	 * Used as the ImageIO writer name when saving map snapshots.
	 */
	protected static final String PNG_FORMAT_NAME = "png"; //$NON-NLS-1$.
	
	// Variables.
	protected AnchorPane containerPane = null;

	/**
	 * Pop-overs and their controllers stay null until the matching initialize method runs and its
	 * layout loads without an IOException.
	 */
	protected PopOver markerPopOver = null;
	protected PopOver connectionPopOver = null;

	protected ContextMenu contextMenu = null;

	protected MarkerDetailsController markerDetailsController = null;
	protected ConnectionDetailsController connectionDetailsController = null;

	protected MapViewController mapViewController = null;

	/**
	 * The marker the pointer last rested on; removeSelectedMarker acts on this device and then
	 * clears it.
	 */
	protected NetworkDevice hoverDevice = null;
	protected ListView<NetworkDevice> deviceList = null;

	/**
	 * Class constructor. 
	 * Instantiates a new {@code AbstractMapController} with the given parameters.
	 * 
	 * @param containerPane The JavaFX pane that acts as container for the map.
	 * @param mapViewController The controller for the map.
	 */
	public AbstractMapController(AnchorPane containerPane, MapViewController mapViewController) {
		this.containerPane = containerPane;
		// The context menu and device list are taken from the map view controller once, at
		// construction, and shared with it.
		this.contextMenu = mapViewController.getContextMenu();
		this.mapViewController = mapViewController;
		this.deviceList = mapViewController.getDeviceList();
	}

	/**
	 * Adds a (association) connection to the map for the given device.
	 * 
	 * @param device The device to create the (association) connection for.
	 */
	public abstract void addConnections(NetworkDevice device);

	/**
	 * Removes the connections for the given device from the map.
	 * 
	 * @param device The device to remove the connections for.
	 */
	public abstract void removeConnections(NetworkDevice device);

	/**
	 * Adds a map marker for the given device.
	 * 
	 * @param device The device to add the map marker for.
	 */
	public abstract void addMapMarker(NetworkDevice device);

	/**
	 * Removes the map marker from the map for the given device.
	 * 
	 * @param device The device to remove the map marker for.
	 * @param clearLocation {@code true} to also clear the location of the device, {@code false} otherwise.
	 */
	public abstract void removeMapMarker(NetworkDevice device, boolean clearLocation);

	/**
	 * Checks if there is already a marker in the given position, 
	 * that means that there is already another device with the same location.
	 * 
	 * @param device The device to check.
	 * 
	 * @return {@code true} if there is already a device at the same location, {@code false} otherwise.
	 */
	public abstract boolean hasMarkerForDevice(NetworkDevice device);

	/**
	 * Initializes the static or online map.
	 */
	public abstract void initializeMap();

	/**
	 * Updates the map marker labels.
	 */
	public abstract void updateMarkerLabels();

	/**
	 * Clears the map markers and if needed the labels associated with them.
	 * 
	 * @param clearLocation {@code true} to also clear the locations of the devices, {@code false} otherwise.
	 */
	public abstract void clearMarkers(boolean clearLocation);

	/**
	 * Refreshes the whole map canvas.
	 */
	public abstract void refreshMap();

	/**
	 * Saves the map status: selected layer for static maps, zoom and center location for online maps.
	 */
	public abstract void saveMapStatus();

	/**
	 * Retrieves the number of displayed markers in the current map.
	 * 
	 * @return The number of displayed markers.
	 */
	public abstract int getDisplayedMarkersNumber();

	/**
	 * Defines the dragged over event behavior of the map.
	 */
	public abstract void defineDragOverBehavior();

	/**
	 * Defines the dragged dropper event behavior of the map.
	 */
	public abstract void defineDragDroppedBehavior();

	/**
	 * Defines the behavior when the device selection changes.
	 * 
	 * @param newDevice The new selected device or {@code null} if no device has been selected (i.e. list gets blurred).
	 */
	public abstract void showMarkerForSelectedDevice(NetworkDevice newDevice);

	/**
	 * Defines the behavior for the search box.
	 * 
	 * @param searchString The search string introduced by the user.
	 */
	public abstract void defineBehaviorForSearchBox(String searchString);

	/**
	 * Defines the behavior for the center map button.
	 */
	public abstract void defineBehaviorForCenterMap();

	/**
	 * Defines the behavior for the clear markers button.
	 */
	public abstract void defineBehaviorForClearMarkers();

	/**
	 * Defines the behavior for the connections toggle button.
	 * 
	 * @param visible {@code true} to display the connections and {@code false} to hide them.
	 */
	public abstract void defineBehaviorForConnectionsToggle(boolean visible);

	/**
	 * Zooms in the map.
	 */
	public abstract void zoomIn();

	/**
	 * Zooms out the map.
	 */
	public abstract void zoomOut();

	/**
	 * Updates the connections that are displayed on the map.
	 */
	public abstract void updateConnections();

	/**
	 * Exports the markers and connections displayed in the current map to a PNG image file.
	 */
	public abstract void exportToPNG();

	/**
	 * Removes the current selected marker.
	 */
	public void removeSelectedMarker() {
		// Passing true also clears the location of the device; hoverDevice is reset afterwards so a
		// second call does not act on a removed device.
		removeMapMarker(hoverDevice, true);
		hoverDevice = null;
	}

	/**
	 * Initializes the pop over that is displayed when the user hovers over a map marker.
	 */
	public void initializeMarkerDetailsPopOver() {
		// Load the pop-over fxml file.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_MARKER_DETAILS));
		// The bundle must be set before load so that resource keys in the layout resolve.
		loader.setResources(XBNAAddon.getBundle());
		try {
			AnchorPane p = loader.load();
			// The controller exists only after load, so it is read after this call; on a failed
			// load both fields keep their earlier values.
			markerDetailsController = loader.getController();
			markerPopOver = new PopOver(p);
			// Both pop-overs share this setup: fixed to the marker, shown without animation, arrow
			// pointing down, square corners and a header that is always visible.
			markerPopOver.setDetachable(false);
			markerPopOver.setAnimated(false);
			markerPopOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_CENTER);
			markerPopOver.setCornerRadius(0);
			markerPopOver.setHeaderAlwaysVisible(true);
			// With false, a click that hides the pop-over still reaches the map beneath it.
			markerPopOver.setConsumeAutoHidingEvents(false);
			markerPopOver.setTitle(XBNAAddon.getBundle().getString("map.marker.title")); //$NON-NLS-1$
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Initializes the pop over that is displayed when the user selects a connection.
	 */
	public void initializeConnectionDetailsPopOver() {
		// Load the pop-over fxml file.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_CONNECTION_DETAILS));
		// Same loading order as the marker pop-over: resources first, then load, then read the
		// controller.
		loader.setResources(XBNAAddon.getBundle());
		try {
			AnchorPane p = loader.load();
			connectionDetailsController = loader.getController();
			connectionPopOver = new PopOver(p);
			connectionPopOver.setDetachable(false);
			connectionPopOver.setAnimated(false);
			connectionPopOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_CENTER);
			connectionPopOver.setCornerRadius(0);
			connectionPopOver.setHeaderAlwaysVisible(true);
			connectionPopOver.setConsumeAutoHidingEvents(false);
			connectionPopOver.setTitle(XBNAAddon.getBundle().getString("map.connection.title")); //$NON-NLS-1$
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns the connection a drawn line stands for now: the maps re-key their lines with each
	 * newer connection object, so a handler that captured one may hold an old one.
	 *
	 * @param lines The drawn lines by connection.
	 * @param line The line.
	 * @param captured The connection the handler captured, returned if the line is not drawn.
	 *
	 * @return The current connection of the line.
	 */
	protected static <L> Connection currentConnection(Map<Connection, L> lines, L line, Connection captured) {
		return lines.entrySet().stream().filter(entry -> entry.getValue() == line).map(Map.Entry::getKey)
				.findFirst().orElse(captured);
	}

	/**
	 * Displays a file chooser to the user, allowing to select the destination PNG file where the map figure will be saved.
	 * 
	 * @param initialFileName The initial destination file name.
	 * @return The file where the map figure will be saved or {@code null} if 
	 * 		   the user cancels the file chooser selection.
	 */
	protected File showExportMapFileChooser(String initialFileName) {
		// Create a file chooser.
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XBNAAddon.getBundle().getString("export.map.png")); //$NON-NLS-1$
		// Set the initial file name.
		fileChooser.setInitialFileName(initialFileName);
		// Set the initial file directory (user home).
		fileChooser.setInitialDirectory(new File(System.getProperty("user.home"))); //$NON-NLS-1$
		// Set the default extensions filters.
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter(XBNAAddon.getBundle().getString("map.static.png_files"), "*.PNG", "*.png")); //$NON-NLS-1$ //$NON-NLS-2$
		
		AppLogger.logInfo("FileChooser generated for the 'Map export to image format' operation.", getClass());
		// Show the file chooser.
		File file = fileChooser.showSaveDialog(XBNAAddon.getMainStage());
		// A null file means the user cancelled; it is returned as is, and callers must check it
		// before saving.
		if (file != null) {
			AppLogger.logInfo(String.format("Destination image file selected: %s.", file.getAbsolutePath()), getClass());
		}
		
		return file;
	}
	
	/**
	 * Saves the provided screenshot to the given destination file.
	 * 
	 * @param screenshot The screenshot to save.
	 * @param file The destination file to save the screenshot.
	 */
	protected void saveSnapshotToFile(WritableImage screenshot, File file) {
		try {
			// The JavaFX image is converted to an AWT image because ImageIO cannot write JavaFX
			// images directly.
			ImageIO.write(SwingFXUtils.fromFXImage(screenshot, null), PNG_FORMAT_NAME, file);
			// Show the success message.
			XBNAAddon.openInformation(XBNAAddon.getBundle().getString("map.info.map_exported_successfully.title"), MessageFormat.format(XBNAAddon.getBundle().getString("map.info.map_exported_successfully.description"), file.getAbsolutePath())); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (IOException e) {
			// Show the error message.
			AppLogger.logError(String.format("The screenshot generation produced an error: %s.", e), getClass());
			// A write failure is logged and reported in a dialog, and is not rethrown to the
			// caller.
			XBNAAddon.openError(XBNAAddon.getBundle().getString("map.error.map_exported_unsuccessfully.title"), XBNAAddon.getBundle().getString("map.error.map_exported_unsuccessfully.description")); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}
}
