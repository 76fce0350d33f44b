/* Stand-in for GMapsFX's JavascriptRuntime: remembers the web engine new map objects belong to (the stand-in's
 * objects live in Java and need no engine). */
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
		// Only stored. Nothing in this stub reads it back, whereas GMapsFX runs its scripts
		// through this engine.
		defaultWebEngine = engine;
	}
}
