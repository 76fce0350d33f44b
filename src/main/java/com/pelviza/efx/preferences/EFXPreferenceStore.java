package com.pelviza.efx.preferences;

import java.io.File;
import java.io.IOException;
import java.net.URL;

import com.pelviza.xbna.host.Platform;
import org.eclipse.core.runtime.preferences.DefaultScope;
import org.eclipse.equinox.security.storage.ISecurePreferences;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.equinox.security.storage.StorageException;
import org.osgi.service.prefs.Preferences;

/**
 * Class that provides methods to set and retrieve preference values, and to persist preferences to a file.
 */
public class EFXPreferenceStore {
	
	// Constants.
	private static final boolean DEF_BOOLEAN_VALUE = true;
	private static final double DEF_DOUBLE_VALUE = 0D;
	private static final float DEF_FLOAT_VALUE = 0F;
	private static final int DEF_INT_VALUE = 0;
	private static final long DEF_LONG_VALUE = 0;
	private static final String DEF_STRING_VALUE = "";
	
	private static final String SETTINGS_FOLDER = "settings";
	private static final String SETTINGS_FILE = "app.settings";
	
	// Variables.
	private ISecurePreferences persistentPreferences;
	private Preferences defaultPreferences;
	
	
	/**
	 * Class constructor. Instances a new {@code EFXPreferenceStore} object for the given node name.
	 * 
	 * @param nodeName The node name to create the store for.
	 */
	public EFXPreferenceStore(String nodeName) {
		// Defaults live only in the in-memory default scope and are never flushed, so every caller
		// must register them again on each start before reading.
		defaultPreferences = DefaultScope.INSTANCE.getNode(nodeName);
		
		// Create and store the settings file in the installation folder.
		String settingsFilePath = Platform.getInstallLocation().getURL().toString() + File.separator + SETTINGS_FOLDER +
				File.separator + SETTINGS_FILE;
		
		try {
			// The file in the installation folder is opened with no options. Every store created
			// with a different node name shares this file under its own child node.
			persistentPreferences = SecurePreferencesFactory.open(new URL(settingsFilePath), null).node(nodeName);
		} catch (IOException e) {
			// If the install location cannot be used as a secure storage file, fall back to the
			// user's default secure storage. The values saved there are not the ones in the
			// settings file.
			e.printStackTrace();
			// Could not create the preferences in the installation folder, use the default ones.
			persistentPreferences = SecurePreferencesFactory.getDefault().node(nodeName);
		}
	}
	
	/**
	 * Sets the given {@code boolean} value to the preference defined by the given key as the default value.
	 * 
	 * @param key The key of the preference to set the default value.
	 * @param value The new default value to be set.
	 * 
	 * @see #setBoolean(String, boolean)
	 */
	public void setDefault(String key, boolean value) {
		defaultPreferences.putBoolean(key, value);
	}
	
	/**
	 * Sets the given {@code double} value to the preference defined by the given key as the default value.
	 * 
	 * @param key The key of the preference to set the default value.
	 * @param value The new default value to be set.
	 * 
	 * @see #setDouble(String, double)
	 */
	public void setDefault(String key, double value) {
		defaultPreferences.putDouble(key, value);
	}
	
	/**
	 * Sets the given {@code float} value to the preference defined by the given key as the default value.
	 * 
	 * @param key The key of the preference to set the default value.
	 * @param value The new default value to be set.
	 * 
	 * @see #setFloat(String, float)
	 */
	public void setDefault(String key, float value) {
		defaultPreferences.putFloat(key, value);
	}
	
	/**
	 * Sets the given {@code int} value to the preference defined by the given key as the default value.
	 * 
	 * @param key The key of the preference to set the default value.
	 * @param value The new default value to be set.
	 * 
	 * @see #setInt(String, int)
	 */
	public void setDefault(String key, int value) {
		defaultPreferences.putInt(key, value);
	}
	
	/**
	 * Sets the given {@code long} value to the preference defined by the given key as the default value.
	 * 
	 * @param key The key of the preference to set the default value.
	 * @param value The new default value to be set.
	 * 
	 * @see #setLong(String, long)
	 */
	public void setDefault(String key, long value) {
		defaultPreferences.putLong(key, value);
	}
	
	/**
	 * Sets the given {@code String} value to the preference defined by the given key as the default value.
	 * 
	 * @param key The key of the preference to set the default value.
	 * @param value The new default value to be set.
	 * 
	 * @see #setString(String, String)
	 */
	public void setDefault(String key, String value) {
		defaultPreferences.put(key, value);
	}
	
	/**
	 * Returns the default {@code boolean} value for the given preference. If the key does not exists the 
	 * default value is {@code true}.
	 * 
	 * @param key The key of the preference to get the default value for.
	 * 
	 * @return The default {@code boolean} value for the given preference.
	 * 
	 * @see #getBoolean(String)
	 */
	public boolean getDefaultBoolean(String key) {
		// With no registered default, a boolean reads as true, while the numeric types read as
		// zero and strings as "".
		return defaultPreferences.getBoolean(key, DEF_BOOLEAN_VALUE);
	}
	
	/**
	 * Returns the default {@code double} value for the given preference. If the key does not exists the 
	 * default value is {@code 0.0}.
	 * 
	 * @param key The key of the preference to get the default value for.
	 * 
	 * @return The default {@code double} value for the given preference.
	 * 
	 * @see #getDouble(String)
	 */
	public double getDefaultDouble(String key) {
		return defaultPreferences.getDouble(key, DEF_DOUBLE_VALUE);
	}
	
	/**
	 * Returns the default {@code float} value for the given preference. If the key does not exists the 
	 * default value is {@code 0.0f}.
	 * 
	 * @param key The key of the preference to get the default value for.
	 * 
	 * @return The default {@code float} value for the given preference.
	 * 
	 * @see #getFloat(String)
	 */
	public float getDefaultFloat(String key) {
		return defaultPreferences.getFloat(key, DEF_FLOAT_VALUE);
	}
	
	/**
	 * Returns the default {@code int} value for the given preference. If the key does not exists the 
	 * default value is {@code 0}.
	 * 
	 * @param key The key of the preference to get the default value for.
	 * 
	 * @return The default {@code int} value for the given preference.
	 * 
	 * @see #getInt(String)
	 */
	public int getDefaultInt(String key) {
		return defaultPreferences.getInt(key, DEF_INT_VALUE);
	}
	
	/**
	 * Returns the default {@code long} value for the given preference. If the key does not exists the 
	 * default value is {@code 0L}.
	 * 
	 * @param key The key of the preference to get the default value for.
	 * 
	 * @return The default {@code long} value for the given preference.
	 * 
	 * @see #getLong(String)
	 */
	public long getDefaultLong(String key) {
		return defaultPreferences.getLong(key, DEF_LONG_VALUE);
	}
	
	/**
	 * Returns the default {@code String} value for the given preference. If the key does not exists the 
	 * default value is {@code ""}.
	 * 
	 * @param key The key of the preference to get the default value for.
	 * 
	 * @return The default {@code String} value for the given preference.
	 * 
	 * @see #getString(String)
	 */
	public String getDefaultString(String key) {
		return defaultPreferences.get(key, DEF_STRING_VALUE);
	}
	
	/**
	 * Sets the given {@code boolean} value to the requested preference.
	 * 
	 * @param key The key for the preference.
	 * @param value The value to set for the preference.
	 * 
	 * @see #getBoolean(String)
	 */
	public void setBoolean(String key, boolean value) {
		try {
			// The third argument asks secure storage to encrypt the value. If the password
			// provider fails, a StorageException is thrown and the value is not stored.
			persistentPreferences.putBoolean(key, value, true);
			// Flushing after every single put means each setter writes the whole storage file
			// once. Batch updates cost one write per key.
			save(persistentPreferences);
		} catch (StorageException e) {
			// The failure is only printed, so the caller cannot tell that the value was not
			// stored.
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the given {@code double} value to the requested preference.
	 * 
	 * @param key The key for the preference.
	 * @param value The value to set for the preference.
	 * 
	 * @see #getDouble(String)
	 */
	public void setDouble(String key, double value) {
		try {
			persistentPreferences.putDouble(key, value, true);
			save(persistentPreferences);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the given {@code float} value to the requested preference.
	 * 
	 * @param key The key for the preference.
	 * @param value The value to set for the preference.
	 * 
	 * @see #getFloat(String)
	 */
	public void setFloat(String key, float value) {
		try {
			persistentPreferences.putFloat(key, value, true);
			save(persistentPreferences);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the given {@code int} value to the requested preference.
	 * 
	 * @param key The key for the preference.
	 * @param value The value to set for the preference.
	 * 
	 * @see #getInt(String)
	 */
	public void setInt(String key, int value) {
		try {
			persistentPreferences.putInt(key, value, true);
			save(persistentPreferences);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the given {@code long} value to the requested preference.
	 * 
	 * @param key The key for the preference.
	 * @param value The value to set for the preference.
	 * 
	 * @see #getLong(String)
	 */
	public void setLong(String key, long value) {
		try {
			persistentPreferences.putLong(key, value, true);
			save(persistentPreferences);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets the given {@code String} value to the requested preference.
	 * 
	 * @param key The key for the preference.
	 * @param value The value to set for the preference.
	 * 
	 * @see #getString(String)
	 */
	public void setString(String key, String value) {
		try {
			persistentPreferences.put(key, value, true);
			save(persistentPreferences);
		} catch (StorageException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the {@code boolean} value of the requested preference.
	 * <p>
	 * If the key does not exists this method returns the default preference value (see {@linkplain #getDefaultBoolean(String)}).
	 * 
	 * @param key The key of the requested preference.
	 * 
	 * @return The {@code boolean} value of the requested preference.
	 * 
	 * @see #setBoolean(String, boolean)
	 * @see #getDefaultBoolean(String)
	 */
	public boolean getBoolean(String key) {
		// The key is checked first so that a missing persistent value falls through to the
		// registered default rather than the hard-coded constant passed to getBoolean.
		if (preferenceExists(key, persistentPreferences)) {
			try {
				// The fallback here is unreachable in practice because the key exists. A
				// decryption failure goes to the catch instead and then returns the default.
				return persistentPreferences.getBoolean(key, DEF_BOOLEAN_VALUE);
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
		return getDefaultBoolean(key);
	}
	
	/**
	 * Returns the {@code double} value of the requested preference.
	 * <p>
	 * If the key does not exists this method returns the default preference value (see {@linkplain #getDefaultDouble(String)}).
	 * 
	 * @param key The key of the requested preference.
	 * 
	 * @return The {@code double} value of the requested preference.
	 * 
	 * @see #setDouble(String, double)
	 * @see #getDefaultDouble(String)
	 */
	public double getDouble(String key) {
		if (preferenceExists(key, persistentPreferences)) {
			try {
				return persistentPreferences.getDouble(key, DEF_DOUBLE_VALUE);
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
		return getDefaultDouble(key);
	}
	
	/**
	 * Returns the {@code float} value of the requested preference.
	 * <p>
	 * If the key does not exists this method returns the default preference value (see {@linkplain #getDefaultFloat(String)}).
	 * 
	 * @param key The key of the requested preference.
	 * 
	 * @return The {@code float} value of the requested preference.
	 * 
	 * @see #setFloat(String, float)
	 * @see #getDefaultFloat(String)
	 */
	public float getFloat(String key) {
		if (preferenceExists(key, persistentPreferences)) {
			try {
				return persistentPreferences.getFloat(key, DEF_FLOAT_VALUE);
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
		return getDefaultFloat(key);
	}
	
	/**
	 * Returns the {@code int} value of the requested preference.
	 * <p>
	 * If the key does not exists this method returns the default preference value (see {@linkplain #getDefaultInt(String)}).
	 * 
	 * @param key The key of the requested preference.
	 * 
	 * @return The {@code int} value of the requested preference.
	 * 
	 * @see #setInt(String, int)
	 * @see #getDefaultInt(String)
	 */
	public int getInt(String key) {
		if (preferenceExists(key, persistentPreferences)) {
			try {
				return persistentPreferences.getInt(key, DEF_INT_VALUE);
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
		return getDefaultInt(key);
	}
	
	/**
	 * Returns the {@code long} value of the requested preference.
	 * <p>
	 * If the key does not exists this method returns the default preference value (see {@linkplain #getDefaultLong(String)}).
	 * 
	 * @param key The key of the requested preference.
	 * 
	 * @return The {@code long} value of the requested preference.
	 * 
	 * @see #setLong(String, long)
	 * @see #getDefaultLong(String)
	 */
	public long getLong(String key) {
		if (preferenceExists(key, persistentPreferences)) {
			try {
				return persistentPreferences.getLong(key, DEF_LONG_VALUE);
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
		return getDefaultLong(key);
	}
	
	/**
	 * Returns the {@code String} value of the requested preference.
	 * <p>
	 * If the key does not exists this method returns the default preference value (see {@linkplain #getDefaultString(String)}).
	 * 
	 * @param key The key of the requested preference.
	 * 
	 * @return The {@code String} value of the requested preference.
	 * 
	 * @see #setString(String, String)
	 * @see #getDefaultString(String)
	 */
	public String getString(String key) {
		if (preferenceExists(key, persistentPreferences)) {
			try {
				// A value stored as null in secure storage returns null here, not the default.
				return persistentPreferences.get(key, DEF_STRING_VALUE);
			} catch (StorageException e) {
				e.printStackTrace();
			}
		}
		return getDefaultString(key);
	}
	
	/**
	 * Checks if the preference with the given key exists in the given secure preferences repository.
	 * 
	 * @param key The key with the preference to check its existence.
	 * @param preferences The secure preferences repository with the preference to check its existence.
	 *  
	 * @return {@code true} if the preference exists in the given secure preferences repository, {@code false} otherwise.
	 * 
	 * @see ISecurePreferences
	 */
	private boolean preferenceExists(String key, ISecurePreferences preferences) {
		// This does a linear scan over all keys of the node on every read. The cost grows with the
		// number of stored preferences.
		for (String preferenceKey : preferences.keys())
			if (preferenceKey.equals(key))
				return true;
		return false;
	}
	
	/**
	 * Saves the given secure preferences repository.
	 * 
	 * @param preferences The secure preferences repository to save.
	 */
	private void save(ISecurePreferences preferences) {
		try {
			// Flush errors are swallowed, so a setter returns normally even when the value never
			// reached the file.
			preferences.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
