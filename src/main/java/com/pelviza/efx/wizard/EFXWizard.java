package com.pelviza.efx.wizard;

import com.pelviza.efx.wizard.models.WizardMessageType;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Stack;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Abstract class used to create wizards that represent a multi-step process of
 * data entry steps. A wizard consists of one or more EFXWizardPages, each of
 * which has one page from the multi-step process.
 * 
 */
@SuppressWarnings("restriction")
public abstract class EFXWizard {

	/** The default minimum width for the Wizard. */
	public static int MIN_WIDTH = 400;
	/** The default minimum height for the Wizard. */
	public static int MIN_HEIGHT = 500;
	/** The default preferred width for the Wizard. */
	public static int PREF_WIDTH = 500;
	/** The default preferred height for the Wizard. */
	public static int PREF_HEIGHT = 630;

	private static final String WIZARD_LAYOUT_FXML = "/com/pelviza/efx/wizard/view/WizardLayout.fxml";
	private static final Image WIZARD_ICON = new Image("resources/graphics/obj16/wizard.png");
	private static final int UNDEFINED = -1;

	@FXML
	private Label titleLabel;
	@FXML
	private Label descriptionLabel;
	@FXML
	private Button backButton;
	@FXML
	private Button nextButton;
	@FXML
	private Button finishButton;
	@FXML
	private Button cancelButton;
	@FXML
	private AnchorPane contentsPane;

	@FXML
	private ImageView wizardImage;

	protected ObservableList<EFXWizardPage> pages = FXCollections.observableArrayList();

	/**
	 * Indices of pages left by forward navigation; Back pops the top, so the order of pushes is
	 * the order pages are revisited.
	 */
	private Stack<Integer> history = new Stack<Integer>();

	/**
	 * Stays UNDEFINED until the first navigateTo, so the first page shown has no previous page to
	 * hide or push onto the history.
	 */
	private int curPageIdx = UNDEFINED;

	private BooleanProperty canFinish = new SimpleBooleanProperty(false);;
	private BooleanProperty hasNextPage = new SimpleBooleanProperty(false);
	private BooleanProperty hasPreviousPage = new SimpleBooleanProperty(false);

	private String name;
	private String pagesResourcesPath;

	protected Stage stage;

	private WizardMessageType msgType = WizardMessageType.INFO;

	/**
	 * Sets the name of the Wizard. The name of the Wizard will appear in the
	 * window title. This method shall be called only from EFXWizardConfiguration
	 * class.
	 * 
	 * @param name The name of the Wizard.
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Gets the name of the Wizard.
	 * 
	 * @return The name of the Wizard.
	 * @see #setName(String)
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Sets the resources path of the properties file of the Wizard. The path must
	 * not have the {@code .properties} suffix. This method shall be called only
	 * from EFXWizardConfiguration class.
	 * 
	 * @param path The resources path of the properties file of the Wizard.
	 */
	public void setPagesResourcesPath(String path) {
		this.pagesResourcesPath = path;
	}

	/**
	 * Gets the resources path of the properties file of the Wizard.
	 * 
	 * @return The resources path of the properties file of the Wizard.
	 * @see #setPagesResourcesPath(String)
	 */
	public String getPagesResourcesPath() {
		return this.pagesResourcesPath;
	}

	/**
	 * Returns the image to be displayed in the wizard, specific to the wizard.
	 * See specific wizards for the image they should override.
	 * 
	 * @return The image for the specific wizard.
	 */
	protected abstract Image getImage();

	/**
	 * Adds new EFXWizardPages to the wizard.
	 * 
	 * @param pages The new EFXWizardPages to be added to the wizard.
	 */
	public void addPages(EFXWizardPage... pages) {
		this.pages.addAll(pages);
		// Every page is reattached, not only the new ones, so calling this more than once is
		// harmless.
		for (EFXWizardPage page : this.pages) {
			page.setWizard(this);
		}
	}

	/**
	 * Returns true if there are more pages to navigate to.
	 * 
	 * @return If there are more pages to navigate to.
	 */
	protected boolean hasNextPage() {
		// With 3 pages, indices 0 and 1 have a next page and 2 does not; while UNDEFINED (-1) any
		// non-empty list reports true.
		if (curPageIdx < pages.size() - 1)
			return true;

		return false;
	}

	/**
	 * Returns true if a previous page can be navigated to.
	 * 
	 * @return If a previous page can be navigated to.
	 */
	protected boolean hasPriorPage() {
		return !history.isEmpty();
	}

	/**
	 * Navigates to the page at the given index, optionally updating the history.
	 * 
	 * @param pageIndex The index to which we want to navigate to.
	 * @param updateHistory Whether the current page is pushed to the history.
	 */
	protected void navigateTo(int pageIndex, boolean updateHistory) {
		// Out-of-range indices are ignored silently, so show() on a wizard with no pages leaves
		// the current page UNDEFINED.
		if (pageIndex < 0 || pageIndex >= pages.size()) {
			return;
		}

		// The old page is hidden and pushed before curPageIdx changes; after the change its index
		// is lost.
		if (curPageIdx != UNDEFINED) {
			// If we are navigating from a page, then it's being hidden.
			EFXWizardPage lastPage = pages.get(curPageIdx);
			lastPage.pageHidden();
			// Back navigation passes false, so a popped index is not pushed again and the history
			// shrinks by one per Back.
			if (updateHistory)
				history.push(curPageIdx);
		}

		EFXWizardPage nextPage = pages.get(pageIndex);
		// This must be set before updateButtons and pageVisible, since both read hasNextPage and
		// hasPriorPage from the new index.
		curPageIdx = pageIndex;
		setWizardContents(nextPage.getContent());
		setTitle(nextPage.getTitle());
		setDescription(nextPage.getDescription());
		nextPage.updateButtons();
		nextPage.pageVisible();
	}

	protected void navigateTo(int pageIndex) {
		navigateTo(pageIndex, true);
	}

	/**
	 * Shows the wizard and blocks until it is closed, then calls
	 * {@link #handleOnClose()}.
	 * 
	 * @param parentStage The parent stage from which the wizard is launched from.
	 */
	public void show(Stage parentStage) {
		// Display the wizard.
		if (stage == null)
			createStage(parentStage);

		// Navigate to the first page of the wizard.
		navigateTo(0);

		// This blocks until the stage closes; handleOnClose runs only after that.
		stage.showAndWait();

		// The stage is kept, so a second show() reuses it and starts again from page 0 with the
		// old history still in place.
		handleOnClose();
	}

	/**
	 * Handle on close wizard.
	 */
	public abstract void handleOnClose();

	/**
	 * Locate the layout, which is located in the same package of the Wizard class
	 */
	private void createStage(Stage parentStage) {

		FXMLLoader loader = new FXMLLoader(getClass().getResource(WIZARD_LAYOUT_FXML));

		try {

			loader.setResources(ResourceBundle.getBundle("bundles.localization", Locale.getDefault()));
			// The wizard itself becomes the FXML controller, so the @FXML fields are injected and
			// initialize() runs during load().
			loader.setController(this);

			BorderPane rootLayout = loader.load();

			// Show the scene containing the root layout.
			Scene scene = new Scene(rootLayout);

			// Show the dialog
			stage = new Stage();
			// A null subclass icon falls back to the shared default icon.
			stage.getIcons().add(getIcon() != null ? getIcon() : WIZARD_ICON);
			stage.setTitle(this.name);
			// Window-modal with an owner blocks input to the parent stage only while the wizard is
			// open.
			stage.initModality(Modality.WINDOW_MODAL);
			stage.initOwner(parentStage);
			stage.setScene(scene);
			stage.setMinWidth(MIN_WIDTH);
			stage.setMinHeight(MIN_HEIGHT);
			stage.setWidth(PREF_WIDTH);
			stage.setHeight(PREF_HEIGHT);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Closes the wizard.
	 */
	public void close() {
		stage.close();
	}

	public BooleanProperty canFinishProperty() {
		return canFinish;
	}

	public BooleanProperty hasPreviousPageProperty() {
		return hasPreviousPage;
	}

	public BooleanProperty hasNextPageProperty() {
		return hasNextPage;
	}

	/**
	 * Returns the current page.
	 * 
	 * @return The current page.
	 */
	public EFXWizardPage getCurrentPage() {
		// Throws when called before the first navigation, because curPageIdx is still -1.
		return pages.get(curPageIdx);
	}

	/**
	 * @param enable if the next button is enabled or not.
	 */
	void enableNextButton(boolean enable) {

		hasNextPage.set(enable);
	}

	/**
	 * @param enable if the back button is enabled or not.
	 */
	void enableBackButton(boolean enable) {
		hasPreviousPage.set(enable);
	}

	/**
	 * @param enable if the Finish button is enabled or not.
	 */
	void enableFinishButton(boolean enable) {

		canFinish.set(enable);
	}

	@FXML
	public void initialize() {

		cancelButton.setCancelButton(true);
		finishButton.setDefaultButton(true);

		// Buttons are bound to the inverted properties, so pages enable them only through the
		// enable methods and never by setting disable directly.
		backButton.disableProperty().bind(hasPreviousPageProperty().not());
		nextButton.disableProperty().bind(hasNextPageProperty().not());
		finishButton.disableProperty().bind(canFinishProperty().not());

		if (getImage() != null)
			wizardImage.setImage(getImage());
	}

	public void setWizardContents(Pane wizardContents) {

		// Replace the page sub-contents
		contentsPane.getChildren().setAll(wizardContents);
	}

	/**
	 * Set title text.
	 *
	 * @param text The title text.
	 */
	public void setTitle(String text) {
		if (text != null)
			titleLabel.setText(text);
	}

	/**
	 * Set description text.
	 *
	 * @param text The description text.
	 */
	public void setDescription(String text) {
		if (text != null)
			descriptionLabel.setText(text);
	}

	/**
	 * Set error message with highest priority than warning.
	 *
	 * @param text The error message text.
	 */
	public void setError(String text) {
		if (text == null) {
			// Reset the message to the current page description.
			setMessage(getCurrentPage().getDescription(), WizardMessageType.INFO);
		} else {
			// Any error message will supersede a warning one.
			setMessage(text, WizardMessageType.ERROR);
		}
	}

	/**
	 * Set warning message with lowest priority than error.
	 *
	 * @param text The warning message text.
	 */
	public void setWarning(String text) {
		if (text == null) {
			// Reset the message to the current page description.
			setMessage(getCurrentPage().getDescription(), WizardMessageType.INFO);
		} else {
			setMessage(text, WizardMessageType.WARNING);
		}
	}

	/**
	 * Indicates whether there is an error message displayed in the wizard.
	 *
	 * @return {@code true} if there is an error message displayed, {@code false}
	 *         otherwise.
	 */
	public boolean errorDisplayed() {
		if (msgType == WizardMessageType.ERROR)
			return true;
		return false;
	}

	/**
	 * Indicates whether there is a warning message displayed in the wizard.
	 *
	 * @return {@code true} if there is a warning message displayed, {@code false}
	 *         otherwise.
	 */
	public boolean warningDisplayed() {
		if (msgType == WizardMessageType.WARNING)
			return true;
		return false;
	}

	private void setMessage(String text, WizardMessageType type) {

		descriptionLabel.setText(text);
		// The style class of the previous type is removed before the new one is added, so only one
		// message style is applied at a time.
		descriptionLabel.getStyleClass().remove(msgType.getStyleClass());
		descriptionLabel.getStyleClass().add(type.getStyleClass());

		// A null text (a page without a description) counts as an info message, so the next call
		// finds a style class to remove.
		if (text == null)
			msgType = WizardMessageType.INFO;
		else
			msgType = type;
	}

	@FXML
	public void handleBackButtonPressed() {
		if (hasPriorPage()) {
			int priorPageIdx = history.pop();
			navigateTo(priorPageIdx, false);
		}
	}

	@FXML
	public void handleNextButtonPressed() {
		if (hasNextPage()) {
			// Forward movement is always to the next index, while Back follows the history.
			int nextPageId = curPageIdx + 1;
			navigateTo(nextPageId);
		}
	}

	/**
	 * Gets the Wizard's {@code Stage}.
	 * 
	 * @return The Wizard's {@code Stage}.
	 */
	public Stage getStage() {
		return stage;
	}

	@FXML
	public abstract void handleFinishButtonPressed();

	@FXML
	public abstract void handleCancelButtonPressed();

	protected EFXWizardPage getPage(String title) {

		// Throws if a page has a null title.
		for (EFXWizardPage page : pages)
			if (page.getTitle().equals(title))
				return page;

		return null;
	}

	/**
	 * Returns the icon to be displayed in the wizard, specific to the wizard.
	 * Default value is the wizard icon. See specific wizards for the icon they
	 * should override.
	 * 
	 * @return The icon for the specific wizard.
	 */
	protected abstract Image getIcon();
}
