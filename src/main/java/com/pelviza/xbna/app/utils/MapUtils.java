package com.pelviza.xbna.app.utils;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbna.app.models.ConnectionQuality;
import com.pelviza.xbna.app.models.MapLayer;
import com.pelviza.xbna.app.preferences.MapPreferencesManager;
import com.pelviza.xctung.network.core.model.Connection;
import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.MapOptions;
import com.lynden.gmapsfx.javascript.object.MapTypeIdEnum;

import java.util.List;
import java.util.Locale;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;

/**
 * Helper methods shared by the static and dynamic maps: connection colours, marker labels, the
 * options of the dynamic map and the names of static map layers.
 */
public class MapUtils {

	/**
	 * Colour of the connections whose quality is unknown or outside every quality range.
	 */
	public static final Color CONNECTION_COLOR_DEFAULT = Color.GRAY;

	// Link quality value that means "no value in this direction".
	private static final int UNKNOWN_LQI = -9999;
	// Number of trailing hexadecimal digits of a 64-bit address shown on the markers.
	private static final int SHORT_MAC_LENGTH = 8;

	/**
	 * Only static helpers; no instances.
	 */
	private MapUtils() {
	}

	/**
	 * Returns the colour of a connection: the colour of the quality range of its weakest direction,
	 * taken from the quality ranges of the connection protocol in the preferences.
	 * 
	 * @param connection The connection.
	 * @return The colour of the connection, {@link #CONNECTION_COLOR_DEFAULT} if the quality of
	 *         both directions is unknown or outside every range.
	 */
	public static Color determineConnectionColor(Connection connection) {
		List<ConnectionQuality> qualities = getConnectionQualities(connection.getProtocol());
		// The ranges are stored from the weakest to the strongest.
		int weakest = Math.min(indexOfQuality(qualities, connection.getLQISourceDestinationValue()),
				indexOfQuality(qualities, connection.getLQIDestinationSourceValue()));
		// Unknown or unmatched directions give Integer.MAX_VALUE, so min keeps the other side:
		// indices 1 and MAX_VALUE give 1. If both are MAX_VALUE, the default colour is used.
		return weakest == Integer.MAX_VALUE ? CONNECTION_COLOR_DEFAULT : qualities.get(weakest).getColor();
	}

	/**
	 * Returns the colour of the quality range a link quality value falls in.
	 * 
	 * @param protocol The protocol of the connection (selects the ZB or the DM ranges).
	 * @param lqi The link quality value, {@code -9999} if unknown.
	 * @return The colour of the range, {@link #CONNECTION_COLOR_DEFAULT} if the value is unknown or
	 *         outside every range.
	 */
	public static Color determineConnectionColor(XBeeProtocol protocol, int lqi) {
		List<ConnectionQuality> qualities = getConnectionQualities(protocol);
		int index = indexOfQuality(qualities, lqi);
		return index == Integer.MAX_VALUE ? CONNECTION_COLOR_DEFAULT : qualities.get(index).getColor();
	}

	/**
	 * Returns the CSS text of a colour, for example {@code #ff8000} (the opacity is not included).
	 * 
	 * @param color The colour.
	 * @return The CSS text of the colour.
	 */
	public static String getColorString(Color color) {
		// Locale.ROOT keeps the digits ASCII. Each channel from 0.0 to 1.0 is scaled and rounded:
		// red 1.0, green 0.5 and blue 0.0 give 255, 128 and 0, so #ff8000.
		return String.format(Locale.ROOT, "#%02x%02x%02x", Math.round(color.getRed() * 255),
				Math.round(color.getGreen() * 255), Math.round(color.getBlue() * 255));
	}

	/**
	 * Returns the short form of a 64-bit address shown on the markers: its last 8 digits.
	 * 
	 * @param macAddress The 64-bit address.
	 * @return The short address, or the address itself if it is not longer than that.
	 */
	public static String trimMacAddress(String macAddress) {
		if (macAddress == null || macAddress.length() <= SHORT_MAC_LENGTH)
			return macAddress;
		// A 16-digit address keeps its last 8 digits. A null address comes back as null.
		return macAddress.substring(macAddress.length() - SHORT_MAC_LENGTH);
	}

	/**
	 * Returns the options a dynamic map starts with: the last centre, zoom level and map opacity
	 * stored in the preferences, the road map and the zoom control.
	 * 
	 * @return The default map options.
	 */
	public static MapOptions getDefaultMapOptions() {
		// The opacity is shown as the lightness of the map, as the opacity slider sets it: an
		// opacity of 0.25 gives a lightness of 75.
		return new MapOptions()
				.center(new LatLong(MapPreferencesManager.getLastLatitude(), MapPreferencesManager.getLastLongitude()))
				.zoom(MapPreferencesManager.getLastZoomLevel())
				.mapType(MapTypeIdEnum.ROADMAP)
				.zoomControl(true)
				.styleString(String.format(Locale.ROOT, "[{'stylers': [{'lightness': %d}]}]",
						(int) (100 - MapPreferencesManager.getLastMapOpacity() * 100)));
	}

	/**
	 * Keeps the web view of the map on the map page: pages the map would open in a new window are
	 * not opened, and once the map page has loaded, every further page load (a link of the map or a
	 * redirection) is cancelled.
	 * 
	 * @param mapView The map view to guard.
	 */
	public static void invalidateRedirections(GoogleMapView mapView) {
		final WebEngine engine = mapView.getWebview().getEngine();
		// Returning null as the new engine means a popup request opens no window.
		engine.setCreatePopupHandler(features -> null);
		// Array so the listener can update it. It starts true when the map page has already
		// loaded, so the very next load is cancelled.
		final boolean[] mapPageLoaded = { engine.getLoadWorker().getState() == Worker.State.SUCCEEDED };
		engine.getLoadWorker().stateProperty().addListener((observable, oldState, newState) -> {
			// Loads before the first success pass through, so the map page itself can load.
			if (newState == Worker.State.SUCCEEDED)
				mapPageLoaded[0] = true;
			else if (newState == Worker.State.SCHEDULED && mapPageLoaded[0])
				// Cancelled once the engine has taken the new load in hand; cancelling from inside
				// this state change does nothing (or crashes the web engine).
				Platform.runLater(() -> engine.getLoadWorker().cancel());
		});
	}

	/**
	 * Returns a name for the given layer that no other layer of the list has: its own name, or its
	 * name followed by the first free number, for example {@code floor (2)}.
	 * 
	 * @param layer The layer to name.
	 * @param layers The layers the name must be unique in.
	 * @return The unique name.
	 */
	public static String getUniqueLayerName(MapLayer layer, List<MapLayer> layers) {
		String name = layer.getName();
		// The unnumbered name counts as the first, so numbering starts at 2: with "floor" and
		// "floor (2)" taken, the result is "floor (3)".
		int number = 2;
		while (isLayerNameUsed(name, layer, layers)) {
			// Always built from the layer's own name, so suffixes never pile up as "floor (2)
			// (3)".
			name = String.format("%s (%d)", layer.getName(), number);
			number++;
		}
		return name;
	}

	/**
	 * Returns whether a layer of the list other than the given one has the given name.
	 */
	private static boolean isLayerNameUsed(String name, MapLayer layer, List<MapLayer> layers) {
		for (MapLayer other : layers) {
			// Compared by reference, so the layer itself, when it is in the list, never blocks its
			// own name. Other layers with a null name never match.
			if (other != layer && name.equals(other.getName()))
				return true;
		}
		return false;
	}

	/**
	 * Returns the quality ranges of the given protocol: the ZB ranges for the ZigBee based
	 * protocols, the DM ranges for the others.
	 */
	private static List<ConnectionQuality> getConnectionQualities(XBeeProtocol protocol) {
		// Every other protocol, including null, uses the DM ranges.
		if (protocol == XBeeProtocol.ZIGBEE || protocol == XBeeProtocol.ZNET || protocol == XBeeProtocol.SMART_ENERGY)
			return MapPreferencesManager.getConnectionQualitiesZB();
		return MapPreferencesManager.getConnectionQualitiesDM();
	}

	/**
	 * Returns the index of the range a value falls in. Adjacent ranges share their limit, which
	 * belongs to the upper range; the maximum of the last range belongs to it.
	 * 
	 * @return The index, {@code Integer.MAX_VALUE} if the value is unknown or outside every range.
	 */
	private static int indexOfQuality(List<ConnectionQuality> qualities, int value) {
		// Checked first so the marker value never falls into a range whose minimum is at or below
		// it.
		if (value == UNKNOWN_LQI)
			return Integer.MAX_VALUE;
		for (int i = 0; i < qualities.size(); i++) {
			ConnectionQuality quality = qualities.get(i);
			boolean last = i == qualities.size() - 1;
			// With ranges [0, 50) and [50, 100], 50 gives index 1, 100 gives index 1 (it is the
			// last maximum) and 101 gives MAX_VALUE. The first matching range in list order wins.
			if (value >= quality.getMinimum() && (value < quality.getMaximum() || (last && value == quality.getMaximum())))
				return i;
		}
		// An empty list always ends here.
		return Integer.MAX_VALUE;
	}
}
