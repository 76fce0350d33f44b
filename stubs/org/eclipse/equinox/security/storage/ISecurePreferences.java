/* Stand-in for Equinox secure storage (org.eclipse.equinox.security.storage, which fails outside OSGi):
 * a node of the storage, with the members the program calls. Values are kept unencrypted. */
package org.eclipse.equinox.security.storage;

import java.io.IOException;

/**
 * A node of a secure preferences storage. Values set here are kept in memory until {@link #flush()}
 * writes the whole storage to its file.
 */
public interface ISecurePreferences {

	/**
	 * Returns the node with the given path, creating it if needed.
	 *
	 * @param pathName The path, relative to this node or absolute when it starts with {@code /}.
	 *
	 * @return The node.
	 */
	ISecurePreferences node(String pathName);

	/**
	 * Returns the keys of the values stored in this node.
	 *
	 * @return The keys.
	 */
	String[] keys();

	/**
	 * Writes the storage this node belongs to into its file.
	 *
	 * @throws IOException If the file cannot be written.
	 */
	void flush() throws IOException;

	/**
	 * Stores a text value under the given key. The stand-in keeps it as plain text, whatever {@code encrypt} says.
	 */
	void put(String key, String value, boolean encrypt) throws StorageException;

	/**
	 * Returns the text value of the given key, or {@code def} when the key has no value.
	 */
	String get(String key, String def) throws StorageException;

	/**
	 * Stores a boolean value under the given key. The stand-in keeps it as plain text, whatever {@code encrypt} says.
	 */
	void putBoolean(String key, boolean value, boolean encrypt) throws StorageException;

	/**
	 * Returns the boolean value of the given key ({@code true} only for the text "true"), or {@code def} when the key has no value.
	 */
	boolean getBoolean(String key, boolean def) throws StorageException;

	/**
	 * Stores an int value under the given key. The stand-in keeps it as plain text, whatever {@code encrypt} says.
	 */
	void putInt(String key, int value, boolean encrypt) throws StorageException;

	/**
	 * Returns the int value of the given key, or {@code def} when the key has no value or the stored text is not one.
	 */
	int getInt(String key, int def) throws StorageException;

	/**
	 * Stores a long value under the given key. The stand-in keeps it as plain text, whatever {@code encrypt} says.
	 */
	void putLong(String key, long value, boolean encrypt) throws StorageException;

	/**
	 * Returns the long value of the given key, or {@code def} when the key has no value or the stored text is not one.
	 */
	long getLong(String key, long def) throws StorageException;

	/**
	 * Stores a float value under the given key. The stand-in keeps it as plain text, whatever {@code encrypt} says.
	 */
	void putFloat(String key, float value, boolean encrypt) throws StorageException;

	/**
	 * Returns the float value of the given key, or {@code def} when the key has no value or the stored text is not one.
	 */
	float getFloat(String key, float def) throws StorageException;

	/**
	 * Stores a double value under the given key. The stand-in keeps it as plain text, whatever {@code encrypt} says.
	 */
	void putDouble(String key, double value, boolean encrypt) throws StorageException;

	/**
	 * Returns the double value of the given key, or {@code def} when the key has no value or the stored text is not one.
	 */
	double getDouble(String key, double def) throws StorageException;
}
