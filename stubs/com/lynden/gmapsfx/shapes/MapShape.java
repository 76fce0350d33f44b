/* Stand-in for GMapsFX's MapShape: a shape the stand-in map draws in its shape layer. */
package com.lynden.gmapsfx.shapes;

import com.lynden.gmapsfx.javascript.JavascriptObject;
import com.lynden.gmapsfx.javascript.object.GoogleMap;

import javafx.scene.Node;

/**
 * A shape on the map.
 */
public abstract class MapShape extends JavascriptObject {

	protected GoogleMap map;

	/**
	 * Puts the shape on the given map (called by {@link GoogleMap#addMapShape(MapShape)}).
	 * 
	 * @param map The map.
	 */
	public void attach(GoogleMap map) {
		this.map = map;
		map.getShapeLayer().getChildren().add(getNode());
		layout();
	}

	/**
	 * Takes the shape off its map (called by {@link GoogleMap#removeMapShape(MapShape)}).
	 */
	public void detach() {
		if (map != null)
			map.getShapeLayer().getChildren().remove(getNode());
		map = null;
	}

	/**
	 * Returns the node the shape is drawn in.
	 * 
	 * @return The node.
	 */
	protected abstract Node getNode();

	/**
	 * Redraws the shape for the current centre and zoom of its map.
	 */
	public abstract void layout();
}
