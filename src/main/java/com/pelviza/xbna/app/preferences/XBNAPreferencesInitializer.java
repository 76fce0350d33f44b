package com.pelviza.xbna.app.preferences;

import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ConnectionQuality;
import com.pelviza.xbna.app.models.MarkerLabelType;
import com.pelviza.xctung.network.preferences.NetworkPreferenceConstants;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;

/**
 * Class that initializes the preference store of the application. This class 
 * sets the default values to the preferences.
 */
public class XBNAPreferencesInitializer extends AbstractPreferenceInitializer {

	/*
	 * (non-Javadoc)
	 * @see org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer#initializeDefaultPreferences()
	 */
	@Override
	public void initializeDefaultPreferences() {
		EFXPreferenceStore store = XBNAAddon.getPreferenceStore();
		
		// Only defaults are set here, so values the user has already saved take precedence over
		// them.
		store.setDefault("profileShowInfo", true);
		
		store.setDefault("discoverShowInfo", true);
		store.setDefault("checkInstallationDirectory", true);
		store.setDefault("removeNotDiscoveredNodes", false);
		store.setDefault("timeBetweenScans", 5);
		
		// Network defaults for each protocol.
		for (NetworkPreferenceConstants.DefaultNetworkPreferences defaultPrefs: NetworkPreferenceConstants.DefaultNetworkPreferences.values()) {
			// Keys are built by prefixing each protocol's own prefix, so every protocol gets its
			// own independent set of discovery settings.
			initializeDefaultValues(store, defaultPrefs);
		}
		
		// Map defaults.
		store.setDefault("lastLatitude", 36.6126244785627);
		// The map starts at these coordinates and zoom level until the user moves it and the last
		// position is saved.
		store.setDefault("lastLongitude", -0.7306586864383462);
		store.setDefault("lastZoomLevel", 2);
		// The empty JSON object and array literals give parsers a valid empty value when nothing
		// has been stored yet.
		store.setDefault("locations", "{}");
		
		store.setDefault("staticMapsList", "[]");
		store.setDefault("lastMapType", "none");
		store.setDefault("lastMapOpacity", 1);
		store.setDefault("lastMapShowConnections", false);
		
		// Marker defaults.
		store.setDefault("markerLabelType", MarkerLabelType.SHOW_MAC.getID());
		
		// Connection defaults.
		store.setDefault("connectionShowArrows", false);
		
		// Remote firmware update defaults, within the ranges the firmware update page accepts
		// (timeout 10..300, retries 1..10).
		store.setDefault("remoteFwUpdateTimeout", 10);
		store.setDefault("remoteFwUpdateRetries", 5);
		
		// Connection quality defaults are stored as serialized strings, so readers must
		// deserialize them through the same manager.
		initializeDefaultConnectionValues(store);
	}
	
	/**
	 * Initializes the default values of the preference store. 
	 * 
	 * @param store The preference store.
	 * @param defaultPrefs The default preferences based on the protocol.
	 */
	private void initializeDefaultValues(EFXPreferenceStore store, NetworkPreferenceConstants.DefaultNetworkPreferences defaultPrefs) {
		// Each key is the protocol prefix followed by the setting name, so a reader must build it
		// the same way to find the value.
		store.setDefault(defaultPrefs.getPrefix() + "discoveryTimeout", defaultPrefs.getDiscoveryTimeout());
		store.setDefault(defaultPrefs.getPrefix() + "discoveryMode", defaultPrefs.getDiscoveryMode());
		store.setDefault(defaultPrefs.getPrefix() + "timeBetweenNodes", defaultPrefs.getTimeBetweenNodes());
	}
	
	/**
	 * Initializes the connection quality default values.
	 * 
	 * @param store The preference store.
	 */
	private void initializeDefaultConnectionValues(EFXPreferenceStore store) {
		// Default ZigBee connection qualities.
		List<ConnectionQuality> connectionQualitiesZB = new ArrayList<>();
		// The list runs in order from weak to very strong, and that order is what gets serialized.
		connectionQualitiesZB.add(new ConnectionQuality(NetworkPreferenceConstants.ZIGBEE_WEAK_RANGE));
		connectionQualitiesZB.add(new ConnectionQuality(NetworkPreferenceConstants.ZIGBEE_MODERATE_RANGE));
		connectionQualitiesZB.add(new ConnectionQuality(NetworkPreferenceConstants.ZIGBEE_STRONG_RANGE));
		connectionQualitiesZB.add(new ConnectionQuality(NetworkPreferenceConstants.ZIGBEE_VERY_STRONG_RANGE));
		
		// Default DigiMesh connection qualities.
		List<ConnectionQuality> connectionQualitiesDM = new ArrayList<>();
		// DigiMesh uses its own ranges, kept under a separate key from the ZigBee ones.
		connectionQualitiesDM.add(new ConnectionQuality(NetworkPreferenceConstants.DIGIMESH_WEAK_RANGE));
		connectionQualitiesDM.add(new ConnectionQuality(NetworkPreferenceConstants.DIGIMESH_MODERATE_RANGE));
		connectionQualitiesDM.add(new ConnectionQuality(NetworkPreferenceConstants.DIGIMESH_STRONG_RANGE));
		connectionQualitiesDM.add(new ConnectionQuality(NetworkPreferenceConstants.DIGIMESH_VERY_STRONG_RANGE));
		
		// Each protocol's list goes under its own key, with the suffix matching the list it holds.
		store.setDefault("connectionQualitiesZB", MapPreferencesManager.serializeConnectionQualities(connectionQualitiesZB));
		store.setDefault("connectionQualitiesDM", MapPreferencesManager.serializeConnectionQualities(connectionQualitiesDM));
	}

}
