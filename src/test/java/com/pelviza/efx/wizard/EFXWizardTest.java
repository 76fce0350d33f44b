/*
 * Starts the host workbench, writes a temporary layout holding only an empty VBox, and builds an
 * anonymous page that records when its initialize runs, inside a wizard whose finish and cancel
 * just close it. The wizard is shown on the JavaFX thread, and the test then checks the page's
 * setup and that an error message set afterwards is reported as displayed.
 */
package com.pelviza.efx.wizard;

import static com.pelviza.xbna.app.ProgramTestSupport.onFx;
import static com.pelviza.xbna.app.ProgramTestSupport.waitUntil;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviza.xbna.app.ProgramTestSupport;
import com.pelviza.xbna.host.HostWorkbench;

import java.nio.file.Files;
import java.nio.file.Path;

import javafx.application.Platform;
import javafx.scene.image.Image;

import org.junit.jupiter.api.Test;

/** A wizard set up in code: no resources path for its pages and a page without a description. */
class EFXWizardTest {

	@Test
	void aPageWithoutResourcesIsItsLayoutsControllerAndShowsErrors() throws Exception {
		HostWorkbench workbench = ProgramTestSupport.start();
		// The layout names no fx:controller, so initialize can only run if the wizard sets the
		// page as the controller while loading it.
		Path fxml = Files.writeString(Files.createTempFile("page", ".fxml"),
				"<?import javafx.scene.layout.VBox?><VBox xmlns:fx=\"http://javafx.com/fxml/1\"/>");
		// A one-element array lets the anonymous page record the call from its method.
		boolean[] initialized = { false };
		EFXWizardPage page = new EFXWizardPage() {
			public void initialize() { initialized[0] = true; }
			public boolean validatePage() { return true; }
			public boolean canFinish() { return true; }
		};
		page.setFxmlLayoutURL(fxml.toUri().toURL());
		EFXWizard wizard = new EFXWizard() {
			protected Image getImage() { return null; }
			protected Image getIcon() { return null; }
			public void handleOnClose() { }
			public void handleFinishButtonPressed() { close(); }
			public void handleCancelButtonPressed() { close(); }
		};
		wizard.addPages(page);
		// The stage is created on the JavaFX thread, so the test thread polls for up to 20 seconds
		// until it is showing.
		Platform.runLater(() -> wizard.show(workbench.getMainStage()));
		waitUntil("the wizard", 20000, () -> wizard.getStage() != null && wizard.getStage().isShowing());

		assertTrue(initialized[0], "the page is its layout's controller");
		// Showing the page cleared its message to the missing description; an error follows.
		onFx(() -> page.setErrorMessage("Wrong value"));
		assertTrue(onFx(wizard::errorDisplayed));
		onFx(wizard::close);
	}
}
