package com.pelviza.efx.preferences.view;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * Base class of the controllers of the preferences dialog pages. A page controller is the
 * {@code fx:controller} of its page layout; the dialog binds its OK and Apply buttons to the
 * {@link #dirtyProperty} and {@link #pageValidProperty} of the page being shown.
 * 
 * @see PreferencesDialogController
 */
public abstract class AbstractPreferencesPageController {

	// Variables.
	/**
	 * Whether the page holds changes that have not been applied yet.
	 */
	public BooleanProperty dirtyProperty = new SimpleBooleanProperty(false);
	
	/**
	 * Whether the values of the page are valid, so they can be applied.
	 */
	public BooleanProperty pageValidProperty = new SimpleBooleanProperty(true);
	
	/**
	 * Stays null until the page is attached to a dialog. setError checks for that.
	 */
	private PreferencesDialogController preferencesDialogController;
	
	/**
	 * Sets the preferences dialog controller the page belongs to.
	 * 
	 * @param preferencesDialogController The preferences dialog controller.
	 */
	public void setPreferencesDialogcontroller(PreferencesDialogController preferencesDialogController) {
		// Passing null detaches the page, and later errors are then dropped.
		this.preferencesDialogController = preferencesDialogController;
	}
	
	/**
	 * Sets whether the page holds changes that have not been applied yet.
	 * 
	 * @param dirty {@code true} if there are unsaved changes, {@code false} otherwise.
	 */
	public void setDirty(boolean dirty) {
		// The dialog buttons follow this property. Its listeners fire only when the value actually
		// changes.
		dirtyProperty.set(dirty);
	}
	
	/**
	 * Sets whether the values of the page are valid.
	 * 
	 * @param valid {@code true} if the values are valid, {@code false} otherwise.
	 */
	public void setPageValid(boolean valid) {
		// The dialog's OK and Apply buttons depend on this value together with dirtyProperty.
		pageValidProperty.set(valid);
	}
	
	/**
	 * Shows the given error message in the preferences dialog.
	 * 
	 * @param message The error message, {@code null} to clear it.
	 */
	public void setError(String message) {
		// Before the page is added to the dialog there is no place to show the error.
		if (preferencesDialogController != null)
			preferencesDialogController.setError(message);
	}
	
	/**
	 * Discards the changes that have not been applied: the page controls show the stored settings
	 * again and the page is no longer dirty.
	 */
	public void resetUnsavedChanges() {
		// Only the dirty flag is reset here. pageValidProperty keeps whatever value loadSettings
		// leaves.
		loadSettings();
		// Loading the settings into the controls marks the page dirty, so it is cleared afterwards.
		setDirty(false);
	}
	
	/**
	 * Loads the stored settings into the page controls.
	 */
	protected abstract void loadSettings();
	
	/**
	 * Stores the values of the page controls in the settings.
	 */
	protected abstract void applySettings();
	
	/**
	 * Sets the default values of the settings in the page controls.
	 */
	protected abstract void restoreDefaults();
	
	/**
	 * Validates the values of the page controls and reports the result with {@link #setError(String)}
	 * and {@link #setPageValid(boolean)}.
	 */
	protected abstract void validatePage();
}
