package com.pelviza.efx.preferences;

import com.pelviza.efx.preferences.models.PreferencePage;
import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import javax.inject.Inject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.e4.core.di.annotations.Creatable;

/**
 * Builds the preference pages from extension-point contributions; e4 dependency injection supplies
 * the registry.
 */
@Creatable
public class EFXPreferencesConfiguration {

	/**
	 * Contributions to this extension point are read by getPreferencePages; each "page" element
	 * becomes one page of the dialog.
	 */
	public static final String PREFERENCE_PAGES_XP = "com.pelviza.efx.preferences.preferencePages";

	private static final String PROPERTIES_SUFFIX = ".properties";

	private static final String ELMNT_PAGE = "page";

	private static final String ATTR_NAME = "name";
	private static final String ATTR_CLASS = "class";
	private static final String ATTR_FXML = "fxml";
	private static final String ATTR_RESOURCES = "resources_file";

	@Inject
	protected IExtensionRegistry registry;

	/**
	 * Returns the contributed preference pages, in the order of their contributions.
	 * 
	 * <p>A page without a name, class or layout, or whose class is not an
	 * {@code AbstractPreferencesPageController}, is left out.</p>
	 * 
	 * @return The list of preference pages.
	 */
	public ArrayList<PreferencePage> getPreferencePages() {
		// A new list is built on every call, so callers may change it freely.
		ArrayList<PreferencePage> pages = new ArrayList<PreferencePage>();

		for (IConfigurationElement pageElement : registry.getConfigurationElementsFor(PREFERENCE_PAGES_XP)) {
			// Any other kind of element under the extension point is ignored.
			if (!pageElement.getName().equals(ELMNT_PAGE))
				continue;

			String name = pageElement.getAttribute(ATTR_NAME);
			String pageClass = pageElement.getAttribute(ATTR_CLASS);
			String pageFXML = pageElement.getAttribute(ATTR_FXML);
			String resourcesFile = pageElement.getAttribute(ATTR_RESOURCES);

			// An attribute that is only whitespace counts as missing. The resource bundle is
			// optional.
			if (name == null || name.trim().length() == 0 || pageClass == null || pageClass.trim().length() == 0
					|| pageFXML == null || pageFXML.trim().length() == 0)
				continue;

			// The bundle base name is expected to be without the '.properties' suffix.
			if (resourcesFile != null)
				resourcesFile = resourcesFile.replace(PROPERTIES_SUFFIX, "");

			try {
				// The controller class is instantiated on every call, so each call yields new
				// controller instances.
				Object pageExtension = pageElement.createExecutableExtension(ATTR_CLASS);
				// A class of another type is dropped without any message.
				if (!(pageExtension instanceof AbstractPreferencesPageController))
					continue;
				// Relative layout paths resolve against the bundle that contributed the page.
				URL fxmlURL = getFXMLURL(pageElement.getNamespaceIdentifier(), pageFXML);
				pages.add(new PreferencePage(name, (AbstractPreferencesPageController) pageExtension, fxmlURL, resourcesFile));
			} catch (CoreException | MalformedURLException e) {
				// Invalid preference page contribution.
				e.printStackTrace();
			}
		}

		return pages;
	}

	/**
	 * Returns a {@code URL} of the specified path from the bundle.
	 * 
	 * @param contributorName The identifier of the contributing bundle.
	 * @param path The path of the resource, either relative to the bundle or a
	 *             full {@code platform:} URL.
	 * @return The {@code URL} of the specified path from the bundle.
	 */
	private URL getFXMLURL(String contributorName, String path) throws MalformedURLException {
		// A relative path such as "pages/General.fxml" contributed by bundle "a.b" becomes
		// "platform:/plugin/a.b/pages/General.fxml".
		if (path.startsWith("platform:"))
			return new URL(path);
		return new URL("platform:/plugin/" + contributorName + '/' + path);
	}
}
