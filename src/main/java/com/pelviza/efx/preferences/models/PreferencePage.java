package com.pelviza.efx.preferences.models;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;

import java.net.URL;

/**
 * Descriptor of one page of the preferences dialog: the name shown in the pages tree, an instance of the
 * page controller class, the location of the page layout and the base name of its resource bundle.
 * 
 * @see com.pelviza.efx.preferences.view.PreferencesDialogController#setPreferencePages(java.util.ArrayList)
 */
public class PreferencePage {

	// Variables.
	private final String name;
	/**
	 * All fields are final, so a descriptor never changes after construction.
	 */
	private final AbstractPreferencesPageController controller;
	private final URL fxmlLayoutURL;
	private final String resourcesPath;
	
	/**
	 * Class constructor. Instances a new {@code PreferencePage} with the given parameters.
	 * 
	 * @param name The name of the page.
	 * @param controller An instance of the page controller class. The dialog only uses it to know the
	 *                   class loader of the page; the instance created by the FXML loader replaces it.
	 * @param fxmlLayoutURL The location of the page layout.
	 * @param resourcesPath The base name of the resource bundle of the page layout, {@code null} if the
	 *                      layout uses no bundle.
	 */
	public PreferencePage(String name, AbstractPreferencesPageController controller, URL fxmlLayoutURL, String resourcesPath) {
		// Nothing is checked here. EFXPreferencesConfiguration only builds descriptors with a
		// non-blank name and layout, but resourcesPath may be null.
		this.name = name;
		this.controller = controller;
		this.fxmlLayoutURL = fxmlLayoutURL;
		this.resourcesPath = resourcesPath;
	}
	
	/**
	 * Returns the name of the page.
	 * 
	 * @return The name of the page.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Returns the instance of the page controller class given to the descriptor.
	 * 
	 * @return The page controller instance, {@code null} if there is none.
	 */
	public AbstractPreferencesPageController getController() {
		return controller;
	}
	
	/**
	 * Returns the location of the page layout.
	 * 
	 * @return The location of the page layout.
	 */
	public URL getFxmlLayoutURL() {
		return fxmlLayoutURL;
	}
	
	/**
	 * Returns the base name of the resource bundle of the page layout.
	 * 
	 * @return The base name of the resource bundle, {@code null} if the layout uses no bundle.
	 */
	public String getResourcesPath() {
		// For a contributed "bundles/page.properties" this is "bundles/page".
		return resourcesPath;
	}
}
