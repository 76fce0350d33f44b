/* Stand-in for Equinox secure storage (org.eclipse.equinox.security.storage, which fails outside OSGi):
 * opens a storage kept, unencrypted, in the properties file its URL names, so settings survive a restart. */
package org.eclipse.equinox.security.storage;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Opens secure preferences storages. Each storage is one {@link Properties} file; a value of node
 * {@code a/b} under key {@code k} is the property {@code a/b/k}. The same file always gives the same
 * storage object.
 */
public final class SecurePreferencesFactory {

	/** Storages opened so far, by file. */
	private static final Map<File, Storage> STORAGES = new HashMap<>();

	private SecurePreferencesFactory() {
	}

	/**
	 * Returns the root node of the user's default storage, the file
	 * {@code <user home>/.eclipse/org.eclipse.equinox.security/secure_storage}.
	 *
	 * @return The root node, or {@code null} if the default storage cannot be used.
	 */
	public static ISecurePreferences getDefault() {
		File file = new File(System.getProperty("user.home"), ".eclipse/org.eclipse.equinox.security/secure_storage");
		try {
			return open(file.toURI().toURL(), null);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Returns the root node of the storage kept in the file the given URL names. The file is read
	 * if it exists; it is written by {@link ISecurePreferences#flush()}.
	 *
	 * @param location A {@code file:} URL of the storage file.
	 * @param options Options of the storage; the stand-in has none and ignores them.
	 *
	 * @return The root node of the storage.
	 *
	 * @throws IOException If the URL does not name a file that can be read and written.
	 */
	public static synchronized ISecurePreferences open(URL location, Map<Object, Object> options) throws IOException {
		File file;
		try {
			file = new File(location.toURI()).getCanonicalFile();
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw new IOException("Not a file location: " + location, e);
		}
		Storage storage = STORAGES.get(file);
		if (storage == null) {
			storage = new Storage(file);
			STORAGES.put(file, storage);
		}
		return new Node(storage, "");
	}

	/**
	 * The values of one storage file.
	 */
	private static final class Storage {

		private final File file;
		private final Properties values = new Properties();

		private Storage(File file) throws IOException {
			this.file = file;
			// The nearest existing folder must let the file be created later.
			File existing = file;
			while (!existing.exists())
				existing = existing.getParentFile();
			if (!Files.isWritable(existing.toPath()))
				throw new IOException("The storage file cannot be written: " + file);
			if (file.isFile()) {
				try (InputStream in = Files.newInputStream(file.toPath())) {
					values.load(in);
				}
			}
		}

		private synchronized void flush() throws IOException {
			Files.createDirectories(file.getParentFile().toPath());
			try (OutputStream out = Files.newOutputStream(file.toPath())) {
				values.store(out, "Settings of the application");
			}
		}
	}

	/**
	 * A node of a storage.
	 */
	private static final class Node implements ISecurePreferences {

		private final Storage storage;
		/** Path of the node from the root, without leading or trailing {@code /}. */
		private final String path;

		private Node(Storage storage, String path) {
			this.storage = storage;
			this.path = path;
		}

		@Override
		public ISecurePreferences node(String pathName) {
			String full = pathName.startsWith("/") ? pathName : path + "/" + pathName;
			// Empty segments are dropped, so a path such as "a//b" or "a/" is accepted here;
			// Equinox throws IllegalArgumentException for a path that contains "//" or ends with
			// "/".
			List<String> parts = new ArrayList<>();
			for (String part : full.split("/"))
				if (!part.isEmpty())
					parts.add(part);
			return new Node(storage, String.join("/", parts));
		}

		@Override
		public String[] keys() {
			String prefix = path.isEmpty() ? "" : path + "/";
			List<String> keys = new ArrayList<>();
			synchronized (storage) {
				for (String name : storage.values.stringPropertyNames())
					if (name.startsWith(prefix) && name.indexOf('/', prefix.length()) < 0)
						keys.add(name.substring(prefix.length()));
			}
			return keys.toArray(new String[0]);
		}

		@Override
		public void flush() throws IOException {
			storage.flush();
		}

		@Override
		public void put(String key, String value, boolean encrypt) {
			if (key.indexOf('/') >= 0)
				throw new IllegalArgumentException("A key cannot contain '/': " + key);
			synchronized (storage) {
				if (value == null)
					storage.values.remove(propertyName(key));
				else
					storage.values.setProperty(propertyName(key), value);
			}
		}

		@Override
		public String get(String key, String def) {
			synchronized (storage) {
				return storage.values.getProperty(propertyName(key), def);
			}
		}

		@Override
		public void putBoolean(String key, boolean value, boolean encrypt) {
			put(key, String.valueOf(value), encrypt);
		}

		@Override
		public boolean getBoolean(String key, boolean def) {
			String value = get(key, null);
			return value == null ? def : Boolean.parseBoolean(value);
		}

		@Override
		public void putInt(String key, int value, boolean encrypt) {
			put(key, String.valueOf(value), encrypt);
		}

		@Override
		public int getInt(String key, int def) {
			try {
				return Integer.parseInt(get(key, String.valueOf(def)));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		@Override
		public void putLong(String key, long value, boolean encrypt) {
			put(key, String.valueOf(value), encrypt);
		}

		@Override
		public long getLong(String key, long def) {
			try {
				return Long.parseLong(get(key, String.valueOf(def)));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		@Override
		public void putFloat(String key, float value, boolean encrypt) {
			put(key, String.valueOf(value), encrypt);
		}

		@Override
		public float getFloat(String key, float def) {
			try {
				return Float.parseFloat(get(key, String.valueOf(def)));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		@Override
		public void putDouble(String key, double value, boolean encrypt) {
			put(key, String.valueOf(value), encrypt);
		}

		@Override
		public double getDouble(String key, double def) {
			try {
				return Double.parseDouble(get(key, String.valueOf(def)));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		/**
		 * Returns the property name of a key of this node.
		 */
		private String propertyName(String key) {
			return path.isEmpty() ? key : path + "/" + key;
		}
	}
}
