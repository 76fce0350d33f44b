package com.pelviza.xbna.app.preferences;

import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ConnectionQuality;
import com.pelviza.xbna.app.models.Location;
import com.pelviza.xbna.app.models.MapLayer;
import com.pelviza.xbna.app.models.MarkerLabelType;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.StaticMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.scene.paint.Color;

/**
 * This class is in charge of managing map preferences. It provides the necessary methods 
 * for consulting and changing the map, devices, and connections preferences.
 *
 */
public class MapPreferencesManager {
	
	/**
	 * Keys shared by device locations and static map locations; pos_y is written before pos_x.
	 */
	private static final String POS_Y = "pos_y";
	private static final String POS_X = "pos_x";
	private static final String TYPE = "type";
	private static final String STATIC_MAP = "static_map";
	private static final String LAYER = "layer";
	
	// JSON Fields.
	private static final String MAP_NAME = "name";
	/**
	 * MAP_NAME and MAP_LAYER_NAME are both "name" but apply at different nesting levels.
	 */
	private static final String MAP_LOCATION = "location";
	private static final String MAP_LAYERS = "layers";
	private static final String MAP_LAYER_NAME = "name";
	private static final String MAP_LAYER_PATH = "path";
	private static final String MAP_SELECTED_LAYER = "selected_layer";
	private static final String MAP_ID = "id";
	
	// Connection JSON Fields.
	private static final String CON_QUALITY = "quality";
	/**
	 * Keys for each connection quality object; all five must be present or the entry is dropped
	 * when read.
	 */
	private static final String CON_MAX = "maximum";
	private static final String CON_MIN = "minimum";
	private static final String CON_UNITS = "units";
	private static final String CON_COLOR = "color";
	
	/**
	 * Returns the last map latitude set using the map widget.
	 * 
	 * @return The last latitude set on the map.
	 */
	public static double getLastLatitude() {
		return XBNAAddon.getPreferenceStore().getDouble(PreferenceConstants.PREF_MAP_LAST_LATITUDE);
	}
	
	/**
	 * Defines the latitude to be set by default on the map.
	 * 
	 * @param latitude The latitude to set.
	 */
	public static void setLastLatitude(double latitude) {
		XBNAAddon.getPreferenceStore().setDouble(PreferenceConstants.PREF_MAP_LAST_LATITUDE, latitude);
	}
	
	/**
	 * Returns the last map longitude set using the map widget.
	 * 
	 * @return The last longitude set on the map.
	 */
	public static double getLastLongitude() {
		return XBNAAddon.getPreferenceStore().getDouble(PreferenceConstants.PREF_MAP_LAST_LONGITUDE);
	}
	
	/**
	 * Defines the longitude to be set by default on the map.
	 * 
	 * @param longitude The longitude to set.
	 */
	public static void setLastLongitude(double longitude) {
		XBNAAddon.getPreferenceStore().setDouble(PreferenceConstants.PREF_MAP_LAST_LONGITUDE, longitude);
	}
	
	/**
	 * Returns the last zoom level set on the map widget.
	 * 
	 * @return The zoom level.
	 */
	public static int getLastZoomLevel() {
		return XBNAAddon.getPreferenceStore().getInt(PreferenceConstants.PREF_MAP_LAST_ZOOM_LEVEL);
	}
	
	/**
	 * Defines the zoom level to be set on the map widget by default.
	 * 
	 * @param zoomLevel The zoom level to set.
	 */
	public static void setLastZoomLevel(int zoomLevel) {
		XBNAAddon.getPreferenceStore().setInt(PreferenceConstants.PREF_MAP_LAST_ZOOM_LEVEL, zoomLevel);
	}

	/**
	 * Returns the default {@code MapType}.
	 * 
	 * @return The {@link MapType} name as {@code String}.
	 * 
	 * @see MapType
	 */
	public static String getLastMapType() {
		return XBNAAddon.getPreferenceStore().getString(PreferenceConstants.PREF_MAP_LAST_TYPE);
	}
	
	/**
	 * Defines the {@code MapType} to be set on the map widget by default.
	 * 
	 * @param mapType The {@link MapType} name to set as {@code String}.
	 * 
	 * @see MapType
	 */
	public static void setLastMapType(String mapType) {
		XBNAAddon.getPreferenceStore().setString(PreferenceConstants.PREF_MAP_LAST_TYPE, mapType);
	}
	
	/**
	 * Returns the default map tiles opacity.
	 * 
	 * @return The last opacity or zero. It goes from 0 (less opaque) to 1 (most opaque).
	 */
	public static double getLastMapOpacity() {
		// An unset key reads as the store's default, which the documentation gives as zero.
		return XBNAAddon.getPreferenceStore().getDouble(PreferenceConstants.PREF_MAP_LAST_OPACITY);
	}
	
	/**
	 * Defines the default map tiles opacity.
	 * 
	 * @param opacity The opacity to set. It goes from 0 (less opaque) to 1 (most opaque).
	 */
	public static void setLastMapOpacity(double opacity) {
		XBNAAddon.getPreferenceStore().setDouble(PreferenceConstants.PREF_MAP_LAST_OPACITY, opacity);
	}
	
	/**
	 * Returns whether the connections should be shown on the map or not.
	 * 
	 * @return {@code true} if the connections should be shown, {@code false} otherwise.
	 */
	public static boolean getLastShowConnections() {
		return XBNAAddon.getPreferenceStore().getBoolean(PreferenceConstants.PREF_MAP_LAST_SHOW_CONNECTIONS);
	}
	
	/**
	 * Sets whether the connections should be shown on the map or not.
	 * 
	 * @param show {@code true} if the connections should be shown, {@code false} otherwise.
	 */
	public static void setLastShowConnections(boolean show) {
		XBNAAddon.getPreferenceStore().setBoolean(PreferenceConstants.PREF_MAP_LAST_SHOW_CONNECTIONS,  show);
	}
	
	// STATIC MAPS
	/**
	 * Returns location information of the device (if any).
	 * 
	 * @param device The remote device whose location must be read.
	 * @return The stored location, or {@code null} if there is none or its static map 
	 * no longer exists.
	 */
	public static Location getDeviceLocation(NetworkDevice device){
		// Stays null when the device has no entry or the entry lacks pos_y, pos_x or type.
		Location location = null;
		// Get the JSON string that contains the information.
		String jsonString = XBNAAddon.getPreferenceStore().getString(PreferenceConstants.PREF_MAP_LOCATIONS);
		// The stored value is a JSON object keyed by device MAC address; each entry holds
		// position, type and static map data.
		JsonElement jsonRoot = new JsonParser().parse(jsonString);
		
		// Iterate locations, looking for the appropriate one.
		if ((jsonRoot != null) && (jsonRoot.getAsJsonObject().get(device.getMacAddress()) != null)){
			
			JsonElement jsonLoc = jsonRoot.getAsJsonObject().get(device.getMacAddress());
			if (jsonLoc != null && 
				jsonLoc.getAsJsonObject().get(POS_Y) != null &&
				jsonLoc.getAsJsonObject().get(POS_X) != null && 
				jsonLoc.getAsJsonObject().get(TYPE) != null){
				
				// Location takes Y first, then X, matching the order used when the location is
				// saved.
				location = new Location(jsonLoc.getAsJsonObject().get(POS_Y).getAsDouble(),
										jsonLoc.getAsJsonObject().get(POS_X).getAsDouble());
				// Check if device is in a static map.
				if (jsonLoc.getAsJsonObject().get(TYPE).getAsString().equals("static") &&
					jsonLoc.getAsJsonObject().get(STATIC_MAP) != null && jsonLoc.getAsJsonObject().get(LAYER) != null){
					
					String staticMapName = jsonLoc.getAsJsonObject().get(STATIC_MAP).getAsString();
					String mapLayerName = jsonLoc.getAsJsonObject().get(LAYER).getAsString();
					// Matching is by map name, then layer name; the first match at each level
					// wins.
					for (StaticMap staticMap : XBNAAddon.getStaticMaps()){
						if (staticMap.getName().equals(staticMapName)){
							for (MapLayer layer : staticMap.getLayers()){
								if (layer.getName().equals(mapLayerName)){
									location.setStaticMap(staticMap, layer);
									break;
								}
							}
							// Stops after the first map with a matching name, even when none of
							// its layers matched.
							break;
						}
					}
					
					// Static map location must be removed if it doesn't belong to any static map.
					if (location.getStaticMap() == null || location.getMapLayer() == null){
						// Side effect: a read deletes a static location whose map or layer no
						// longer exists, and null is returned.
						removeDeviceLocation(device);
						return null;
					}
				}
			}
		}
		return location;
	}
	
	/**
	 * Stores the location of the device in the preferences (if it was specified).
	 * 
	 * @param device The remote device to be saved with its location (if any).
	 */
	public static void saveDeviceLocation(NetworkDevice device){
		// Get the JSON string that contains the information.
		String jsonString = XBNAAddon.getPreferenceStore().getString(PreferenceConstants.PREF_MAP_LOCATIONS);
		// The entry for this device is replaced or removed; entries for other devices are kept.
		JsonElement jsonRoot = new JsonParser().parse(jsonString);
		
		// A null location means delete, so this method also clears a device's saved location.
		Location location = device.getLocation();
		// Check if the remote device has a location to be saved.
		if (location == null) {
			// Remove saved location if any.
			jsonRoot.getAsJsonObject().remove(device.getMacAddress());
		} else {
			// Create JSON element.
			JsonObject jsonLoc = new JsonObject();
			jsonLoc.addProperty(POS_Y, location.getPosY());
			jsonLoc.addProperty(POS_X, location.getPosX());
			// The type string must match the "static" literal that getDeviceLocation checks for.
			jsonLoc.addProperty(TYPE, location.isStaticLocation() ? "static" : "dynamic");
			if (location.isStaticLocation()) {
				// A static location must already carry a map and a layer; both names are read here
				// without a null check.
				jsonLoc.addProperty(STATIC_MAP, location.getStaticMap().getName());
				jsonLoc.addProperty(LAYER, location.getMapLayer().getName());
			}
			
			// add() overwrites any existing entry under the same MAC address.
			jsonRoot.getAsJsonObject().add(device.getMacAddress(), jsonLoc);
		}
		
		// Save the JSON object in the preferences.
		XBNAAddon.getPreferenceStore().setString(PreferenceConstants.PREF_MAP_LOCATIONS, jsonRoot.toString());
	}
	
	/**
	 * Removes the location of the device in the preferences (if it was specified).
	 * 
	 * @param device The remote device whose location must be cleared.
	 */
	public static void removeDeviceLocation(NetworkDevice device) {
		// Get the JSON string that contains the information.
		String jsonString = XBNAAddon.getPreferenceStore().getString(PreferenceConstants.PREF_MAP_LOCATIONS);
		// Removing a MAC that has no entry leaves the JSON unchanged, but the store is still
		// rewritten.
		JsonElement jsonRoot = new JsonParser().parse(jsonString);
		// Remove the mac from the JSON object.
		jsonRoot.getAsJsonObject().remove(device.getMacAddress());
		// Save the JSON object in the preferences.
		XBNAAddon.getPreferenceStore().setString(PreferenceConstants.PREF_MAP_LOCATIONS, jsonRoot.toString());
	}
	
	// STATIC MAPS
	/**
	 * Static maps will be stored in the preference store as a JSON, this will help reading, 
	 * writting and parsing the maps' information.
	 * The JSON will be converted from String to JsonElement and parsed into StaticMap objects,
	 * and the other way around.
	 * The object in the JSON will be structured like such:
	 *  {"staticMapsList": 	[{"name": {@code String},
	 *  					  "id": {@code long},
	 *  					  "layers": [{"name": {@code String}, "path": {@code String}},
	 *  					 			 {"name": {@code String}, "path": {@code String}}],
	 *  					  "selected_layer": {@code String}},
	 *  					  "location": {@code Location}
	 *  					 ...
	 *  					]
	 *  }
	 */
	
	/**
	 * Takes the static maps list preference, which is stored as a JSON, 
	 * parses it into a list of static maps objects and returns it.
	 * 
	 * @return {@code List<StaticMap>} The static maps list.
	 */
	public static List<StaticMap> getStaticMapsList(){
		// Get the JSON string that contains the static maps list.
		String jsonString = XBNAAddon.getPreferenceStore().getString(PreferenceConstants.PREF_STATIC_MAPS_LIST);
		// The stored value is a JSON array of map objects, not the wrapped form described above.
		JsonElement jsonRoot = new JsonParser().parse(jsonString);
		List<StaticMap> list = new ArrayList<>();
		// Only a null parse result is skipped; any non-array root fails in getAsJsonArray().
		if (jsonRoot != null){
			// Parse every static map into map objects and put them into a list.
			for (JsonElement staticMap : jsonRoot.getAsJsonArray()){
				StaticMap map = getStaticMapFromJson(staticMap.getAsJsonObject());
				// getStaticMapFromJson always returns an object, so this check never filters
				// anything here.
				if (map != null){
					list.add(map);
				}
			}
		}
		
		return list;
	}
	
	/**
	 * Updates the Static Maps List preference in the store, 
	 * by reading what is in the static maps list at that moment.
	 */
	public static void updateStaticMapsList(){
		// Create Json array and its objects.
		JsonArray staticMaps = new JsonArray();
		// Rebuilds the whole array from the in-memory maps, overwriting whatever was stored
		// before.
		for (StaticMap map : XBNAAddon.getStaticMaps()){
			staticMaps.add(getJsonFromStaticMap(map));
		}
		
		// Update the setting.
		XBNAAddon.getPreferenceStore().setString(PreferenceConstants.PREF_STATIC_MAPS_LIST, staticMaps.toString());
	}
	
	/**
	 * Returns the last label type that was shown on the map markers.
	 * 
	 * @return The last used label type.
	 * 
	 * @see MarkerLabelType
	 */
	public static MarkerLabelType getMarkerLabelType() {
		// The store holds the label type's numeric ID; MarkerLabelType.get maps it back.
		return MarkerLabelType.get(XBNAAddon.getPreferenceStore().getInt(PreferenceConstants.PREF_MAP_MARKER_LABEL_TYPE));
	}
	
	/**
	 * Defines the marker label type to be set by default on the markers when the map
	 * is loaded.
	 * 
	 * @param labelType The label type to set.
	 * 
	 * @see MarkerLabelType
	 */
	public static void setMarkerLabelType(MarkerLabelType labelType) {
		// Stored as getID(), the same number that MarkerLabelType.get reads back.
		XBNAAddon.getPreferenceStore().setInt(PreferenceConstants.PREF_MAP_MARKER_LABEL_TYPE, labelType.getID());
	}
	
	/**
	 * Returns the default marker label type.
	 * 
	 * @return The default marker label type.
	 * 
	 * @see MarkerLabelType
	 */
	public static MarkerLabelType getDefaultMarkerLabelType() {
		return MarkerLabelType.get(XBNAAddon.getPreferenceStore().getDefaultInt(PreferenceConstants.PREF_MAP_MARKER_LABEL_TYPE));
	}
		
	/**
	 * Returns whether the connection arrows should be shown or not.
	 * 
	 * @return {@code true} if the connection arrows should be shown, {@code false} otherwise.
	 */
	public static boolean getShowConnectionArrows() {
		return XBNAAddon.getPreferenceStore().getBoolean(PreferenceConstants.PREF_MAP_CONNECTION_SHOW_ARROWS);
	}
	
	/**
	 * Defines if the arrows to indicate the connection direction must be shown or not.
	 * 
	 * @param showArrows {@code true} if the arrows should be shown, {@code false} otherwise.
	 */
	public static void setShowConnectionArrows(boolean showArrows) {
		XBNAAddon.getPreferenceStore().setBoolean(PreferenceConstants.PREF_MAP_CONNECTION_SHOW_ARROWS, showArrows);
	}
	
	/**
	 * Returns the default show connection arrows flag.
	 * 
	 * @return {@code true} if the connection arrows should be shown, {@code false} otherwise.
	 */
	public static boolean getDefaultShowConnectionArrows() {
		return XBNAAddon.getPreferenceStore().getDefaultBoolean(PreferenceConstants.PREF_MAP_CONNECTION_SHOW_ARROWS);
	}
	
	/**
	 * Returns a static map from a JSON object.
	 * 
	 * @param jsonObject The JSON object describing the static map.
	 * @return The static map built from the JSON object.
	 */
	private static StaticMap getStaticMapFromJson(JsonObject jsonObject){
		// Get map values.
		String mapName = jsonObject.get(MAP_NAME).getAsString();
		// Get layers.
		JsonArray layersArray = jsonObject.get(MAP_LAYERS).getAsJsonArray();
		
		// Layers are rebuilt in stored order, so the list order is preserved across a save and
		// load.
		Iterator<JsonElement> layersit = layersArray.iterator();
		List<MapLayer> mapLayers = new ArrayList<>();
		// Iterate layers.
		while (layersit.hasNext()){
			// Get layer and retrieve information.
			JsonElement layerJson = layersit.next();
			String layerName = layerJson.getAsJsonObject().get(MAP_LAYER_NAME).getAsString();
			String layerPath = layerJson.getAsJsonObject().get(MAP_LAYER_PATH).getAsString();
			// Create the layer image file and add it to the layers list.
			File imageFile = new File(layerPath);
			mapLayers.add(new MapLayer(layerName, imageFile));
		}
		
		// Get the map selected layer.
		String selectedLayerName = jsonObject.get(MAP_SELECTED_LAYER).getAsString();
		
		// Get static map location (if any).
		Location mapLocation = null;
		// Location and id are optional keys; name, layers and selected_layer are read without
		// checks and must be present.
		if (jsonObject.has(MAP_LOCATION)){
			JsonObject locationObject = jsonObject.get(MAP_LOCATION).getAsJsonObject();
			if (locationObject.get(POS_Y) != null && locationObject.get(POS_X) != null){
				mapLocation = new Location(locationObject.get(POS_Y).getAsDouble(),
						locationObject.get(POS_X).getAsDouble());
			}
		}
		
		// Get static map id (if any).
		long mapID = -1;
		if (jsonObject.has(MAP_ID)){
			mapID = jsonObject.get(MAP_ID).getAsLong();
		}
		
		// Create the static map object and set the selected layer.
		StaticMap staticMap = new StaticMap(mapName, mapLayers, mapLocation, mapID);
		// If no layer name matches the saved selection, no selected layer is set.
		for (MapLayer layer : mapLayers) {
			if (layer.getName().equals(selectedLayerName)) {
				staticMap.setSelectedLayer(layer);
				break;
			}
		}
		
		return staticMap;
	}
	
	/**
	 * Returns the JSON object with the information of a static map.
	 * 
	 * @param staticMap The static map to convert.
	 * @return The JSON object, empty if the static map is {@code null}.
	 */
	private static JsonObject getJsonFromStaticMap(StaticMap staticMap){
		// A null map yields {}, which cannot be parsed back because it lacks the required keys.
		JsonObject jsonObject = new JsonObject();;
		if (staticMap == null) return jsonObject;
		// Set static map info.
		jsonObject.addProperty(MAP_NAME, staticMap.getName());
		jsonObject.addProperty(MAP_ID, staticMap.getStaticMapID());
		
		// Set layers info.
		JsonArray layers = new JsonArray();
		for (MapLayer layer : staticMap.getLayers()){
			JsonObject jsonLayer = new JsonObject();
			jsonLayer.addProperty(MAP_LAYER_NAME, layer.getName());
			// Saves the image path as given, relative or absolute, so it reloads through new
			// File(path).
			jsonLayer.addProperty(MAP_LAYER_PATH, layer.getImage().getPath());
			layers.add(jsonLayer);
		}
		jsonObject.add(MAP_LAYERS, layers);
		
		// Set selected layer.
		jsonObject.addProperty(MAP_SELECTED_LAYER, staticMap.getSelectedLayer().getName());
		
		// Set location if any.
		Location mapLocation = staticMap.getLocation();
		if (mapLocation != null) {
			JsonObject json = new JsonObject();
			json.addProperty(POS_Y, mapLocation.getPosY());
			json.addProperty(POS_X, mapLocation.getPosX());
			jsonObject.add(MAP_LOCATION, json);
		}
		
		return jsonObject;
	}
	
	// Connection Qualities Methods.
	/**
	 * Returns the current Zigbee connection qualities set in preferences.
	 * 
	 * @return The list with the set zigbee connection qualities.
	 * 
	 * @see List
	 * @see ConnectionQuality
	 */
	public static List<ConnectionQuality> getConnectionQualitiesZB() {
		String jsonString = XBNAAddon.getPreferenceStore().getString(PreferenceConstants.PREF_MAP_CONNECTION_QUALITIES_ZB);
		return parseConnectionQualities(jsonString);
	}
	
	/**
	 * Parses the store's default JSON, giving the factory Zigbee qualities without changing the
	 * current value.
	 */
	public static List<ConnectionQuality> getDefaultConnectionQualitiesZB() {
		String jsonString = XBNAAddon.getPreferenceStore().getDefaultString(PreferenceConstants.PREF_MAP_CONNECTION_QUALITIES_ZB);
		return parseConnectionQualities(jsonString);
	}
	
	/**
	 * Saves a Zigbee list having those connection qualities in the preferences.
	 * 
	 * @param qualities The list of connection qualities.
	 */
	public static void setConnectionQualitiesZB(List<ConnectionQuality> qualities) {
		String jsonString = serializeConnectionQualities(qualities);
		XBNAAddon.getPreferenceStore().setString(PreferenceConstants.PREF_MAP_CONNECTION_QUALITIES_ZB, jsonString);
	}
	
	/**
	 * Returns the current Digimesh connection qualities set in preferences.
	 * 
	 * @return The list with the set digimesh connection qualities.
	 * 
	 * @see List
	 * @see ConnectionQuality
	 */
	public static List<ConnectionQuality> getConnectionQualitiesDM() {
		String jsonString = XBNAAddon.getPreferenceStore().getString(PreferenceConstants.PREF_MAP_CONNECTION_QUALITIES_DM);
		return parseConnectionQualities(jsonString);
	}
	
	/**
	 * DigiMesh counterpart of the default reader, using its own preference key.
	 */
	public static List<ConnectionQuality> getDefaultConnectionQualitiesDM() {
		String jsonString = XBNAAddon.getPreferenceStore().getDefaultString(PreferenceConstants.PREF_MAP_CONNECTION_QUALITIES_DM);
		return parseConnectionQualities(jsonString);
	}
	
	/**
	 * Saves a Digimesh list having those connection qualities in the preferences.
	 * 
	 * @param qualities The list of connection qualities.
	 */
	public static void setConnectionQualitiesDM(List<ConnectionQuality> qualities) {
		String jsonString = serializeConnectionQualities(qualities);
		XBNAAddon.getPreferenceStore().setString(PreferenceConstants.PREF_MAP_CONNECTION_QUALITIES_DM, jsonString);
	}
	
	/**
	 * Converts the provided JSON String into a {@code List} of {@code ConnectionQuality}.
	 * 
	 * @param json The JSON String to parse.
	 * @return {@code List} of {@code ConnectionQuality}
	 * 
	 * @see ConnectionQuality
	 */
	private static List<ConnectionQuality> parseConnectionQualities(String json) {
		List<ConnectionQuality> result = new ArrayList<>();
		// A null parse result gives an empty list; any non-array root fails in getAsJsonArray().
		JsonElement jsonEl = new JsonParser().parse(json);
		if (jsonEl != null){
			for (JsonElement quality : jsonEl.getAsJsonArray()) {
				// Entries missing any of the five fields are skipped, not rejected; the rest are
				// still returned.
				if (quality != null && quality.getAsJsonObject().get(CON_QUALITY) != null && 
						quality.getAsJsonObject().get(CON_UNITS) != null && 
						quality.getAsJsonObject().get(CON_MAX) != null && 
						quality.getAsJsonObject().get(CON_MIN) != null && 
						quality.getAsJsonObject().get(CON_COLOR) != null){
					
					// Maximum comes before minimum, matching the ConnectionQuality constructor
					// order used here.
					ConnectionQuality connection = new ConnectionQuality(quality.getAsJsonObject().get(CON_QUALITY).getAsString(), 
																		 quality.getAsJsonObject().get(CON_UNITS).getAsString(), 
																		 quality.getAsJsonObject().get(CON_MAX).getAsInt(), 
																		 quality.getAsJsonObject().get(CON_MIN).getAsInt(), 
																		 Color.valueOf(quality.getAsJsonObject().get(CON_COLOR).getAsString()));
					
					result.add(connection);
				}
			}
		}
		return result;
	}
	
	/**
	 * Converts the provided {@code List} of {@code ConnectionQuality} into a JSON String.
	 * 
	 * @param qualities The {@code List} of {@code ConnectionQuality} to serialize.
	 * @return The list serialized to a JSON String.
	 * 
	 * @see ConnectionQuality
	 */
	public static String serializeConnectionQualities(List<ConnectionQuality> qualities) {
		JsonArray qualitiesArray = new JsonArray();
		// Keeps list order; a null list fails on this iteration.
		for (ConnectionQuality quality : qualities) {
			JsonObject json = new JsonObject();
			json.addProperty(CON_QUALITY, quality.getName());
			json.addProperty(CON_UNITS, quality.getUnits());
			json.addProperty(CON_MAX, quality.getMaximum());
			json.addProperty(CON_MIN, quality.getMinimum());
			json.addProperty(CON_COLOR, quality.getColor().toString());
			qualitiesArray.add(json);						
		}
		return qualitiesArray.toString();
	}
}
