/*
 * Tests the update check through the program's start check and through a recording
 * AbstractUpdateManager subclass run against descriptors in a temp site folder. The setup writes a
 * random archive and a descriptor naming version 99.0.0, points the update site property at it,
 * and starts the program, so the start check finds a newer version. The hand-run tests compare the
 * recorded hook names with the order each case should give.
 */
package com.pelviza.xbna.app;

import static com.pelviza.xbna.app.ProgramTestSupport.find;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.efx.update.AbstractUpdateManager;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.host.HostWorkbench;

import java.nio.file.Files;
import java.nio.file.Path;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javafx.concurrent.Worker;
import javafx.event.ActionEvent;

import org.controlsfx.control.NotificationPane;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The update check: the version comparison, the order of the manager's hooks, and the check the program starts
 * with the update site setting.
 */
class UpdateManagerTest {

	private static HostWorkbench workbench;
	private static Path site;
	private static Path installDir;
	private static byte[] archive;

	@BeforeAll
	static void startProgramWithANewerVersionOnTheSite() throws Exception {
		site = Files.createTempDirectory("xbna-site");
		// 40000 bytes from a generator seeded with 1, so the archive is the same on every run.
		archive = new byte[40000];
		new Random(1).nextBytes(archive);
		Files.write(site.resolve("app-99.zip"), archive);
		Files.writeString(site.resolve("newer.json"), "{\"version\": \"99.0.0\", \"archive\": \"app-99.zip\"}");
		// Set before the start, so the check the program runs at start reads this descriptor.
		System.setProperty("xbna.update.site", site.resolve("newer.json").toString());
		workbench = ProgramTestSupport.start();
		// start() put a new temp folder into this property; the start check's download is looked
		// for there.
		installDir = Path.of(System.getProperty("xbna.install.dir"));
	}

	@Test
	void theStartCheckAsksThenDownloadsIntoTheInstallationFolderThenAsksToRestart() throws Exception {
		NotificationPane notification = onFx(() -> find(workbench.getMainStage().getScene().getRoot(), NotificationPane.class));
		// The expected text is built from the same bundle key, with the site's version first and
		// the running version second.
		String question = MessageFormat.format(XBNAAddon.getBundle().getString("update.available_message"), "99.0.0", XBNAAddon.getVersion());
		waitUntil("the update question", 20000, () -> notification.isShowing() && question.equals(notification.getText()));
		answer(notification, "Yes");

		String restart = MessageFormat.format(XBNAAddon.getBundle().getString("update.restart_message"), "99.0.0", "app-99.zip");
		waitUntil("the restart question", 20000, () -> notification.isShowing() && restart.equals(notification.getText()));
		assertArrayEquals(archive, Files.readAllBytes(installDir.resolve("app-99.zip")));
		// No declines the restart, after which the notification hides and the #updateBox node is
		// no longer visible.
		answer(notification, "No");
		waitUntil("the notification hides", 20000, () -> !notification.isShowing());
		assertFalse(onFx(() -> workbench.getMainStage().getScene().lookup("#updateBox").isVisible()));
	}

	@Test
	void versionsCompareNumberByNumber() {
		// Numbers compare as numbers, not text: 10 against 9 makes 1.10.0 the newer, and 1.0
		// against 1.0.0 gives 0.
		assertTrue(AbstractUpdateManager.compareVersions("1.10.0", "1.9.0") > 0);
		assertTrue(AbstractUpdateManager.compareVersions("1.0.0", "1.0.1") < 0);
		assertEquals(0, AbstractUpdateManager.compareVersions("1.0", "1.0.0"));
	}

	@Test
	void aNewerVersionRunsTheWholeUpdateInOrder() throws Exception {
		RecordingManager manager = run("newer.json");
		assertEquals(List.of("checkUpdatesStarted", "updatesAvailable true", "shouldUpdate", "updateStarted",
				"updateProgress", "updateFinished", "shouldRestart"), manager.hooks);
		// The last progress report is 100, and there must be more than one, so progress was also
		// reported during the download.
		assertEquals(100, manager.progress.get(manager.progress.size() - 1));
		assertTrue(manager.progress.size() > 1, "progress while downloading: " + manager.progress);
	}

	@Test
	void theSameVersionEndsAfterTheCheck() throws Exception {
		// A descriptor with the running version: the check reports no update and ends, and the
		// hook gets the descriptor's text unchanged.
		Files.writeString(site.resolve("same.json"), "{\"version\": \"" + XBNAAddon.getVersion() + "\", \"archive\": \"app-99.zip\"}");
		RecordingManager manager = run("same.json");
		assertEquals(List.of("checkUpdatesStarted", "updatesAvailable false", "updateFinished"), manager.hooks);
		assertEquals(Files.readString(site.resolve("same.json")), manager.jsonResponse);
	}

	@Test
	void anUnreachableSiteEndsWithTheErrorThenFinishes() throws Exception {
		// missing.json is never written, so reading the descriptor fails before any version is
		// known.
		assertEquals(List.of("checkUpdatesStarted", "updateError", "updateFinished"), run("missing.json").hooks);
	}

	@Test
	void aMissingArchiveEndsWithTheErrorAndLeavesNoFile() throws Exception {
		Files.writeString(site.resolve("lost.json"), "{\"version\": \"99.0.0\", \"archive\": \"lost.zip\"}");
		assertEquals(List.of("checkUpdatesStarted", "updatesAvailable true", "shouldUpdate", "updateStarted", "updateError",
				"updateFinished"), run("lost.json").hooks);
		// Neither the archive nor a .part file of it may be left in the install folder after the
		// failed download.
		assertFalse(Files.exists(installDir.resolve("lost.zip")) || Files.exists(installDir.resolve("lost.zip.part")));
	}

	/** Runs a check of the given descriptor in the site folder with a recording manager and waits for its end. */
	private static RecordingManager run(String descriptor) throws Exception {
		RecordingManager manager = new RecordingManager();
		manager.setUpdateSite(site.resolve(descriptor).toString());
		manager.start(true);
		// The service is a static one of AbstractUpdateManager, so its state shows when this
		// manager's check has ended.
		waitUntil("the end of the check", 20000, () -> AbstractUpdateManager.getService().getState() == Worker.State.SUCCEEDED);
		return manager;
	}

	private static void answer(NotificationPane notification, String text) throws Exception {
		// Handles the action with the given text on the JavaFX thread; if no action has that text,
		// nothing happens.
		onFx(() -> notification.getActions().stream().filter(action -> text.equals(action.getText())).findFirst()
				.ifPresent(action -> action.handle(new ActionEvent())));
	}

	/**
	 * An update manager that records its hooks (consecutive progress reports once), wants the update and doesn't
	 * restart.
	 */
	private static class RecordingManager extends AbstractUpdateManager {

		/**
		 * Hook names in call order, with repeats in a row collapsed to one by record.
		 */
		private final List<String> hooks = new ArrayList<>();
		private final List<Integer> progress = new ArrayList<>();
		private String jsonResponse;

		private synchronized void record(String hook) {
			// Adds the hook only when it differs from the last one, so three progress reports in a
			// row leave one "updateProgress".
			if (hooks.isEmpty() || !hooks.get(hooks.size() - 1).equals(hook))
				hooks.add(hook);
		}

		@Override
		public void checkUpdatesStarted() {
			record("checkUpdatesStarted");
		}

		@Override
		public void updatesAvailable(boolean available, String jsonResponse) {
			this.jsonResponse = jsonResponse;
			record("updatesAvailable " + available);
		}

		@Override
		public boolean shouldUpdate(String title, String message) {
			record("shouldUpdate");
			return true;
		}

		@Override
		public void updateStarted() {
			record("updateStarted");
		}

		@Override
		public synchronized void updateProgress(int percent) {
			progress.add(percent);
			record("updateProgress");
		}

		@Override
		public void updateFinished() {
			record("updateFinished");
		}

		@Override
		public boolean shouldRestart(String title, String message) {
			record("shouldRestart");
			return false;
		}

		@Override
		public void updateError(String title, String message) {
			record("updateError");
		}
	}
}
