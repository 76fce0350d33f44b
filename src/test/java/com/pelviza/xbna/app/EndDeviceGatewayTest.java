package com.pelviza.xbna.app;

import static com.pelviza.xbna.app.ProgramTestSupport.awaitStage;
import static com.pelviza.xbna.app.ProgramTestSupport.has;
import static com.pelviza.xbna.app.ProgramTestSupport.press;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbna.host.HostWorkbench;

import java.nio.file.Files;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The example network through an end device as the local module: a configuration that changes the
 * network (EE) needs a router there, and says so after the user went on past the first question.
 */
class EndDeviceGatewayTest {

	@Test
	void aSecureUpdateTellsThatTheLocalModuleMustBeARouter() throws Exception {
		// The example network, started with the first of the two texts in its place replaced by
		// the second.
		HostWorkbench workbench = ProgramTestSupport.startOnExample(
				"\"address\": \"0013A20041A2B010\"", "\"address\": \"0013A20041A2B031\"");
		ConfigureTest.discover(workbench);
		Stage dialog = ConfigureTest.openConfigure(workbench);
		// The profile does not flash firmware and only sets EE, a setting that changes the
		// network.
		ConfigureTest.addProfile(dialog, ProfileRulesTest.xpro(Files.createTempDirectory("profiles"), "encryption",
				"DONT_FLASH", "<setting command=\"EE\">0</setting>"), "Routers");
		press(dialog, "Start");

		// The first question is the only window with a Yes button.
		Stage question = awaitStage("the question", 60000, s -> has(s, "Yes"));
		assertTrue(ConfigureTest.texts(question).contains("The profiles may leave some devices"), ConfigureTest.texts(question));
		// Going on past the question must still end in the router error, not in programming.
		press(question, "Yes");
		waitUntil("the question to go", 10000, () -> !question.isShowing());
		awaitStage("the error", 30000, s -> has(s, "OK") && ConfigureTest.texts(s.getScene().getRoot())
				.contains("A secure update needs the local module to be a router."));
	}
}
