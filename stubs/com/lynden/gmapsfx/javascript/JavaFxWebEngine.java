/* Stand-in for GMapsFX's JavaFxWebEngine: wraps the WebEngine a map view runs in. */
package com.lynden.gmapsfx.javascript;

import javafx.scene.web.WebEngine;

/**
 * The web engine of a map view.
 */
public class JavaFxWebEngine {

	private final WebEngine engine;

	/**
	 * Wraps the given engine.
	 * 
	 * @param engine The web engine.
	 */
	public JavaFxWebEngine(WebEngine engine) {
		// The engine is only stored: unlike the GMapsFX class, this stub offers no way to run a
		// script through it.
		this.engine = engine;
	}
}
