package com.pelviza.xbna.app.preferences;

/**
 * This class contains all the necessary constants to store the application preferences.
 * It also includes the default preference values.
 *
 */
public class PreferenceConstants {

	/*
	 * Map preferences constants.
	 */
	public static final String PREF_MAP_LAST_LATITUDE = "lastLatitude";
	public static final String PREF_MAP_LAST_LONGITUDE = "lastLongitude";
	public static final String PREF_MAP_LAST_ZOOM_LEVEL = "lastZoomLevel";
	public static final String PREF_MAP_LAST_TYPE = "lastMapType";
	public static final String PREF_MAP_LAST_OPACITY = "lastMapOpacity";
	public static final String PREF_MAP_LAST_SHOW_CONNECTIONS = "lastMapShowConnections";
	/**
	 * Holds a JSON object keyed by device MAC address.
	 */
	public static final String PREF_MAP_LOCATIONS = "locations";
	public static final String PREF_MAP_MARKER_LABEL_TYPE = "markerLabelType";
	/**
	 * Holds a JSON array of static map objects.
	 */
	public static final String PREF_STATIC_MAPS_LIST = "staticMapsList";
	public static final String PREF_MAP_CONNECTION_SHOW_ARROWS = "connectionShowArrows";
	public static final String PREF_MAP_CONNECTION_QUALITIES_ZB = "connectionQualitiesZB";
	public static final String PREF_MAP_CONNECTION_QUALITIES_DM = "connectionQualitiesDM";
	
	/*
	 * General preferences constants.
	 */
	public static final String PREF_PROFILE_SHOW_INFO = "profileShowInfo";
	public static final String PREF_DISCOVER_SHOW_INFO = "discoverShowInfo";
	public static final String PREF_CHECK_INSTALLATION_DIRECTORY = "checkInstallationDirectory";

	/*
	 * Default values of the preferences.
	 */
	public static final boolean DEFAULT_PROFILE_SHOW_INFO = true;
	public static final boolean DEFAULT_DISCOVER_SHOW_INFO = true;

}
