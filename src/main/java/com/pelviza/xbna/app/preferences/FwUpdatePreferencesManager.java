package com.pelviza.xbna.app.preferences;

import com.pelviza.xbna.app.addon.XBNAAddon;

/**
 * This class acts as an interface to the platform preference
 * store for the firmware update settings.
 */
public class FwUpdatePreferencesManager {

	/**
	 * Gets the remote firmware update timeout from the preference store.
	 * 
	 * @return The remote firmware update timeout.
	 */
	public static int getRemoteFwUpdateTimeout() {
		// Both the timeout and the retries are kept in the add-on preference store under fixed
		// keys, and the getters and setters must use the same key string.
		return XBNAAddon.getPreferenceStore().getInt("remoteFwUpdateTimeout");
	}
	
	/**
	 * Stores the remote firmware update timeout in the preference store.
	 * 
	 * @param value The value of the remote firmware update timeout.
	 */
	public static void setRemoteFwUpdateTimeout(int value) {
		XBNAAddon.getPreferenceStore().setInt("remoteFwUpdateTimeout", value);
	}
	
	/**
	 * Gets the default remote firmware update timeout from the preference store.
	 * 
	 * @return The default remote firmware update timeout.
	 */
	public static int getDefaultRemoteFwUpdateTimeout() {
		// This reads the registered default, not the stored value, so restoring defaults ignores
		// any earlier user change.
		return XBNAAddon.getPreferenceStore().getDefaultInt("remoteFwUpdateTimeout");
	}	
	
	/**
	 * Gets the remote firmware update retries from the preference store.
	 * 
	 * @return The remote firmware update retries.
	 */
	public static int getRemoteFwUpdateRetries() {
		// The store does not check the range here; the preferences page limits retries to 1 to 10
		// before calling the setter.
		return XBNAAddon.getPreferenceStore().getInt("remoteFwUpdateRetries");
	}		
	
	/**
	 * Stores the remote firmware update retries in the preference store.
	 * 
	 * @param value The value of the remote firmware update retries.
	 */
	public static void setRemoteFwUpdateRetries(int value) {
		XBNAAddon.getPreferenceStore().setInt("remoteFwUpdateRetries", value);
	}
	
	/**
	 * Gets the default remote firmware update retries from the preference store.
	 * 
	 * @return The default remote firmware update retries.
	 */
	public static int getDefaultRemoteFwUpdateRetries() {
		return XBNAAddon.getPreferenceStore().getDefaultInt("remoteFwUpdateRetries");
	}	
	
}
