package com.pelviza.xbna.app;

import static com.pelviza.xbna.app.ProgramTestSupport.awaitStage;
import static com.pelviza.xbna.app.ProgramTestSupport.press;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbna.app.models.ProgrammingStatus;
import com.pelviza.xbna.host.HostWorkbench;


import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The reset-module dialog of the configuration job: two routers of the example network must be
 * reset by hand after their firmware install (they stay silent for a while).
 */
class ResetModuleTest {

	@Test
	void theDialogShowsUntilEachSilentModuleAnswersAndBothTasksSucceed() throws Exception {
		// The remote router stays silent past the updater's wait for its new version, the local one
		// past its first read.
		HostWorkbench workbench = ProgramTestSupport.startOnExample(
				"\"nodeId\": \"ROUTER-SOUTH\",", "\"nodeId\": \"ROUTER-SOUTH\", \"silentAfterFlash\": 16,",
				"\"nodeId\": \"GATEWAY\",", "\"nodeId\": \"GATEWAY\", \"silentAfterFlash\": 3,");
		ConfigureTest.discover(workbench);
		Stage dialog = ConfigureTest.openConfigure(workbench);
		ConfigureTest.addProfile(dialog, ConfigureTest.PROFILES + "routers_4062.xpro", "Routers");
		press(dialog, "Start");

		// The dialog of the second module is a new one, not read as canceled.
		for (String module : new String[] { "ROUTER-SOUTH", "GATEWAY" }) {
			// The previous dialog was waited on until it closed, so the window found now is the
			// next module's dialog.
			Stage reset = awaitStage("the reset dialog of " + module, 120000, s -> "Reset the module".equals(s.getTitle()));
			// The module's job is still running while its dialog shows.
			assertEquals(ProgrammingStatus.IN_PROGRESS, ConfigureTest.device(module).getStatus());
			waitUntil("the dialog to close by itself", 30000, () -> !reset.isShowing());
		}
		Stage summary = awaitStage("the summary", 120000, s -> "Configuration summary".equals(s.getTitle()));
		// All three devices configured and none failed; the window texts are the failure message.
		assertTrue(ConfigureTest.texts(summary).contains("Devices configured: 3\nDevices failed: 0"), ConfigureTest.texts(summary));
		assertEquals("4062 ROUTER_4062 5A", ConfigureTest.module("0013A20041A2B022"));
		assertEquals("4062 ROUTER_4062 5A", ConfigureTest.module("0013A20041A2B010"));
	}
}
