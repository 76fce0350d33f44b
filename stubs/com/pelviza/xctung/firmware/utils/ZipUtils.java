/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): zip archive helpers (.xpro profiles, .xnet networks). */
package com.pelviza.xctung.firmware.utils;

import com.pelviza.logger.AppLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive helpers. Entry names use {@code /} as separator.
 */
public class ZipUtils {

	private ZipUtils() {
	}

	/**
	 * Lists the entries of a zip archive.
	 * 
	 * @param zip The archive.
	 * @return The entry names, folders ending in {@code /}.
	 * @throws IOException if the file cannot be read or is not a zip archive.
	 */
	public static ArrayList<String> listZipFiles(File zip) throws IOException {
		ArrayList<String> names = new ArrayList<>();
		try (ZipFile zipFile = new ZipFile(zip)) {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements())
				names.add(entries.nextElement().getName());
		}
		return names;
	}

	/**
	 * Extracts a zip archive into a folder, keeping its folders. The folder is
	 * created when needed. Problems are logged; the caller checks the files it
	 * needs afterwards.
	 * 
	 * @param zip The archive.
	 * @param destDir The folder to extract into.
	 */
	public static void unZip(File zip, File destDir) {
		Path dest = destDir.toPath().toAbsolutePath().normalize();
		try (ZipFile zipFile = new ZipFile(zip)) {
			Files.createDirectories(dest);
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				Path target = dest.resolve(entry.getName()).normalize();
				// Entries such as "../x" would be written outside the folder.
				if (!target.startsWith(dest))
					throw new IOException(String.format("The entry '%s' points outside the archive folder.", entry.getName()));
				if (entry.isDirectory()) {
					Files.createDirectories(target);
				} else {
					Files.createDirectories(target.getParent());
					try (InputStream in = zipFile.getInputStream(entry)) {
						Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
					}
				}
			}
		} catch (IOException e) {
			AppLogger.logError(String.format("Error extracting '%s': %s", zip, e.getMessage()), e, ZipUtils.class);
		}
	}

	/**
	 * Zips the contents of a folder, recursively, so that they sit at the root
	 * of the archive. An existing archive is replaced.
	 * 
	 * @param srcDirPath The folder whose contents are zipped.
	 * @param destZipPath The archive to write.
	 * @throws IOException if a file cannot be read or the archive written.
	 */
	public static void zipFolderContents(String srcDirPath, String destZipPath) throws IOException {
		Path root = new File(srcDirPath).toPath();
		if (!Files.isDirectory(root))
			throw new IOException(String.format("'%s' is not a folder.", srcDirPath));
		List<Path> paths;
		try (Stream<Path> walk = Files.walk(root)) {
			paths = walk.filter(p -> !p.equals(root)).sorted().collect(Collectors.toList());
		}
		try (OutputStream out = Files.newOutputStream(new File(destZipPath).toPath());
				ZipOutputStream zipOut = new ZipOutputStream(out)) {
			for (Path path : paths) {
				String name = root.relativize(path).toString().replace(File.separatorChar, '/');
				if (Files.isDirectory(path)) {
					zipOut.putNextEntry(new ZipEntry(name + "/"));
				} else {
					zipOut.putNextEntry(new ZipEntry(name));
					Files.copy(path, zipOut);
				}
				zipOut.closeEntry();
			}
		}
	}
}
