package com.pelviza.efx.update;

import com.pelviza.logger.AppLogger;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Creates the application update manager contributed to the
 * {@value #UPDATE_MANAGER_XP} extension point and starts a silent check for updates.
 */
public class UpdateActivator {

	public static final String UPDATE_MANAGER_XP = "com.pelviza.efx.update.updateManager";

	/**
	 * System property holding the address of the update descriptor (a URL or a file path). When it is
	 * empty there is no check.
	 */
	public static final String UPDATE_SITE_PROPERTY = "xbna.update.site";

	private static final String ELMNT_MANAGER = "manager";
	private static final String ATTR_CLASS = "class";

	private UpdateActivator() {
	}

	/**
	 * Creates the update manager from the registry of the given context and starts a silent check for
	 * updates, if an update site is set.
	 * 
	 * @param context The application context; it holds the extension registry.
	 */
	public static void init(IEclipseContext context) {
		// A value made only of spaces counts as unset, so no registry lookup and no check take
		// place.
		String updateSite = System.getProperty(UPDATE_SITE_PROPERTY, "").trim();
		if (updateSite.isEmpty()) {
			AppLogger.logInfo("No update site is set (" + UPDATE_SITE_PROPERTY + "), updates are not checked.", UpdateActivator.class);
			return;
		}

		IExtensionRegistry registry = context.get(IExtensionRegistry.class);
		// Only elements named "manager" are used. The first one whose class creates an
		// AbstractUpdateManager wins, and later contributions are never created.
		for (IConfigurationElement element : registry.getConfigurationElementsFor(UPDATE_MANAGER_XP)) {
			if (!element.getName().equals(ELMNT_MANAGER))
				continue;
			try {
				Object manager = element.createExecutableExtension(ATTR_CLASS);
				// An object of any other type is dropped without a log, and the next contribution
				// is tried.
				if (!(manager instanceof AbstractUpdateManager))
					continue;
				AbstractUpdateManager updateManager = (AbstractUpdateManager) manager;
				updateManager.setUpdateSite(updateSite);
				updateManager.start(true);
				// There is one update manager in the application.
				return;
			} catch (CoreException e) {
				// A contribution that fails to create is logged and skipped. If none succeeds, no
				// update check runs.
				AppLogger.logError("Invalid update manager contribution.", e, UpdateActivator.class);
			}
		}
	}
}
