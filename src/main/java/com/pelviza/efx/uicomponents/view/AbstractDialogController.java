package com.pelviza.efx.uicomponents.view;

import com.pelviza.xbna.app.models.DialogMessageType;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Abstract class used to create modal dialogs with a common frame: a header with a title, a
 * description (replaced by the error message while there is one) and an image, the contents of
 * the dialog, and OK and Cancel buttons.
 * 
 * <p>The contents are loaded from an FXML file with the dialog itself as controller, so the FXML
 * file must not declare a controller.</p>
 */
public abstract class AbstractDialogController {

	/** The default minimum width for the dialog. */
	public static final int MIN_WIDTH = 400;
	/** The default minimum height for the dialog. */
	public static final int MIN_HEIGHT = 300;

	/**
	 * This path is absolute, so the frame is found the same way for every subclass.
	 */
	private static final String DIALOG_LAYOUT_FXML = "/com/pelviza/efx/uicomponents/view/DialogLayout.fxml";
	private static final String STYLESHEET = "css/default.css";

	@FXML
	private Label titleLabel;
	@FXML
	private Label descriptionLabel;
	@FXML
	private ImageView dialogImage;
	@FXML
	private AnchorPane contentsPane;
	@FXML
	protected Button okButton;
	@FXML
	private Button cancelButton;

	protected Stage stage;

	/** Sizes of the dialog, set by the subclasses before {@link #show(Stage)}. */
	protected double minWidth = MIN_WIDTH;
	protected double minHeight = MIN_HEIGHT;
	/**
	 * The preferred size starts at the minimum size, 400 × 300, unless a subclass changes it.
	 */
	protected double prefWidth = MIN_WIDTH;
	protected double prefHeight = MIN_HEIGHT;

	private final String title;
	private final String description;
	private final String fxmlClasspathPath;
	private final ResourceBundle bundle;
	private boolean resizable = true;
	private DialogMessageType msgType = DialogMessageType.INFO;

	/**
	 * Class constructor. Instantiates a new {@code AbstractDialogController} with the given
	 * parameters.
	 * 
	 * @param title The title of the dialog (window title and header).
	 * @param description The description shown in the header.
	 * @param fxmlClasspathPath The class path of the FXML file with the contents of the dialog.
	 * @param bundle The resource bundle of the FXML files.
	 */
	public AbstractDialogController(String title, String description, String fxmlClasspathPath, ResourceBundle bundle) {
		this.title = title;
		this.description = description;
		this.fxmlClasspathPath = fxmlClasspathPath;
		this.bundle = bundle;
	}

	/**
	 * Initializes the controls of the contents. Called once the contents are loaded and the stage
	 * has its scene, before the dialog is shown.
	 */
	protected abstract void initializeControls();

	/**
	 * Called when the OK button is pressed and {@link #validateDialog()} accepts the input.
	 */
	protected abstract void okPressed();

	/**
	 * Called when the Cancel button is pressed or the window is closed.
	 */
	protected abstract void cancelPressed();

	/**
	 * Validates the input of the dialog.
	 * 
	 * @return {@code true} if the input is valid, {@code false} otherwise.
	 */
	protected abstract boolean validateDialog();

	/**
	 * Returns the image shown in the header.
	 * 
	 * @return The header image.
	 */
	protected abstract Image getImage();

	/**
	 * Returns the icon of the dialog window.
	 * 
	 * @return The window icon.
	 */
	protected abstract Image getIcon();

	/**
	 * Sets whether the dialog window can be resized.
	 * 
	 * @param resizable {@code true} if it can be resized, {@code false} otherwise.
	 */
	public void setResizable(boolean resizable) {
		this.resizable = resizable;
		// Before the stage exists, the value is only kept; createStage applies it.
		if (stage != null)
			stage.setResizable(resizable);
	}

	/**
	 * Shows the dialog and blocks until it is closed.
	 * 
	 * @param ownerStage The stage the dialog belongs to.
	 */
	public void show(Stage ownerStage) {
		// The stage is built on the first show only. Later size changes have no effect, and if
		// building fails the call returns without showing anything.
		if (stage == null && !createStage(ownerStage))
			return;
		// Every showing starts with the description, clearing any error left from the last time.
		setErrorMessage(null);
		// Runs on every show, not just the first one.
		initializeControls();
		stage.showAndWait();
	}

	/**
	 * Closes the dialog.
	 */
	public void close() {
		if (stage != null)
			stage.close();
	}

	/**
	 * Shows an error message in the header instead of the description.
	 * 
	 * @param message The error message, {@code null} to show the description again.
	 */
	public void setErrorMessage(String message) {
		// Before the layout is loaded there is no label, so the message is dropped rather than
		// kept.
		if (descriptionLabel == null)
			return;
		DialogMessageType type = message == null ? DialogMessageType.INFO : DialogMessageType.ERROR;
		descriptionLabel.setText(message == null ? description : message);
		// Only the style of the current message type is applied.
		descriptionLabel.getStyleClass().remove(msgType.getStyleClass());
		descriptionLabel.getStyleClass().add(type.getStyleClass());
		msgType = type;
	}

	/**
	 * Loads the frame and the contents and creates the modal stage.
	 * 
	 * @return {@code true} if the dialog could be created, {@code false} otherwise.
	 */
	private boolean createStage(Stage ownerStage) {
		try {
			// The dialog is the controller of both the frame and the contents.
			FXMLLoader frameLoader = new FXMLLoader(AbstractDialogController.class.getResource(DIALOG_LAYOUT_FXML), bundle);
			// Both loaders inject into this same object. A contents fx:id that matches a frame
			// field therefore overwrites that field.
			frameLoader.setController(this);
			BorderPane rootLayout = frameLoader.load();

			// getClass() resolves the contents path against the subclass. A path without a leading
			// "/" is relative to the subclass's package.
			FXMLLoader contentsLoader = new FXMLLoader(getClass().getResource(fxmlClasspathPath), bundle);
			contentsLoader.setController(this);
			Node contents = contentsLoader.load();
			// Anchoring all four sides at 0 makes the contents fill the pane.
			AnchorPane.setTopAnchor(contents, 0.0);
			AnchorPane.setBottomAnchor(contents, 0.0);
			AnchorPane.setLeftAnchor(contents, 0.0);
			AnchorPane.setRightAnchor(contents, 0.0);
			contentsPane.getChildren().setAll(contents);

			titleLabel.setText(title);
			dialogImage.setImage(getImage());
			okButton.setDefaultButton(true);
			okButton.setOnAction(event -> {
				// When validation fails, the dialog stays open; subclasses can explain why with
				// setErrorMessage.
				if (validateDialog())
					okPressed();
			});
			cancelButton.setCancelButton(true);
			cancelButton.setOnAction(event -> cancelPressed());

			Scene scene = new Scene(rootLayout);
			scene.getStylesheets().add(STYLESHEET);
			stage = new Stage();
			if (getIcon() != null)
				stage.getIcons().add(getIcon());
			stage.setTitle(title);
			// Modality and owner must be set before the stage is first shown.
			stage.initModality(Modality.WINDOW_MODAL);
			stage.initOwner(ownerStage);
			stage.setScene(scene);
			stage.setMinWidth(minWidth);
			stage.setMinHeight(minHeight);
			stage.setWidth(prefWidth);
			stage.setHeight(prefHeight);
			stage.setResizable(resizable);
			// Closing the window counts as cancelling.
			stage.setOnCloseRequest(event -> {
				// Consuming the event keeps the window open, so cancelPressed has to close it, for
				// example with close().
				event.consume();
				cancelPressed();
			});
			return true;
		} catch (IOException e) {
			// On failure the stage stays null, so the next show tries to build it again.
			e.printStackTrace();
			return false;
		}
	}
}
