/* Stand-in for GMapsFX's JavascriptRuntime: remembers the web engine new map objects belong to. The stand-in's
 * objects need no engine, so the choice only matters to callers that read it back. */
package com.lynden.gmapsfx.javascript;

/**
 * Holds the default web engine.
 */
public class JavascriptRuntime {

	private static JavaFxWebEngine defaultWebEngine;

	private JavascriptRuntime() {
	}

	/**
	 * Sets the web engine new map objects belong to.
	 * 
	 * @param engine The web engine.
	 */
	public static void setDefaultWebEngine(JavaFxWebEngine engine) {
		defaultWebEngine = engine;
	}

	/**
	 * Returns the web engine new map objects belong to.
	 * 
	 * @return The web engine, {@code null} if none was set.
	 */
	public static JavaFxWebEngine getDefaultWebEngine() {
		return defaultWebEngine;
	}
}
