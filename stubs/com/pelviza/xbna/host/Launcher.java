/* Stand-in host (the e4 workbench with its JavaFX renderer cannot run here): the launcher, doing what the
 * Eclipse platform and the e4 workbench do to start this program, and no more. */
package com.pelviza.xbna.host;

import com.pelviza.logger.AppLogger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.ContributorFactorySimple;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.EclipseContextFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.internal.workbench.E4XMIResourceFactory;
import org.eclipse.e4.ui.internal.workbench.ModelServiceImpl;
import org.eclipse.e4.ui.model.application.MAddon;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.impl.ApplicationPackageImpl;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.fx.ui.services.startup.StartupProgressTrackerService;
import org.eclipse.fx.ui.services.startup.StartupProgressTrackerService.DefaultProgressState;
import org.eclipse.fx.ui.services.startup.StartupProgressTrackerService.OSGiRV;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Starts the program the way the platform does: the extension registry from {@code plugin.xml}, the
 * preference initializers, {@code platform:} URLs, the splash service, the application context, the
 * lifecycle's {@code @PostContextCreate}, the model's addons and its window. The program ends when
 * it has sent {@code CLOSE_APP} and its window is closed.
 */
public final class Launcher {

	/** Symbolic name of the program's bundle. */
	public static final String PLUGIN_ID = "com.pelviza.xbna.app";

	/** Bundle translating {@code %key} texts of plugin.xml and the model (the bundle's localization). */
	private static final String LOCALIZATION = "bundles.localization";

	/** The program's declarative service registration of its splash screen. */
	private static final String SPLASH_COMPONENT = "OSGI-INF/com.pelviza.xbna.app.splash.xml";

	private static final String BUNDLECLASS_PREFIX = "bundleclass://";

	/** The platform's extension points that the program contributes to. */
	private static final String PLATFORM_EXTENSION_POINTS = "<plugin>"
			+ "<extension-point id=\"products\" name=\"Products\"/>"
			+ "<extension-point id=\"preferences\" name=\"Preferences\"/>"
			+ "</plugin>";

	private Launcher() {
	}

	/**
	 * Starts the program and ends the JVM when the program has ended. When the workbench asked for
	 * a restart, a new JVM starts the program again first.
	 *
	 * @param args The arguments of the application.
	 */
	public static void main(String[] args) {
		int status = 0;
		try {
			HostWorkbench workbench = start(args);
			if (workbench != null) {
				workbench.awaitEnd();
				if (workbench.isRestartRequested())
					relaunch(args);
			}
		} catch (Exception e) {
			AppLogger.logError("The program could not be started.", e, Launcher.class);
			status = 1;
		}
		Platform.exit();
		// Threads the program left running must not keep the JVM alive.
		System.exit(status);
	}

	/**
	 * Starts the program and returns once its window is shown and {@code APP_STARTUP_COMPLETE}
	 * was sent.
	 *
	 * @param args The arguments of the application.
	 *
	 * @return The workbench, or {@code null} if the splash service asked to end at once.
	 *
	 * @throws Exception If the start fails.
	 */
	public static HostWorkbench start(String[] args) throws Exception {
		ClassLoader classLoader = Launcher.class.getClassLoader();
		PlatformURLHandler.install(classLoader);
		ResourceBundle bundle = ResourceBundle.getBundle(LOCALIZATION, Locale.getDefault());
		IExtensionRegistry registry = createRegistry(classLoader, bundle);
		HostApplicationContext applicationContext = new HostApplicationContext(product(registry), args);

		StartupProgressTrackerService startupTracker = createStartupTracker(classLoader);
		if (startupTracker.applicationLaunched(applicationContext) != OSGiRV.CONTINUE)
			return null;
		startJavaFX();

		FutureTask<HostWorkbench> start = new FutureTask<>(() -> {
			startupTracker.stateReached(DefaultProgressState.JAVAFX_INITIALIZED);
			// All initializers run here at once. The platform runs each one only when the default
			// preferences of its bundle are first read.
			runPreferenceInitializers(registry);
			MApplication application = loadModel(classLoader, applicationContext.getBrandingProperty("applicationXMI"));

			IEclipseContext appContext = EclipseContextFactory.create("application");
			IEventBroker eventBroker = new HostEventBroker();
			HostWorkbench workbench = new HostWorkbench(application, eventBroker, bundle);
			appContext.set(IEventBroker.class, eventBroker);
			appContext.set(IExtensionRegistry.class, registry);
			appContext.set(IApplicationContext.class, applicationContext);
			appContext.set(IWorkbench.class, workbench);
			appContext.set(MApplication.class, application);
			appContext.set(EModelService.class, new ModelServiceImpl(appContext));
			application.setContext(appContext);

			Object lifeCycle = ContextInjectionFactory.make(contributionClass(applicationContext.getBrandingProperty("lifeCycleURI")), appContext);
			ContextInjectionFactory.invoke(lifeCycle, PostContextCreate.class, appContext, null);
			for (MAddon addon : application.getAddons())
				addon.setObject(ContextInjectionFactory.make(contributionClass(addon.getContributionURI()), appContext));

			workbench.render();
			startupTracker.stateReached(DefaultProgressState.WORKBENCH_GUI_SHOWN);
			eventBroker.send(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, application);
			return workbench;
		});
		Platform.runLater(start);
		try {
			return start.get();
		} catch (ExecutionException e) {
			throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
		}
	}

	/**
	 * Starts the launcher in a new JVM with the class path of this one, its {@code xbna.*} and
	 * {@code xbee.*} settings and the same arguments.
	 */
	private static void relaunch(String[] args) throws IOException, URISyntaxException {
		List<String> command = new ArrayList<>();
		command.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
		command.add("-cp");
		ClassLoader classLoader = Launcher.class.getClassLoader();
		if (classLoader instanceof URLClassLoader) {
			// Started inside another program (Maven's exec:java): its class path is not the JVM's.
			List<String> paths = new ArrayList<>();
			for (URL url : ((URLClassLoader) classLoader).getURLs())
				paths.add(Paths.get(url.toURI()).toString());
			command.add(String.join(File.pathSeparator, paths));
		} else {
			command.add(System.getProperty("java.class.path"));
		}
		for (String name : System.getProperties().stringPropertyNames())
			if (name.startsWith("xbna.") || name.startsWith("xbee."))
				command.add("-D" + name + "=" + System.getProperty(name));
		command.add(Launcher.class.getName());
		command.addAll(Arrays.asList(args));
		new ProcessBuilder(command).inheritIO().start();
		AppLogger.logInfo("Program started again.", Launcher.class);
	}

	/**
	 * Loads the class a {@code bundleclass://<bundle>/<class>} URI names.
	 *
	 * @param uri The contribution URI.
	 *
	 * @return The class.
	 */
	static Class<?> contributionClass(String uri) {
		if (uri == null || !uri.startsWith(BUNDLECLASS_PREFIX) || uri.indexOf('/', BUNDLECLASS_PREFIX.length()) < 0)
			throw new IllegalArgumentException("Not a bundleclass URI: " + uri);
		try {
			// The bundle part of the URI is ignored, and the class is loaded from this one class
			// loader. The platform loads it from the named bundle.
			return Class.forName(uri.substring(uri.indexOf('/', BUNDLECLASS_PREFIX.length()) + 1), true, Launcher.class.getClassLoader());
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("No class for " + uri, e);
		}
	}

	/**
	 * Creates the extension registry from the platform's extension points and the program's
	 * {@code plugin.xml}, and makes it the default registry.
	 */
	private static IExtensionRegistry createRegistry(ClassLoader classLoader, ResourceBundle bundle) throws IOException {
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(null, token, null);
		registry.addContribution(new ByteArrayInputStream(PLATFORM_EXTENSION_POINTS.getBytes(StandardCharsets.UTF_8)),
				ContributorFactorySimple.createContributor("org.eclipse.core.runtime"), false, "platform", null, token);
		try (InputStream pluginXml = classLoader.getResourceAsStream("plugin.xml")) {
			if (pluginXml == null || !registry.addContribution(pluginXml, ContributorFactorySimple.createContributor(PLUGIN_ID), false,
					"plugin.xml", bundle, token))
				throw new IOException("plugin.xml is missing or not valid.");
		}
		try {
			RegistryFactory.setDefaultRegistryProvider(() -> registry);
		} catch (CoreException e) {
			// Only one default registry may be set in a JVM; a second start keeps the first.
			AppLogger.logError(e.getMessage(), Launcher.class);
		}
		return registry;
	}

	/**
	 * Returns the product element of the registry.
	 */
	private static IConfigurationElement product(IExtensionRegistry registry) {
		for (IConfigurationElement element : registry.getConfigurationElementsFor("org.eclipse.core.runtime.products"))
			if ("product".equals(element.getName()))
				return element;
		throw new IllegalStateException("plugin.xml declares no product.");
	}

	/**
	 * Creates the startup progress tracker the program registers as a declarative service.
	 */
	private static StartupProgressTrackerService createStartupTracker(ClassLoader classLoader) throws Exception {
		Document component;
		try (InputStream in = classLoader.getResourceAsStream(SPLASH_COMPONENT)) {
			if (in == null)
				throw new IOException(SPLASH_COMPONENT + " is missing.");
			component = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		Element provide = (Element) component.getElementsByTagName("provide").item(0);
		if (provide == null || !StartupProgressTrackerService.class.getName().equals(provide.getAttribute("interface")))
			throw new IOException(SPLASH_COMPONENT + " does not provide " + StartupProgressTrackerService.class.getName());
		String className = ((Element) component.getElementsByTagName("implementation").item(0)).getAttribute("class");
		// Only the provide and implementation elements are read, and the class is made with its
		// no-argument constructor. Declarative Services would also inject the component's
		// references and properties and call its activate method, and none of that happens here.
		return (StartupProgressTrackerService) Class.forName(className, true, classLoader).getDeclaredConstructor().newInstance();
	}

	/**
	 * Starts the JavaFX platform, which stays up when its last window closes.
	 */
	private static void startJavaFX() throws InterruptedException {
		CountDownLatch started = new CountDownLatch(1);
		try {
			Platform.startup(started::countDown);
		} catch (IllegalStateException e) {
			// Already running (a second start in the same JVM).
			started.countDown();
		}
		Platform.setImplicitExit(false);
		started.await();
	}

	/**
	 * Runs the preference initializers declared in the registry.
	 */
	private static void runPreferenceInitializers(IExtensionRegistry registry) throws CoreException {
		for (IConfigurationElement element : registry.getConfigurationElementsFor("org.eclipse.core.runtime.preferences"))
			if ("initializer".equals(element.getName()))
				((AbstractPreferenceInitializer) element.createExecutableExtension("class")).initializeDefaultPreferences();
	}

	/**
	 * Loads the application model named by the product's {@code applicationXMI} property
	 * ({@code <bundle>/<path>}).
	 */
	private static MApplication loadModel(ClassLoader classLoader, String applicationXMI) throws IOException {
		// The bundle before the first slash is ignored, and the path is looked up on the class
		// path. The platform reads the model from that bundle.
		String path = applicationXMI.substring(applicationXMI.indexOf('/') + 1);
		URL url = classLoader.getResource(path);
		if (url == null)
			throw new IOException(path + " is missing.");
		ApplicationPackageImpl.init();
		ResourceSet resourceSet = new ResourceSetImpl();
		resourceSet.getResourceFactoryRegistry().getExtensionToFactoryMap().put(Resource.Factory.Registry.DEFAULT_EXTENSION,
				new E4XMIResourceFactory());
		Resource resource = resourceSet.getResource(URI.createURI(url.toString()), true);
		return (MApplication) resource.getContents().get(0);
	}
}
