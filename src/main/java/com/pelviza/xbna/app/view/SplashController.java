package com.pelviza.xbna.app.view;

import com.pelviza.xbna.app.addon.XBNAAddon;

import java.net.URL;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.util.Duration;

/**
 * Splash screen controller. Its setters can be called from any thread because they post their UI
 * changes to the JavaFX thread.
 */
public class SplashController implements Initializable {

	@FXML private ProgressBar progressBar;
	@FXML private Label statusLabel;

	/**
	 * A field, not a local, so the posted runnable reads the latest value when it runs.
	 */
	private double percentDouble;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		String titleString = MessageFormat.format(
				XBNAAddon.getBundle().getString("task.loading_application"),
				XBNAAddon.getBundle().getString("general.app_name"));
		statusLabel.setText(titleString);
	}

	/**
	 * Sets the progress bar percentage.
	 *
	 * @param percent New progress percentage. 
	 */
	public void setProgress(int percent) {
		// Values of zero or below pass through unscaled. For example, -1 makes the bar
		// indeterminate, 50 becomes 0.5 and 100 becomes 1.0.
		percentDouble = percent;
		if (percent > 0)
			percentDouble = percent /100.0;
		// Update the progress bar in the JavaFX thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// (1) Prepare the animation to give some interesting effects to the progress bar when
				// the value is updated.
				Timeline timeline = new Timeline();
				// Animates from the current progress to the target over 200 ms.
				KeyValue kv = new KeyValue(progressBar.progressProperty(), percentDouble);
				KeyFrame kf = new KeyFrame(new Duration(200), kv);
				timeline.getKeyFrames().add(kf);
				// (2) Play the animation.
				timeline.play();
			}
		});
	}

	/**
	 * Sets the status label text
	 *
	 * @param text New value to set the status label text to.
	 */
	public void setStatusText(final String text) {
		// Posted to the FX thread so it can be called from loader threads.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				statusLabel.setText(text);
			}
		});
	}
}
