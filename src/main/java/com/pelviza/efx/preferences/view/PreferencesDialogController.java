package com.pelviza.efx.preferences.view;

import com.pelviza.efx.preferences.models.PreferencePage;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * Class that controls the Preferences dialog and all the page controllers. The functionality of the 
 * preferences dialog is carried out by this class. The preference dialog GUI is organized into pages. These
 * pages could be from external components or created internally. Each page has its own controller, which is 
 * responsible for carrying out the functionality of that page.
 */
public class PreferencesDialogController implements Initializable {

	// Constants.
	public static int MIN_WIDTH = 500;
	public static int MIN_HEIGHT = 350;
	public static int PREF_WIDTH = 600;
	public static int PREF_HEIGHT = 550;
	
	public static final String DEFAULT_STYLESHEET = "css/default.css";
	
	// Variables.
	@FXML
	private TreeView<String> pagesTreeView;
	@FXML
	private ScrollPane scrollContentsPane;
	@FXML
	private AnchorPane headerPane;
	@FXML
	private Button okButton, cancelButton, applyButton, defaultsButton;
	@FXML
	private Label titleLabel, errorLabel;
	@FXML
	private HBox errorBox;
	
	private ResourceBundle resources;
	
	/**
	 * Both maps are keyed by page name, so two pages with the same name overwrite each other's
	 * controller and control. The tree still gets two items, and both show the later page.
	 */
	private HashMap<String, AbstractPreferencesPageController> pageControllers = new HashMap<String, AbstractPreferencesPageController>();
	private HashMap<String, AnchorPane> pageControls = new HashMap<String, AnchorPane>();
	private AbstractPreferencesPageController currentPage = null;
	private TreeItem<String> rootNode;
	
	/**
	 * This guards against re-entry. Reselecting the old item below fires the selection listener
	 * again, which would otherwise prompt again and loop.
	 */
	private boolean selectingPage = false;
	
	
	/*
	 * (non-Javadoc)
	 * @see javafx.fxml.Initializable#initialize(java.net.URL, java.util.ResourceBundle)
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.resources = resources;
		
		// Initialize dialog controls.
		defaultsButton.setDisable(true);
		okButton.setDisable(true);
		applyButton.setDisable(true);
		
		// Initialize tree view with an empty root item.
		rootNode = new TreeItem<String>("");
		pagesTreeView.setRoot(rootNode);
		pagesTreeView.setShowRoot(false);
		
		// Add listener to page selected.
		pagesTreeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
		pagesTreeView.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
			if (selectingPage)
				return;
			selectingPage = true;
			// newValue is null when the selection is cleared: the shown page stays and is selected again.
			if (newValue == null || !setCurrentPage(newValue.getValue())) {
				// The page could not be changed, go back to the previously selected item.
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						pagesTreeView.getSelectionModel().select(oldValue);
						selectingPage = false;
					}
				});
			} else
				selectingPage = false;			
		});
		
		// Bind error controls.
		errorLabel.prefWidthProperty().bind(errorBox.widthProperty());
		// This adds 10 pixels of padding so a wrapped error message does not clip the header.
		headerPane.prefHeightProperty().bind(errorLabel.heightProperty().add(10));
	}
	
	/**
	 * Sets the given array list of preference pages in the tree view so it is shown in the GUI.
	 * 
	 * <p>The first element in the tree view will be selected.
	 * 
	 * @param pages The array list of preference pages to set.
	 * 
	 * @see PreferencePage
	 */
	public void setPreferencePages(ArrayList<PreferencePage> pages) {
		AbstractPreferencesPageController newController;
		AnchorPane newPage;
		TreeItem<String> newItem;
		
		// Create internal pages.
		for (PreferencePage page : pages) {
			// Create and retrieve information for each page.
			newController = page.getController();
			// Pages without a controller are skipped entirely. They get no tree item and no entry
			// in either map.
			if (newController == null)
				continue;
			
			FXMLLoader fxmlLoader = new FXMLLoader(page.getFxmlLayoutURL());
			// The page's own class loader is used so FXML and bundles from external components
			// resolve classes and resources they ship themselves.
			fxmlLoader.setClassLoader(newController.getClass().getClassLoader());
			if (page.getResourcesPath() != null) {
				fxmlLoader.setResources(ResourceBundle.getBundle(page.getResourcesPath(), Locale.getDefault(), newController.getClass().getClassLoader()));
			}
			
			try {
				newPage = fxmlLoader.load();
			} catch (IOException e) {
				e.printStackTrace();
				// A page whose layout fails to load is skipped without a tree item. Later pages
				// still load.
				continue;
			}
			
			// The controller instance created by the FXML loader replaces the one from the page
			// descriptor. Only the loaded instance is wired to the view.
			newController = fxmlLoader.<AbstractPreferencesPageController>getController();
			newController.setPreferencesDialogcontroller(this);
			newController.loadSettings();
			// Dirty is cleared after loadSettings because populating controls from stored settings
			// would otherwise mark a fresh page as changed.
			newController.setDirty(false);
			
			// Store controller and page control.
			pageControllers.put(page.getName(), newController);
			pageControls.put(page.getName(), newPage);
			
			newItem = new TreeItem<String>(page.getName());
			rootNode.getChildren().add(newItem);
		}
		
		if (rootNode.getChildren().size() > 0)
			pagesTreeView.getSelectionModel().select(rootNode.getChildren().get(0));
	}
	
	/**
	 * Defines the current preferences page to be shown in the dialog area. 
	 * 
	 * @param itemName The item to set as current preferences page. 
	 * 
	 * @return {@code true} if the given item exists and is able to be set as current page, {@code false} otherwise.
	 */
	private boolean setCurrentPage(String itemName) {
		// Leaving a page with unsaved edits requires confirmation. On refusal the caller restores
		// the old selection.
		if (currentPage != null && currentPage.dirtyProperty.get()) {
			if (discardCurrentChanges()) {
				// Discarding resets the old page's controls, so its edits do not reappear when the
				// user returns to it.
				currentPage.resetUnsavedChanges();
			} else
				return false;
		}
		
		if (pageControls.get(itemName) != null && pageControllers.get(itemName) != null) {
			currentPage = pageControllers.get(itemName);
			scrollContentsPane.setContent(pageControls.get(itemName));
			
			// Bind OK and apply buttons to show unsaved changes are present.
			okButton.disableProperty().unbind();
			okButton.disableProperty().bind(currentPage.dirtyProperty.not().or(currentPage.pageValidProperty.not()));
			applyButton.disableProperty().unbind();
			applyButton.disableProperty().bind(currentPage.dirtyProperty.not().or(currentPage.pageValidProperty.not()));
			defaultsButton.setDisable(false);
			
			// Set page title label.
			titleLabel.setText(MessageFormat.format(resources.getString("preferences.page_title"), itemName));
			
			// Validation runs on every switch so the error area and button states reflect the
			// newly shown page rather than the previous one.
			currentPage.validatePage();
			
			return true;
		} else 
			return false;
	}
	
	/**
	 * Shows a confirmation dialog asking if the current changes can be discard.
	 * 
	 * @return {@code true} if changes can be discarded, {@code false} otherwise.
	 */
	private boolean discardCurrentChanges() {
		Alert exitCheckAlert = new Alert(Alert.AlertType.CONFIRMATION, 
				resources.getString("question.discard_changes_message"), ButtonType.YES, ButtonType.NO);
		exitCheckAlert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
		exitCheckAlert.initOwner(cancelButton.getScene().getWindow());
		exitCheckAlert.setTitle(resources.getString("question.discard_changes_title"));
		exitCheckAlert.setHeaderText(null);
		
		Optional<ButtonType> result = exitCheckAlert.showAndWait();
		
		// Closing the alert without choosing returns an empty result, which counts as "keep
		// changes".
		if (!result.isPresent() || result.get() != ButtonType.YES)
			return false;
		
		return true;
	}
	
	/**
	 * Restore the default value for each preference in the current page.
	 */
	@FXML
	public void restoreDefaults() {
		if (currentPage != null) {
			currentPage.restoreDefaults();
		}
	}
	
	/**
	 * Applies the current settings on the current page.
	 */
	@FXML
	public void applySettings() {
		if (currentPage != null) {
			currentPage.applySettings();
			// Dirty is cleared after applying so the buttons disable and closing does not prompt.
			currentPage.setDirty(false);
		}
	}
	
	/**
	 * Closes the dialog discarding changes if any.
	 */
	@FXML
	public void closeDialog() {
		// Confirm and exit.
		if (currentPage == null || !currentPage.dirtyProperty.get()
				|| (currentPage.dirtyProperty.get() && discardCurrentChanges())) {
			((Stage) cancelButton.getScene().getWindow()).close();
		}
	}
	
	/**
	 * Saves the changes and closes the dialog.
	 */
	@FXML
	public void saveAndQuit() {
		// The order matters: applying first clears dirty, so closeDialog closes without asking.
		// This assumes the page applied successfully.
		applySettings();
		closeDialog();
	}
	
	/**
	 * Sets the given message as error message on the dialog area.
	 * 
	 * @param message The error to set. {@code null} if no error to present.
	 */
	public void setError(String message) {
		if (message == null) {
			errorLabel.setText("");
			errorBox.setVisible(false);
			// The title and the error share the header, so exactly one of them is visible at a
			// time.
			titleLabel.setVisible(true);
		} else {
			errorLabel.setText(message);
			errorBox.setVisible(true);
			titleLabel.setVisible(false);
		}
	}
}
