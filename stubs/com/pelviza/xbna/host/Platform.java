/* Stand-in for org.eclipse.core.runtime.Platform (its real class needs a started Eclipse platform): only the
 * installation location, taken from the system property xbna.install.dir, else the working folder. It lives in
 * the host's package because the signed Eclipse jars seal org.eclipse.core.runtime: the JVM refuses an unsigned
 * class in a package whose other classes are signed. */
package com.pelviza.xbna.host;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.osgi.service.datalocation.Location;

/**
 * Access to the platform's locations.
 */
public final class Platform {

	/** System property naming the installation folder. */
	public static final String INSTALL_DIR_PROPERTY = "xbna.install.dir";

	private Platform() {
	}

	/**
	 * Returns the location where the application is installed: the folder named by the system
	 * property {@value #INSTALL_DIR_PROPERTY}, or the working folder when it is not set. The
	 * location's URL is a {@code file:} URL without a trailing separator.
	 *
	 * @return The installation location.
	 */
	public static Location getInstallLocation() {
		String dir = System.getProperty(INSTALL_DIR_PROPERTY);
		File folder = new File(dir == null || dir.isEmpty() ? System.getProperty("user.dir") : dir).getAbsoluteFile();
		return new InstallLocation(folder);
	}

	/**
	 * The installation location: a fixed folder that is already set and cannot be changed or
	 * locked.
	 */
	private static final class InstallLocation implements Location {

		private final File folder;

		private InstallLocation(File folder) {
			this.folder = folder;
		}

		@Override
		public URL getURL() {
			String url = folder.toURI().toString();
			// Callers append their own separator to the location's text.
			if (url.endsWith("/"))
				url = url.substring(0, url.length() - 1);
			try {
				return new URL(url);
			} catch (MalformedURLException e) {
				throw new IllegalStateException(e);
			}
		}

		@Override
		public boolean isSet() {
			return true;
		}

		@Override
		public boolean isReadOnly() {
			return !Files.isWritable(folder.toPath());
		}

		@Override
		public boolean allowsDefault() {
			return false;
		}

		@Override
		public URL getDefault() {
			return null;
		}

		@Override
		public Location getParentLocation() {
			return null;
		}

		@Override
		public URL getDataArea(String path) throws IOException {
			return new File(folder, path).toURI().toURL();
		}

		@Override
		public boolean setURL(URL value, boolean lock) {
			throw new IllegalStateException("The installation location is already set.");
		}

		@Override
		public boolean set(URL value, boolean lock) {
			throw new IllegalStateException("The installation location is already set.");
		}

		@Override
		public boolean set(URL value, boolean lock, String lockFilePath) {
			throw new IllegalStateException("The installation location is already set.");
		}

		@Override
		public boolean lock() throws IOException {
			throw new IOException("The installation location cannot be locked.");
		}

		@Override
		public void release() {
			throw new UnsupportedOperationException("The installation location cannot be locked.");
		}

		@Override
		public boolean isLocked() {
			return false;
		}

		@Override
		public Location createLocation(Location parent, URL defaultValue, boolean readonly) {
			// Eclipse's own Location returns a new child location here; this stub throws instead.
			throw new UnsupportedOperationException("The stand-in platform has no other locations.");
		}
	}
}
