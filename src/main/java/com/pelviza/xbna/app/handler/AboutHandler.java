/*
 * Opens the About dialog: it loads About.fxml with the XBNAAddon resource bundle, then shows it in
 * a fixed-size, application-modal window whose title is built from two bundle keys.
 */
package com.pelviza.xbna.app.handler;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.utils.ImagesBundle;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.eclipse.e4.core.di.annotations.Execute;

/**
 * Class that handles the About action.
 *
 */
public class AboutHandler {

	private static final String FXML_ABOUT = "/com/pelviza/xbna/app/view/About.fxml";

	@Execute
	public void execute() {
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_ABOUT));
		// Setting the bundle lets text keys inside the FXML resolve, and it must be set before
		// load().
		fxmlLoader.setResources(XBNAAddon.getBundle());
		try {
			BorderPane page = fxmlLoader.load();
			Stage dialogStage = new Stage(StageStyle.DECORATED);
			// APPLICATION_MODAL blocks input to every other application window, but show() returns
			// at once instead of waiting.
			dialogStage.initModality(Modality.APPLICATION_MODAL);
			dialogStage.setResizable(false);
			dialogStage.setTitle(XBNAAddon.getBundle().getString("about.title") + " " + XBNAAddon.getBundle().getString("general.app_name"));

			dialogStage.getIcons().add(ImagesBundle.getImage("resources/graphics/images/icon.png"));
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);
			dialogStage.show();
			AppLogger.logInfo("About window displayed.", this.getClass());
		} catch (IOException e) {
			// On a load failure the error is only logged, so no window appears.
			AppLogger.logError(e.getMessage(), e, this.getClass());
		}
	}
}
