package com.pelviza.efx.wizard;

import java.io.IOException;
import java.net.URL;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

public abstract class EFXWizardPage {

	protected String title;
	protected String description;
	protected EFXWizard wizard;
	protected URL fxmlLayoutURL;
	protected Pane pane;

	protected BooleanProperty pageComplete = new SimpleBooleanProperty(false);

	/**
	 * Indicates whether it is the first time the wizard page is viewed. On the
	 * first view the wizard message is reset to the page description.
	 */
	private boolean firstView = true;

	@FXML
	public abstract void initialize();

	void setWizard(EFXWizard wizard) {
		this.wizard = wizard;
	}

	public EFXWizard getWizard() {
		return wizard;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	public void setFxmlLayoutURL(URL fxmlLayoutURL) {
		this.fxmlLayoutURL = fxmlLayoutURL;
	}

	public URL getFxmlLayoutURL() {
		return this.fxmlLayoutURL;
	}

	public Pane getContent() {

		// Create it only when it is first called.
		if (pane == null) {

			FXMLLoader loader = new FXMLLoader(fxmlLayoutURL);
			loader.setController(this);

			// Only set resources if a resource path is set.
			if (this.wizard.getPagesResourcesPath() != null) {

				// The page's own class loader is used so that the bundle resolves from the
				// contributing plugin.
				loader.setResources(ResourceBundle.getBundle(this.wizard.getPagesResourcesPath(), Locale.getDefault(),
						getClass().getClassLoader()));
			}

			try {
				pane = loader.load();
				// Zero anchors on all four sides make the page fill the wizard's contents pane.
				AnchorPane.setTopAnchor(pane, 0.0);
				AnchorPane.setRightAnchor(pane, 0.0);
				AnchorPane.setBottomAnchor(pane, 0.0);
				AnchorPane.setLeftAnchor(pane, 0.0);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Returns null if loading failed.
		return pane;
	}

	/**
	 * Executed when navigating to this page.
	 */
	protected void pageVisible() {
		// Refresh the wizard's page complete status
		setPageComplete(validatePage());

		if (firstView) {
			wizard.setError(null);
			firstView = false;
		}
	}

	/**
	 * Executed when navigating from the current page.
	 */
	protected void pageHidden() {
	};

	/**
	 * @return if there are more pages to navigate to. This is stored in the
	 *         Wizard, as it is set by the Wizard.
	 */
	boolean hasNextPage() {
		return getWizard().hasNextPage();
	}

	/**
	 * @return true if a previous page can be navigated to. This is stored in
	 *         the Wizard, as it is set by the Wizard.
	 */
	boolean hasPriorPage() {
		return getWizard().hasPriorPage();
	}

	void updateButtons() {
		wizard.enableBackButton(hasPriorPage());
		wizard.enableNextButton(hasNextPage() && pageComplete.get());
		// Finish is enabled on a complete last page, or on any complete page whose canFinish is
		// true.
		wizard.enableFinishButton((!hasNextPage() && pageComplete.get()) || (canFinish() && pageComplete.get()));
	}

	/**
	 * Sets the pageComplete status, which is used as validation/prerequisites
	 * for the next page.
	 * 
	 * @param flag The boolean indicating if the page is complete or not.
	 */
	public void setPageComplete(boolean flag) {
		pageComplete.set(flag);
		// The buttons are refreshed on every change, which assumes this page is the current one.
		updateButtons();
	}

	/**
	 * Allows a page to display an error message.
	 * 
	 * @param message The error message, or {@code null} to clear it.
	 */
	public void setErrorMessage(String message) {

		// A page may not be attached to a wizard.
		if (wizard == null) {
			return;
		}

		// A new error replaces the one shown, and a clear leaves a shown warning in place.
		if (message != null) {
			wizard.setError(message);
		} else if (!wizard.warningDisplayed()) {
			wizard.setError(null);
		}
	}

	/**
	 * Allows a page to display a warning message.
	 * 
	 * @param message The warning message, or {@code null} to clear it.
	 */
	public void setWarningMessage(String message) {

		// A page may not be attached to a wizard.
		if (wizard == null) {
			return;
		}

		wizard.setWarning(message);
	}

	/**
	 * @return true if there is enough data to "finish".
	 */
	public abstract boolean validatePage();

	/**
	 * @return true if finishing is allowed on this page.
	 */
	public abstract boolean canFinish();
}
