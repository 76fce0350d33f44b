package com.pelviza.xbna.app;

import static com.pelviza.xbna.app.ProgramTestSupport.fireMenuItem;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.NotificationData;
import com.pelviza.xbna.host.HostWorkbench;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.TableView;

import org.controlsfx.control.NotificationPane;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.Test;

/**
 * The start through the real model, addons and part, the notifications, and File > Exit.
 */
class StartAndExitTest {

	@Test
	void startsTheMainWindowAndExitSendsCloseApp() throws Exception {
		HostWorkbench workbench = ProgramTestSupport.start();

		// The addons set up the window and the part loaded the main layout with the device table.
		assertEquals(1024, onFx(() -> workbench.getMainStage().getWidth()));
		assertEquals(768, onFx(() -> workbench.getMainStage().getHeight()));
		assertNotNull(onFx(() -> ProgramTestSupport.find(workbench.getMainStage().getScene().getRoot(), TableView.class)));
		assertEquals("none", XBNAAddon.getMapType());
		// Makes sure the folder exists whatever its prior state, so the check after exit shows
		// that closing removes it.
		assertTrue(XBNAAddon.NETWORK_TEMP_DIR.mkdirs() || XBNAAddon.NETWORK_TEMP_DIR.isDirectory());

		// Two notifications at once show one after the other; the first one's auto-hide, closed by
		// hand, leaves the second one up.
		IEventBroker broker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
		NotificationPane notification = onFx(() -> ProgramTestSupport.find(workbench.getMainStage().getScene().getRoot(), NotificationPane.class));
		// Both sends and the read happen in one JavaFX task. The text is read before any other
		// event runs, while the second notification is still waiting.
		assertEquals("first", onFx(() -> {
			broker.send("SHOW_NOTIFICATION", Map.of("NOTIFICATION_DATA", new NotificationData("first", null, true, true, null)));
			broker.send("SHOW_NOTIFICATION", Map.of("NOTIFICATION_DATA", new NotificationData("second", null, false, true, null)));
			return notification.getText();
		}));
		onFx(() -> broker.send("HIDE_NOTIFICATION", null));
		ProgramTestSupport.waitUntil("the second notification", 10000, () -> notification.isShowing() && "second".equals(notification.getText()));
		// Sleeps past the first notification's auto-hide, so a timer left from it would have
		// hidden the second one by now.
		Thread.sleep(7000);
		assertTrue(onFx(notification::isShowing), "the first notification's timeout hid the second");

		CountDownLatch closeApp = new CountDownLatch(1);
		// Subscribed before Exit is fired, so the event cannot come before the listener.
		broker.subscribe("CLOSE_APP", event -> closeApp.countDown());

		// No network action exists yet: Exit must still send CLOSE_APP and end the program.
		fireMenuItem(workbench, "Exit");
		assertTrue(closeApp.await(20, TimeUnit.SECONDS), "CLOSE_APP was not sent");
		// Waits for the end before checking the folder, since it is cleared at close.
		workbench.awaitEnd();
		assertFalse(XBNAAddon.NETWORK_TEMP_DIR.exists(), "temp folders are cleared at close");
	}
}
