/* Stand-in host (the e4 workbench with its JavaFX renderer cannot run here): the handler of the Eclipse
 * platform's platform:/plugin/<bundle>/<path> URLs, answered from the class path. */
package com.pelviza.xbna.host;

import com.pelviza.logger.AppLogger;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;

/**
 * Opens {@code platform:/plugin/<bundle>/<path>} URLs as the class path resource {@code <path>}: the
 * program is one jar, so every bundle's files are on the class path.
 */
public class PlatformURLHandler extends URLStreamHandler {

	/** The protocol handled. */
	public static final String PROTOCOL = "platform";

	private static final String PLUGIN_PREFIX = "/plugin/";

	private final ClassLoader classLoader;

	/**
	 * Creates the handler.
	 *
	 * @param classLoader The class loader whose resources are served.
	 */
	public PlatformURLHandler(ClassLoader classLoader) {
		this.classLoader = classLoader;
	}

	/**
	 * Makes the JVM open {@code platform:} URLs with a new handler. The JVM accepts one handler
	 * factory only, so a second call logs that the handler could not be set.
	 *
	 * @param classLoader The class loader whose resources are served.
	 */
	public static void install(ClassLoader classLoader) {
		try {
			URL.setURLStreamHandlerFactory(protocol -> PROTOCOL.equals(protocol) ? new PlatformURLHandler(classLoader) : null);
		} catch (Error e) {
			AppLogger.logError("The platform: URL handler could not be set: " + e.getMessage(), PlatformURLHandler.class);
		}
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException {
		String path = url.getPath();
		// The bundle name is ignored here. Eclipse searches only that bundle, but this stub
		// answers with any class path resource that has the path.
		int pathStart = path.startsWith(PLUGIN_PREFIX) ? path.indexOf('/', PLUGIN_PREFIX.length()) : -1;
		URL resource = pathStart < 0 ? null : classLoader.getResource(path.substring(pathStart + 1));
		if (resource == null)
			throw new FileNotFoundException(url.toString());
		return resource.openConnection();
	}
}
