/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): file helpers. */
package com.pelviza.xctung.firmware.utils;

import java.io.File;

/**
 * File helpers.
 */
public class FileUtils {

	private FileUtils() {
	}

	/**
	 * Deletes a file, or a folder with everything in it. A path that does not
	 * exist is ignored.
	 * 
	 * @param file The file or folder to delete.
	 */
	public static void delete(File file) {
		if (file == null || !file.exists())
			return;
		// Links are removed themselves; what they point to is kept.
		if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
			File[] children = file.listFiles();
			if (children != null)
				for (File child : children)
					delete(child);
		}
		file.delete();
	}
}
