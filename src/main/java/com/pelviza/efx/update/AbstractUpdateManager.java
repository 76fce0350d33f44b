package com.pelviza.efx.update;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.stage.Stage;

import org.eclipse.e4.ui.workbench.IWorkbench;

/**
 * Base class of the application update managers. It checks the update site for a newer version of the
 * application and, if the user agrees, downloads the update archive into the installation folder.
 * 
 * <p>The update site is a JSON descriptor naming the newest version and its archive:
 * {@code {"version": "1.2.0", "archive": "app-1.2.0.zip"}}. The archive may be given relative to the
 * descriptor. The version is compared with the version of the application.</p>
 * 
 * <p>The process runs in the manager's {@link Service}, off the JavaFX thread, and reports to the
 * subclass through its hooks, in this order: {@link #checkUpdatesStarted()},
 * {@link #updatesAvailable(boolean, String)}, {@link #shouldUpdate(String, String)},
 * {@link #updateStarted()}, {@link #updateProgress(int)}, {@link #updateFinished()} and
 * {@link #shouldRestart(String, String)}. A run ends with {@code updateFinished} when there is no
 * update or the user does not want it, and when the site or the archive cannot be read, right after
 * {@link #updateError(String, String)}.</p>
 */
public abstract class AbstractUpdateManager {

	// Constants.
	private static final String DESCRIPTOR_VERSION = "version";
	private static final String DESCRIPTOR_ARCHIVE = "archive";
	
	private static final int BUFFER_SIZE = 8192;
	
	// Variables.
	/**
	 * The service of the manager created last; there is one update process in the application.
	 */
	private static Service<Void> service;
	
	private String updateSite;
	
	/**
	 * Class constructor. Instances a new {@code AbstractUpdateManager} with its update service.
	 */
	public AbstractUpdateManager() {
		// Each new manager replaces the shared service. getService then returns only the latest
		// one, and a previous service is not stopped here.
		service = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new UpdateTask();
			}
		};
		// Exceptions that escape the process, including those thrown by the subclass hooks, end up
		// here.
		service.setOnFailed(event -> AppLogger.logError("The update process failed.", service.getException(), getClass()));
	}
	
	/**
	 * Returns the service that runs the update process.
	 * 
	 * @return The update service, {@code null} if no update manager was created.
	 */
	public static Worker<Void> getService() {
		return service;
	}
	
	/**
	 * Returns the stage the update dialogs belong to.
	 * 
	 * @return The main stage of the application.
	 */
	public static Stage getStage() {
		return XBNAAddon.getMainStage();
	}
	
	/**
	 * Sets the address of the update descriptor: a URL, or the path of a local file.
	 * 
	 * @param updateSite The address of the update descriptor.
	 */
	public void setUpdateSite(String updateSite) {
		this.updateSite = updateSite;
	}
	
	/**
	 * Starts the update process, unless it is already running. It may be called from any thread.
	 * 
	 * @param silent {@code true} if the check was not asked for by the user. The process is the same;
	 *               subclasses decide what to show.
	 */
	public void start(boolean silent) {
		// Services may only be started on the JavaFX thread. The silent flag is not used by this
		// class.
		if (Platform.isFxApplicationThread())
			startService();
		else
			Platform.runLater(this::startService);
	}
	
	/**
	 * Starts the update service in the JavaFX thread, unless it is already running.
	 */
	private void startService() {
		// restart() also resets a service that has already succeeded or failed. A running check is
		// left alone rather than restarted.
		if (!service.isRunning())
			service.restart();
	}
	
	/**
	 * Compares two versions made of numbers separated by dots or dashes, part by part. A missing part
	 * counts as 0; parts that are not numbers are compared as text.
	 * 
	 * @param version1 The first version.
	 * @param version2 The second version.
	 * 
	 * @return A negative number, zero or a positive number as the first version is older than, equal
	 *         to or newer than the second one.
	 */
	public static int compareVersions(String version1, String version2) {
		// "1.10.0" vs "1.9" compares 10 with 9 and is positive, and "1.2" equals "1.2.0". For
		// "1.2-beta" vs "1.2", "beta" is compared as text with "0" and counts as newer.
		String[] parts1 = version1.trim().split("[.\\-]");
		String[] parts2 = version2.trim().split("[.\\-]");
		for (int i = 0; i < Math.max(parts1.length, parts2.length); i++) {
			String part1 = i < parts1.length ? parts1[i] : "0";
			String part2 = i < parts2.length ? parts2[i] : "0";
			int result;
			if (part1.matches("\\d+") && part2.matches("\\d+"))
				result = Long.compare(Long.parseLong(part1), Long.parseLong(part2));
			else
				result = part1.compareTo(part2);
			if (result != 0)
				return result;
		}
		return 0;
	}
	
	/**
	 * Runs the update process in the update service thread.
	 * 
	 * @param task The running task, to report its message and progress.
	 */
	private void runUpdate(UpdateTask task) {
		checkUpdatesStarted();
		// A done value of -1 shows indeterminate progress while the site is read.
		task.setStatus(XBNAAddon.getBundle().getString("update.checking_updates"), -1, 1);
		
		// Read the update descriptor.
		URL descriptorURL;
		String descriptor;
		String newVersion;
		URL archiveURL;
		try {
			// An address that does not parse as a URL is read as a file path; a relative path is
			// resolved against the working directory.
			descriptorURL = toURL(updateSite);
			try (InputStream in = descriptorURL.openStream()) {
				// The whole descriptor is read into memory and decoded as UTF-8.
				descriptor = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			JsonElement json = JsonParser.parseString(descriptor);
			// A descriptor that is an array or a plain value is rejected like one missing a key.
			JsonObject object = json.isJsonObject() ? json.getAsJsonObject() : null;
			if (object == null || !object.has(DESCRIPTOR_VERSION) || !object.has(DESCRIPTOR_ARCHIVE))
				throw new IOException(XBNAAddon.getBundle().getString("update.error.invalid_descriptor"));
			// getAsString throws IllegalStateException or UnsupportedOperationException on an
			// object, array or null value, and the catch below treats these as an unreadable site.
			newVersion = object.get(DESCRIPTOR_VERSION).getAsString();
			// The archive resolves against the descriptor's location: ".../updates/site.json" with
			// "app-1.2.0.zip" gives ".../updates/app-1.2.0.zip". An absolute URL is used as given.
			archiveURL = new URL(descriptorURL, object.get(DESCRIPTOR_ARCHIVE).getAsString());
		} catch (IOException | JsonParseException | IllegalStateException | UnsupportedOperationException e) {
			AppLogger.logError("Could not read the update site " + updateSite, e, getClass());
			updateError(XBNAAddon.getBundle().getString("update.error_title"),
					MessageFormat.format(XBNAAddon.getBundle().getString("update.error.check_message"), updateSite, e.getMessage()));
			updateFinished();
			return;
		}
		
		String currentVersion = XBNAAddon.getVersion();
		// Only a strictly newer version counts; an equal or older one does not.
		boolean available = compareVersions(newVersion, currentVersion) > 0;
		AppLogger.logInfo("Update site version " + newVersion + ", installed version " + currentVersion, getClass());
		// Called whether or not an update is offered.
		updatesAvailable(available, descriptor);
		if (!available || !shouldUpdate(XBNAAddon.getBundle().getString("update.available_title"),
				MessageFormat.format(XBNAAddon.getBundle().getString("update.available_message"), newVersion, currentVersion))) {
			updateFinished();
			return;
		}
		
		// Download the update archive into the installation folder.
		updateStarted();
		File archive;
		try {
			archive = download(task, archiveURL);
		} catch (IOException e) {
			AppLogger.logError("Could not download the update archive " + archiveURL, e, getClass());
			updateError(XBNAAddon.getBundle().getString("update.error_title"),
					MessageFormat.format(XBNAAddon.getBundle().getString("update.error.download_message"), archiveURL, e.getMessage()));
			updateFinished();
			return;
		}
		AppLogger.logInfo("Update archive downloaded to " + archive, getClass());
		// updateFinished comes before the restart question, as the hook order requires.
		updateFinished();
		
		if (shouldRestart(XBNAAddon.getBundle().getString("update.restart_title"),
				MessageFormat.format(XBNAAddon.getBundle().getString("update.restart_message"), newVersion, archive.getName()))) {
			IWorkbench workbench = XBNAAddon.getEclipseContext().get(IWorkbench.class);
			// The restart is handed to the JavaFX thread, while this method runs in the service
			// thread.
			Platform.runLater(() -> workbench.restart());
		}
	}
	
	/**
	 * Downloads the given archive into the installation folder, reporting the progress.
	 * 
	 * @param task The running task, to report its progress.
	 * @param archiveURL The location of the archive.
	 * 
	 * @return The downloaded file.
	 * 
	 * @throws IOException If the archive cannot be read or written.
	 */
	private File download(UpdateTask task, URL archiveURL) throws IOException {
		String message = XBNAAddon.getBundle().getString("update.downloading_installing");
		File installFolder = XBNAAddon.getInstallationDirectory();
		// The local name is the last segment of the URL path; getPath leaves out any query.
		String fileName = new File(archiveURL.getPath()).getName();
		File archive = new File(installFolder, fileName);
		// The archive is written under a temporary name, so a failed download leaves no partial file.
		File partial = new File(installFolder, fileName + ".part");
		
		URLConnection connection = archiveURL.openConnection();
		// This is -1 when the server gives no length. Progress then stays indeterminate, and only
		// the final 100 is reported.
		long total = connection.getContentLengthLong();
		long done = 0;
		int lastPercent = -1;
		// Math.max keeps the total at 1 or more, so an unknown or zero length never becomes a
		// total of 0 or -1.
		task.setStatus(message, total > 0 ? 0 : -1, Math.max(total, 1));
		try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(partial.toPath())) {
			byte[] buffer = new byte[BUFFER_SIZE];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				// done * 100 is computed as a long, so large archives do not overflow. Progress is
				// reported only when the whole percent changes: for 2,000,000 bytes, the first
				// 8192 bytes still give 0.
				if (total > 0 && (int) (done * 100 / total) != lastPercent) {
					lastPercent = (int) (done * 100 / total);
					task.setStatus(message, done, total);
					updateProgress(lastPercent);
				}
			}
		} catch (IOException e) {
			// The partial file is removed before the error goes back to runUpdate.
			Files.deleteIfExists(partial.toPath());
			throw e;
		}
		// 100 is always reported at the end, even when the length was unknown or fewer bytes
		// arrived than announced.
		if (lastPercent != 100)
			updateProgress(100);
		// An existing archive of the same name is replaced only after the download has completed.
		Files.move(partial.toPath(), archive.toPath(), StandardCopyOption.REPLACE_EXISTING);
		return archive;
	}
	
	/**
	 * Returns the URL of the given address: the address itself if it is a URL, otherwise the
	 * file it names.
	 * 
	 * @param address The address.
	 * 
	 * @return The URL of the address.
	 * 
	 * @throws MalformedURLException If the address is a file path that cannot be turned into a URL.
	 */
	private static URL toURL(String address) throws MalformedURLException {
		try {
			return new URL(address);
		} catch (MalformedURLException e) {
			// A string such as "updates/site.json" has no protocol, so it ends up here.
			return new File(address).toURI().toURL();
		}
	}
	
	/**
	 * Called when the check of the update site starts.
	 */
	public abstract void checkUpdatesStarted();
	
	/**
	 * Called when the update descriptor has been read.
	 * 
	 * @param available {@code true} if the site offers a newer version, {@code false} otherwise.
	 * @param jsonResponse The update descriptor read from the site.
	 */
	public abstract void updatesAvailable(boolean available, String jsonResponse);
	
	/**
	 * Asks whether the newer version must be downloaded. Called from the update service thread, which
	 * waits for the answer.
	 * 
	 * @param title The title of the question.
	 * @param message The question.
	 * 
	 * @return {@code true} to download the update, {@code false} otherwise.
	 */
	public abstract boolean shouldUpdate(String title, String message);
	
	/**
	 * Called when the download of the update archive starts.
	 */
	public abstract void updateStarted();
	
	/**
	 * Called while the update archive is downloaded.
	 * 
	 * @param progress The downloaded part of the archive, in percent.
	 */
	public abstract void updateProgress(int progress);
	
	/**
	 * Called when the work of the process ends: after the update archive has been downloaded (the restart
	 * question follows), when there is no update or the user does not want it, and after
	 * {@link #updateError(String, String)}.
	 */
	public abstract void updateFinished();
	
	/**
	 * Asks whether the application must be restarted after the update. Called from the update service
	 * thread, which waits for the answer.
	 * 
	 * @param title The title of the question.
	 * @param message The question.
	 * 
	 * @return {@code true} to restart the application, {@code false} otherwise.
	 */
	public abstract boolean shouldRestart(String title, String message);
	
	/**
	 * Called when the update site or the update archive cannot be read; {@link #updateFinished()} follows.
	 * 
	 * @param title The title of the error.
	 * @param message The error message.
	 */
	public abstract void updateError(String title, String message);
	
	/**
	 * The task of the update service: runs the update process and publishes its status to the
	 * observers of the service (the progress dialog).
	 */
	private class UpdateTask extends Task<Void> {
		
		@Override
		protected Void call() throws Exception {
			// An exception that escapes runUpdate fails the task, and the service's onFailed
			// handler logs it.
			runUpdate(this);
			return null;
		}
		
		/**
		 * Sets the message and the progress of the task.
		 * 
		 * @param message The message.
		 * @param done The work done, -1 if it is unknown.
		 * @param total The total work.
		 */
		private void setStatus(String message, long done, long total) {
			updateMessage(message);
			// A negative done value makes the task's progress indeterminate.
			updateProgress(done, total);
		}
	}
}
