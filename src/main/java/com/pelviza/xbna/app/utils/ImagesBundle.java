package com.pelviza.xbna.app.utils;

import com.pelviza.logger.AppLogger;

import java.util.HashMap;

import javafx.scene.image.Image;

/**
 * This class handles the application images in an efficient way. 
 * 
 * <p>All the application images are created only once (when they are 
 * required) and they are collected to be reused as many times as needed.</p>
 * 
 * <p>It also defines constants that can be used to obtain the 
 * application images using the {@link #getImage(String)} method.</p>
 * 
 * @see com.pelviza.xbna.app.utils.ImagesBundle#getImage(String)
 */
public class ImagesBundle {

	/** Images paths. */
	public static final String RESOURCES_FOLDER = "resources/graphics/";
	/**
	 * Folder names end in "/" so that they can be joined directly into full paths.
	 */
	public static final String WIZARD = "wizard/";
	public static final String ETOOL16 = "etool16/";
	public static final String ETOOL24 = "etool24/";
	public static final String ETOOL36 = "etool36/";
	public static final String OBJ16 = "obj16/";
	public static final String OBJ20 = "obj20/";
	public static final String OBJ24 = "obj24/";
	public static final String OBJ32 = "obj32/";
	public static final String IMAGES = "images/";
	public static final String MAP = "map/";
	
	/** The constants of the graphical elements available. */
	// Buttons.
	public static final String RESUME_SCAN_IMAGE = RESOURCES_FOLDER + OBJ16 + "resume_scan.png";
	public static final String PAUSE_SCAN_IMAGE = RESOURCES_FOLDER + OBJ16 + "pause_scan.png";
	public static final String LOCKED_IMAGE = RESOURCES_FOLDER + OBJ16 + "lock.png";
	public static final String UNLOCKED_IMAGE = RESOURCES_FOLDER + OBJ16 + "unlock.png";
	public static final String SHOW_ALL_DEVICES_IMAGE = RESOURCES_FOLDER + OBJ16 + "show_all.png";
	public static final String SHOW_PROG_DEVICES_IMAGE = RESOURCES_FOLDER + OBJ16 + "show_programming.png";
	
	// Wizards.
	public static final String WIZARD_SCAN_NETWORK = RESOURCES_FOLDER + WIZARD + "discover_network.png";
	public static final String WIZARD_ADD_PROFILE = RESOURCES_FOLDER + WIZARD + "add_profile.png";
	public static final String WIZARD_UPDATE_NETWORK = RESOURCES_FOLDER + WIZARD + "update_network.png";
	public static final String WIZARD_EXPORT_NETWORK = RESOURCES_FOLDER + WIZARD + "export_network.png";
	public static final String WIZARD_ADD_STATIC_MAP = RESOURCES_FOLDER + WIZARD + "add_static_map.png";
	
	// Notifications.
	public static final String APP_UPDATE = RESOURCES_FOLDER + IMAGES + "app_update.png";
	
	// Nodes in maps.
	public static final String SERIAL_PORT = RESOURCES_FOLDER + OBJ16 + "serial_port.png";
	public static final String ROLE_COORDINATOR = RESOURCES_FOLDER + OBJ16 + "coordinator.png";
	public static final String ROLE_ROUTER = RESOURCES_FOLDER + OBJ16 + "router.png";
	public static final String ROLE_END_DEVICE = RESOURCES_FOLDER + OBJ16 + "end_device.png";
	public static final String ROLE_UNKNOWN = RESOURCES_FOLDER + OBJ16 + "unknown.png";

	// Task status
	public static final String STATUS_WAIT = RESOURCES_FOLDER + OBJ16 + "status_wait.png";
	public static final String STATUS_PROGRESS = RESOURCES_FOLDER + OBJ16 + "status_in_progress.png";
	public static final String STATUS_SUCCESS = RESOURCES_FOLDER + OBJ16 + "status_ok.png";
	public static final String STATUS_ERROR = RESOURCES_FOLDER + OBJ16 + "status_error.png";
	public static final String STATUS_WARNING = RESOURCES_FOLDER + OBJ16 + "status_warning.png";
	
	// Toolbar icons.
	public static final String TOOLBAR_PAUSE = RESOURCES_FOLDER + ETOOL24 + "pause_white.png";
	public static final String TOOLBAR_RESUME = RESOURCES_FOLDER + ETOOL24 + "resume_white.png";
	
	// Map.
	public static final String MAP_MARKER = RESOURCES_FOLDER + MAP + "marker.png";
	public static final String MAP_MARKER_COORDINATOR = RESOURCES_FOLDER + MAP + "marker_coordinator.png";
	public static final String MAP_MARKER_ROUTER = RESOURCES_FOLDER + MAP + "marker_router.png";
	public static final String MAP_MARKER_END_DEVICE = RESOURCES_FOLDER + MAP + "marker_end_device.png";
	public static final String MAP_MARKER_UNKNOWN = RESOURCES_FOLDER + MAP + "marker_unknown.png";
	public static final String MAP_MARKER_UNREACHABLE = RESOURCES_FOLDER + MAP + "marker_unreachable.png";
	public static final String MAP_STATIC_MAP_MARKER = RESOURCES_FOLDER + MAP + "static_map_marker.png";

	// Map sources.
	public static final String MAP_SOURCE_GOOGLE = RESOURCES_FOLDER + OBJ16 + "google_maps_radio.png";
	public static final String MAP_SOURCE_GOOGLE_CHECKED = RESOURCES_FOLDER + OBJ16 + "google_maps_radio_checked.png";
	public static final String MAP_SOURCE_STATIC = RESOURCES_FOLDER + OBJ16 + "static_map_radio.png";
	public static final String MAP_SOURCE_STATIC_CHECKED = RESOURCES_FOLDER + OBJ16 + "static_map_radio_checked.png";
	
	// Properties page.
	public static final String ADD_PROFILE = RESOURCES_FOLDER + OBJ16 + "add_white.png";

	// Icons.
	public static final String XBNA_ICON = RESOURCES_FOLDER + IMAGES + "icon.png";
	
	/** Hash table to keep the created images.*/
	private static HashMap<String, Image> imagesBundle = new HashMap<>();
	
	/**
	 * Returns the {@link Image} associated to the specified path. The 
	 * image must be contained in the resources folder.
	 * 
	 * @param path The path of the image in the resources folder.
	 * 
	 * @return The {@link Image} corresponding to the path.
	 */
	public static Image getImage(String path) {
		// A null path gives null instead of an error.
		if (path == null)
			return null;
		
		// Get the image from storage to avoid re-creating it several times.
		Image image = imagesBundle.get(path);
		
		// If the image is not present in the bundle yet, create it and store it.
		if (image == null) {
			try {
				// Image loads the path as a URL or classpath resource, so relative paths depend on
				// how the classpath is set up.
				image = new Image(path);
				// Only images that loaded successfully are stored, so a failed path is tried again
				// on every call.
				imagesBundle.put(path, image);  // Store the created image.
			} catch (IllegalArgumentException e) {
				// This should be captured when it fails to load or the image is too large.
				AppLogger.logError(e.getMessage(), e, ImagesBundle.class);
				// Callers receive null when an image fails to load, and the error is logged.
				return null;
			}
		}
		
		return image;
	}
}
