/* Stand-in host (the e4 workbench with its JavaFX renderer cannot run here): the application context of the
 * Equinox application and of e(fx)clipse, answered from the product declared in plugin.xml. */
package com.pelviza.xbna.host;

import com.pelviza.logger.AppLogger;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.fx.core.app.ApplicationContext;
import org.osgi.framework.Bundle;

/**
 * Context of the running application: its arguments and the branding of its product (the
 * {@code product} element of extension point {@code org.eclipse.core.runtime.products}).
 */
public class HostApplicationContext implements IApplicationContext, ApplicationContext {

	private final IConfigurationElement product;
	private final Map<String, Object> arguments = new HashMap<>();
	private boolean running;

	/**
	 * Creates the context.
	 *
	 * @param product The product element of the extension registry.
	 * @param args The command line arguments of the application.
	 */
	public HostApplicationContext(IConfigurationElement product, String[] args) {
		this.product = product;
		arguments.put(APPLICATION_ARGS, args.clone());
	}

	@Override
	public Map<String, Object> getArguments() {
		return arguments;
	}

	/**
	 * Notes that the application is running. The host shows no platform splash screen, so there
	 * is nothing to take down.
	 */
	@Override
	public synchronized void applicationRunning() {
		if (!running) {
			running = true;
			AppLogger.logInfo("Application " + getBrandingName() + " running.", getClass());
		}
	}

	@Override
	public String getBrandingApplication() {
		return product.getAttribute("application");
	}

	@Override
	public String getBrandingName() {
		return product.getAttribute("name");
	}

	@Override
	public String getBrandingDescription() {
		return product.getAttribute("description");
	}

	@Override
	public String getBrandingId() {
		return product.getDeclaringExtension().getUniqueIdentifier();
	}

	@Override
	public String getBrandingProperty(String key) {
		for (IConfigurationElement property : product.getChildren("property"))
			if (key.equals(property.getAttribute("name")))
				return property.getAttribute("value");
		return null;
	}

	/**
	 * Returns the bundle of the product: none, the host runs no OSGi framework.
	 *
	 * @return {@code null}.
	 */
	@Override
	public Bundle getBrandingBundle() {
		return null;
	}

	/**
	 * Refused: the result may only be set asynchronously by an application whose start returned
	 * {@link IApplicationContext#EXIT_ASYNC_RESULT}, and the host's application does not.
	 */
	@Override
	public void setResult(Object result, IApplication application) {
		throw new IllegalStateException("The application does not return its result asynchronously.");
	}
}
