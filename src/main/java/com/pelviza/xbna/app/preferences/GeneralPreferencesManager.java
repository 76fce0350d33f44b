package com.pelviza.xbna.app.preferences;

import com.pelviza.xbna.app.addon.XBNAAddon;

/**
 * This class is in charge of managing general application preferences. It provides the 
 * necessary methods for consulting and changing said preferences.
 *
 */
public class GeneralPreferencesManager {

	/**
	 * Returns whether or not to show the profile info dialog.
	 * 
	 * @return {@code true} if the profile info dialog should be shown,
	 * {@code false} otherwise.
	 */
	public static boolean profileShowInfoDialog() {
		// When the key has never been set, the store's default for it applies; the defaults are
		// declared in PreferenceConstants.
		return XBNAAddon.getPreferenceStore().getBoolean(PreferenceConstants.PREF_PROFILE_SHOW_INFO);
	}
	
	/**
	 * Defines the dialog to show the profile information.
	 * 
	 * @param enable {@code true} to enable the dialog, {@code false} to disable it.
	 */
	public static void setProfileShowInfoDialog(boolean enable) {
		// Writes only to the store; whether it is persisted at once depends on the store.
		XBNAAddon.getPreferenceStore().setBoolean(PreferenceConstants.PREF_PROFILE_SHOW_INFO, enable);
	}
	
	/**
	 * Returns whether or not to show the discover info dialog.
	 * 
	 * @return {@code true} if the discover info dialog should be shown,
	 * {@code false} otherwise.
	 */
	public static boolean discoverShowInfoDialog() {
		// Same default rule as the profile flag, but under a separate key.
		return XBNAAddon.getPreferenceStore().getBoolean(PreferenceConstants.PREF_DISCOVER_SHOW_INFO);
	}
	
	/**
	 * Defines the dialog to show the discover information.
	 * 
	 * @param enable {@code true} to enable the dialog, {@code false} to disable it.
	 */
	public static void setDiscoverShowInfoDialog(boolean enable){
		XBNAAddon.getPreferenceStore().setBoolean(PreferenceConstants.PREF_DISCOVER_SHOW_INFO, enable);
	}
	
	/**
	 * Returns whether or not to check at startup that the settings can be written in the
	 * installation directory.
	 * 
	 * @return {@code true} if the installation directory should be checked,
	 * {@code false} otherwise.
	 */
	public static boolean checkInstallationDirectory() {
		return XBNAAddon.getPreferenceStore().getBoolean(PreferenceConstants.PREF_CHECK_INSTALLATION_DIRECTORY);
	}
	
	/**
	 * Defines whether to check the installation directory at startup.
	 * 
	 * @param enable {@code true} to enable the check, {@code false} to disable it.
	 */
	public static void setCheckInstallationDirectory(boolean enable) {
		XBNAAddon.getPreferenceStore().setBoolean(PreferenceConstants.PREF_CHECK_INSTALLATION_DIRECTORY, enable);
	}
	
}
