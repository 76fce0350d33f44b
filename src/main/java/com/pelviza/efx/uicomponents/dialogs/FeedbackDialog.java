package com.pelviza.efx.uicomponents.dialogs;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.concurrent.Worker;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Dialog that shows the feedback form at the given address in a web view.
 */
public class FeedbackDialog {

	// Constants.
	private static final String RESOURCES = "bundles.localization";
	/**
	 * A stylesheet path without a scheme is resolved as a class path resource.
	 */
	private static final String DEFAULT_STYLESHEET = "css/default.css";

	/**
	 * This is the initial size of the scene. No minimum size is set.
	 */
	private static final int PREF_WIDTH = 800;
	private static final int PREF_HEIGHT = 600;

	// Variables.
	private final String url;

	/**
	 * Class constructor. Instances a new {@code FeedbackDialog} for the page at the given address.
	 * 
	 * @param url The address of the feedback page.
	 */
	public FeedbackDialog(String url) {
		this.url = url;
	}

	/**
	 * Opens the dialog over the given stage and starts loading the feedback page. It returns at once.
	 * 
	 * @param owner The stage that owns the dialog.
	 */
	public void show(Stage owner) {
		ResourceBundle resources = ResourceBundle.getBundle(RESOURCES, Locale.getDefault(), getClass().getClassLoader());

		WebView webView = new WebView();
		// The bundle text is a MessageFormat pattern in which {0} is the address.
		Label statusLabel = new Label(MessageFormat.format(resources.getString("feedback.loading"), url));
		statusLabel.setMaxWidth(Double.MAX_VALUE);
		HBox.setHgrow(statusLabel, Priority.ALWAYS);
		Button closeButton = new Button(resources.getString("feedback.close"));
		// The Escape key also triggers this button.
		closeButton.setCancelButton(true);
		HBox buttonsBox = new HBox(10, statusLabel, closeButton);
		buttonsBox.setAlignment(Pos.CENTER_RIGHT);
		buttonsBox.setPadding(new Insets(8, 10, 8, 10));

		// The status line tells whether the page could be loaded.
		webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
			// Any other state, such as RUNNING or CANCELLED, leaves the status text as it is.
			if (newValue == Worker.State.SUCCEEDED)
				statusLabel.setText("");
			else if (newValue == Worker.State.FAILED)
				statusLabel.setText(MessageFormat.format(resources.getString("feedback.load_error"), url));
		});

		Stage stage = new Stage();
		stage.initOwner(owner);
		// The dialog is modal to its owner, but show() does not wait for it to close.
		stage.initModality(Modality.WINDOW_MODAL);
		stage.setTitle(resources.getString("feedback.title"));
		stage.getIcons().addAll(owner.getIcons());
		Scene scene = new Scene(new BorderPane(webView, null, null, buttonsBox, null), PREF_WIDTH, PREF_HEIGHT);
		scene.getStylesheets().add(DEFAULT_STYLESHEET);
		stage.setScene(scene);
		closeButton.setOnAction(event -> stage.close());

		stage.show();
		// The listener is attached before loading starts, so no state change is missed.
		webView.getEngine().load(url);
	}
}
