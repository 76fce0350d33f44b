/*
 * Exercises Help > Provide feedback on a started program. It fires the menu item, waits for the
 * window whose title comes from the resource bundle, and checks three things: the main stage owns
 * the window, its web view points at the expected form, and the bundle's close button dismisses
 * it.
 */
package com.pelviza.xbna.app;

import static com.pelviza.xbna.app.ProgramTestSupport.awaitWindow;
import static com.pelviza.xbna.app.ProgramTestSupport.find;
import static com.pelviza.xbna.app.ProgramTestSupport.fireMenuItem;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.press;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.host.HostWorkbench;

import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * Help > Provide feedback.
 */
class FeedbackTest {

	@Test
	void provideFeedbackLoadsTheFeedbackPageInADialogOverTheMainWindow() throws Exception {
		HostWorkbench workbench = ProgramTestSupport.start();
		// The title is read from the bundle so the window is awaited by the same text it shows.
		String title = XBNAAddon.getBundle().getString("feedback.title");

		fireMenuItem(workbench, "Provide feedback...");
		Stage dialog = awaitWindow(workbench, title);

		// Owner equality shows the dialog is attached to the main window, not opened as a free
		// stage.
		assertEquals(workbench.getMainStage(), dialog.getOwner());
		assertEquals("https://feedback.example/forms/application-feedback/def/field23=XBNA",
				onFx(() -> find(dialog.getScene().getRoot(), WebView.class).getEngine().getLocation()));
		press(dialog, XBNAAddon.getBundle().getString("feedback.close"));
		waitUntil("the dialog closes", 10000, () -> !dialog.isShowing());
	}
}
