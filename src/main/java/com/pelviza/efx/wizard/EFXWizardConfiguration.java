/*
 * Builds a map from wizard id to a ready-to-show EFXWizard from the "wizard" elements of the
 * extension point in the injected registry. Each wizard needs a non-blank id, name and class plus
 * at least one "wizard_page" child. Its class is instantiated and given its name and resources
 * path, then each page is instantiated and given its title, description and FXML URL. Elements
 * that fail a check or throw are skipped, with the stack trace printed and nothing thrown to the
 * caller.
 */
package com.pelviza.efx.wizard;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.inject.Inject;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.e4.core.di.annotations.Creatable;

@Creatable
public class EFXWizardConfiguration {

	public static final String WIZARD_XP = "com.pelviza.efx.wizard.eFXWizard";

	private static final String PROPERTIES_SUFFIX = ".properties";

	private static final String ELMNT_WIZARD = "wizard";
	private static final String ELMNT_WIZARD_PAGE = "wizard_page";

	private static final String ATTR_ID = "id";
	private static final String ATTR_NAME = "name";
	private static final String ATTR_DESCRIPTION = "description";
	private static final String ATTR_RESOURCES = "resources_file";
	private static final String ATTR_WIZARD_CLASS = "wizard_class";
	private static final String ATTR_WIZARD_PAGE_CLASS = "wizard_page_class";
	private static final String ATTR_WIZARD_PAGE_FXML = "wizard_page_fxml";

	@Inject
	protected IExtensionRegistry registry;

	private HashMap<String, EFXWizard> wizards;

	public HashMap<String, EFXWizard> getWizards() {

		// The map is built on the first call and cached, so later calls return the same instances,
		// even when the first scan found nothing.
		if (wizards != null)
			return wizards;

		wizards = new HashMap<String, EFXWizard>();

		for (IConfigurationElement wizardElement : registry.getConfigurationElementsFor(EFXWizardConfiguration.WIZARD_XP)) {

			if (!wizardElement.getName().equals(ELMNT_WIZARD))
				continue;

			EFXWizard wizard = null;
			String id = wizardElement.getAttribute(ATTR_ID);
			String name = wizardElement.getAttribute(ATTR_NAME);
			String wizardClass = wizardElement.getAttribute(ATTR_WIZARD_CLASS);
			String pagesResFile = wizardElement.getAttribute(ATTR_RESOURCES);

			// Values holding only whitespace count as missing, while resources_file is optional
			// and may stay null.
			if (id == null || id.trim().length() == 0 || name == null || name.trim().length() == 0
					|| wizardClass == null || wizardClass.trim().length() == 0)
				continue;

			// Check that the wizard has pages.
			IConfigurationElement[] pageElements = wizardElement.getChildren(ELMNT_WIZARD_PAGE);
			if (pageElements == null || pageElements.length == 0)
				continue;

			ArrayList<EFXWizardPage> pages = new ArrayList<EFXWizardPage>();

			// Resource path is expected to be without the '.properties' suffix.
			if (pagesResFile != null)
				pagesResFile = pagesResFile.replace(PROPERTIES_SUFFIX, "");

			try {
				// Instantiates the class named in the wizard_class attribute, and a class that
				// does not extend EFXWizard drops the whole wizard without a message.
				Object wizardExtension = wizardElement.createExecutableExtension(ATTR_WIZARD_CLASS);
				if (!(wizardExtension instanceof EFXWizard))
					continue;
				wizard = (EFXWizard) wizardExtension;
				wizard.setName(name);

				if (pagesResFile != null) {
					wizard.setPagesResourcesPath(pagesResFile);
				}
			} catch (CoreException e) {
				// Invalid wizard extension point.
				e.printStackTrace();
				continue;
			}

			for (IConfigurationElement pageElement : pageElements) {
				EFXWizardPage page = null;
				// Reuses the wizard's name variable for the page title, which is safe because the
				// wizard name was already passed to setName.
				name = pageElement.getAttribute(ATTR_NAME);
				String description = pageElement.getAttribute(ATTR_DESCRIPTION);
				String clazz = pageElement.getAttribute(ATTR_WIZARD_PAGE_CLASS);
				String pageFXML = pageElement.getAttribute(ATTR_WIZARD_PAGE_FXML);

				// All four page attributes are required, and a page missing one is left out while
				// its siblings are still processed.
				if (name == null || name.trim().length() == 0 || description == null || description.trim().length() == 0 
						|| clazz == null || clazz.trim().length() == 0 || pageFXML == null || pageFXML.trim().length() == 0)
					continue;
				
				// The contributing bundle's identifier lets a relative FXML path resolve inside
				// the bundle that declared the page.
				String contributorName = pageElement.getNamespaceIdentifier();
				URL fxmlurl = null;
				try {
					fxmlurl = getFXMLURL(contributorName, pageFXML);
				} catch (MalformedURLException e) {
					e.printStackTrace();
					continue;
				}

				try {
					Object pageExtension = pageElement.createExecutableExtension(ATTR_WIZARD_PAGE_CLASS);
					if (!(pageExtension instanceof EFXWizardPage))
						continue;
					page = (EFXWizardPage) pageExtension;
					page.setTitle(name);
					page.setDescription(description);
					page.setFxmlLayoutURL(fxmlurl);
				} catch (CoreException e) {
					// Invalid wizard page extension point.
					e.printStackTrace();
					continue;
				}
				pages.add(page);
			}

			// Only pages that passed every check reach the wizard, in declaration order, so the
			// wizard is registered even if none of its pages remained.
			wizard.addPages(pages.toArray(new EFXWizardPage[pages.size()]));
			// A later element with an id already in the map replaces the earlier wizard.
			wizards.put(id, wizard);
		}

		return wizards;

	}
	
	/**
	 * Returns a {@code URL} of the specified path from the bundle.
	 * 
	 * @param contributorName The identifier of the contributing bundle.
	 * @param path The path of the resource, either relative to the bundle or a
	 *             full {@code platform:} URL.
	 * @return The {@code URL} of the specified path from the bundle.
	 */
	@SuppressWarnings("unused")
	private URL getFXMLURL(String contributorName, String path) throws MalformedURLException {
		StringBuilder bld = new StringBuilder(path);
		// For example, "view/Page.fxml" from bundle "my.bundle" becomes
		// "platform:/plugin/my.bundle/view/Page.fxml", while a value already starting with
		// "platform:" is used unchanged.
		if(!bld.toString().startsWith("platform:")) {
			bld.insert(0, "platform:/plugin/" + contributorName + '/');
		}
		
		// The URL constructor throws MalformedURLException when no handler is registered for the
		// scheme, and the caller then skips the page.
		return new URL(bld.toString());
	}

}
