package com.pelviza.xbna.app;

import com.pelviza.logger.AppLogger;

import java.io.IOException;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.eclipse.fx.core.app.ApplicationContext;
import org.eclipse.fx.ui.services.startup.StartupProgressTrackerService;

/**
 * Handles splash presentation.
 */
public class SplashService implements StartupProgressTrackerService {

	/**
	 * Classpath resource path; getResource returns null if the file is moved, and the load then
	 * fails.
	 */
	private static final String FXML_SPLASH = "/com/pelviza/xbna/app/view/Splash.fxml";

	/** Predefined splash stage width. */
	private static final int SPLASH_WITH = 450;
	/** Predefined splash stage height. */
	private static final int SPLASH_HEIGHT = 300;

	// Variables.
	private Stage splashStage;
	/**
	 * Invisible zero-size stage whose showAndWait blocks the startup thread so the splash stays up
	 * until it is closed.
	 */
	private Stage dummyStage;

	/** State control variable */
	boolean guiShown = false;

	/**
	 * Lets startup continue at once; the splash is driven by stateReached instead.
	 */
	@Override
	public OSGiRV applicationLaunched(ApplicationContext context) {
		context.applicationRunning();
		return StartupProgressTrackerService.OSGiRV.CONTINUE;
	}

	@Override
	public void stateReached(ProgressState state) {
		if (state == DefaultProgressState.JAVAFX_INITIALIZED) {
			// Create splash stage
			splashStage = createSplashStage();
			AppLogger.logDebug("Splash stage created.", getClass());
			// The closing thread must start before showSplash, because showSplash blocks in
			// showAndWait until the dummy stage closes.
			new Thread() {
				@Override
				public void run() {
					try {
						// Gives the splash about half a second on screen before the dummy stage is
						// closed and startup resumes.
						Thread.sleep(500);
					} catch (InterruptedException ignore) {}
					// Stage.close must run on the JavaFX thread, so it is posted there from this
					// worker thread.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							// Close dummy stage
							dummyStage.close();
							AppLogger.logDebug("Dummy stage closed.", getClass());
						}
					});
				}
			}.start();
			showSplash();
		} else if (state == DefaultProgressState.WORKBENCH_GUI_SHOWN) {
			// The splash is closed only here, once the workbench window is shown.
			guiShown = true;
			// Close the splash if initial configuration is done
			splashStage.close();
			AppLogger.logInfo("Initial configuration done. Splash stage closed.", getClass());
		}
	}

	/**
	 * Shows the application's splash.
	 */
	public void showSplash() {
		// Show the splash
		splashStage.show();
		// Create dummy stage to keep splash alive
		dummyStage = new Stage(StageStyle.TRANSPARENT);
		dummyStage.setWidth(0);
		dummyStage.setHeight(0);
		AppLogger.logDebug("Dummy splash stage shown.", getClass());
		// Wait until the dummy stage is closed.
		dummyStage.showAndWait();
	}

	/**
	 * Loads Splash.fxml and creates the splash stage.
	 *
	 * @return The splash stage as a Stage object.
	 */
	private Stage createSplashStage() {
		// Returns null when the FXML cannot be loaded, after which showSplash and stateReached
		// fail on the null stage.
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_SPLASH));
		try {
			AnchorPane splashLayout = fxmlLoader.load();
			// Create Stage and set decoration to UNDECORATED
			Stage splashStage = new Stage(StageStyle.UNDECORATED);
			splashStage.initModality(Modality.WINDOW_MODAL);
			// Always on top
			splashStage.setAlwaysOnTop(true);
			splashStage.setScene(new Scene(splashLayout, SPLASH_WITH, SPLASH_HEIGHT));
			return splashStage;
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
		return null;
	}
}
