package com.pelviza.xbna.app;

import static com.pelviza.xbna.app.ProgramTestSupport.fireMenuItem;
import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.host.HostWorkbench;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.TableView;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.junit.jupiter.api.Test;

/**
 * The start through the real model, addons and part, and File > Exit.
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
		assertTrue(XBNAAddon.NETWORK_TEMP_DIR.mkdirs() || XBNAAddon.NETWORK_TEMP_DIR.isDirectory());

		CountDownLatch closeApp = new CountDownLatch(1);
		XBNAAddon.getEclipseContext().get(IEventBroker.class).subscribe("CLOSE_APP", event -> closeApp.countDown());

		// No network action exists yet: Exit must still send CLOSE_APP and end the program.
		fireMenuItem(workbench, "Exit");
		assertTrue(closeApp.await(20, TimeUnit.SECONDS), "CLOSE_APP was not sent");
		workbench.awaitEnd();
		assertFalse(XBNAAddon.NETWORK_TEMP_DIR.exists(), "temp folders are cleared at close");
	}
}
