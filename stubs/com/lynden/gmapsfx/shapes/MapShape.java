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
	 * Returns whether the shape takes clicks at the given pixel of the view.
	 * 
	 * @param x The horizontal pixel.
	 * @param y The vertical pixel.
	 * @return {@code true} if the shape is clickable and drawn there.
	 */
	public boolean isClickableAt(double x, double y) {
		Node node = getNode();
		return map != null && node.isVisible() && !node.isMouseTransparent() && node.contains(node.parentToLocal(x, y));
	}

	/**
	 * Returns the order the shape is drawn in: shapes with a higher value are drawn above.
	 * 
	 * @return The drawing order (the z-index).
	 */
	public double drawingOrder() {
		return -getNode().getViewOrder();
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
