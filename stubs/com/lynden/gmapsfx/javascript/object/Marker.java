/* Stand-in for GMapsFX's Marker: drawn by the stand-in map as its icon (or a plain pin when the icon URL can't
 * be loaded) with its label, at its position; the map reports clicks on it and, when it is draggable, drags
 * (dragstart/dragend). */
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.javascript.JavascriptObject;
import com.lynden.gmapsfx.javascript.PlainJSObject;
import com.lynden.gmapsfx.javascript.event.MapStateEventType;

import java.util.HashMap;
import java.util.Map;

import javafx.geometry.Point2D;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

/**
 * A marker on the map. Its anchor (the bottom centre of the icon) sits on its position.
 */
public class Marker extends JavascriptObject {

	private static final double DRAG_TOLERANCE = 3;
	private static final double LABEL_FONT_SIZE = 14;
	// Plain pin used when there is no icon: 18 x 26 pixels, tip at (0, 0).
	private static final String PIN_PATH = "M 0,0 C -2,-7 -9,-11 -9,-17 A 9,9 0 1 1 9,-17 C 9,-11 2,-7 0,0 Z";
	private static final double PIN_WIDTH = 18;
	private static final double PIN_HEIGHT = 26;

	// Icons already loaded, by URL (null when the URL can't be loaded).
	private static final Map<String, Image> ICONS = new HashMap<>();

	private final Group node = new Group();
	private GoogleMap map;

	// Drag in progress, in view pixels.
	private double pressX;
	private double pressY;
	private double grabX;
	private double grabY;
	private boolean dragging = false;

	/**
	 * Creates a marker with the given options.
	 * 
	 * @param options The marker options.
	 */
	public Marker(MarkerOptions options) {
		((PlainJSObject) options.getJSObject()).getMembers().forEach(this::setProperty);
	}

	public LatLong getPosition() {
		return getProperty("position", LatLong.class);
	}

	public void setPosition(LatLong position) {
		setProperty("position", position);
		layout();
	}

	public void setIcon(Icon icon) {
		setProperty("icon", icon);
		refresh();
	}

	public void setLabel(MarkerLabel label) {
		setProperty("label", label);
		refresh();
	}

	public void setOpacity(double opacity) {
		setProperty("opacity", opacity);
		refresh();
	}

	public void setZIndex(int zIndex) {
		setProperty("zIndex", zIndex);
		refresh();
	}

	/**
	 * Puts the marker on the given map.
	 */
	void attach(GoogleMap map) {
		this.map = map;
		map.getMarkerLayer().getChildren().add(node);
		refresh();
	}

	/**
	 * Takes the marker off its map.
	 */
	void detach() {
		if (map != null)
			map.getMarkerLayer().getChildren().remove(node);
		map = null;
	}

	/**
	 * Moves the marker to the pixel of its position.
	 */
	void layout() {
		LatLong position = getPosition();
		if (map == null || position == null) {
			node.setVisible(false);
			return;
		}
		Point2D pixel = map.toPixel(position);
		node.setLayoutX(pixel.getX());
		node.setLayoutY(pixel.getY());
		node.setVisible(true);
	}

	/**
	 * Rebuilds the icon and the label from the current properties.
	 */
	private void refresh() {
		if (map == null)
			return;
		Icon icon = getProperty("icon", Icon.class);
		Image image = icon == null ? null : loadIcon(icon.getProperty("url", String.class));
		Node iconNode;
		double width;
		double height;
		if (image != null) {
			ImageView view = new ImageView(image);
			width = image.getWidth();
			height = image.getHeight();
			view.setX(-width / 2);
			view.setY(-height);
			iconNode = view;
		} else {
			SVGPath pin = new SVGPath();
			pin.setContent(PIN_PATH);
			pin.setFill(Color.web("#ea4335"));
			pin.setStroke(Color.web("#a52714"));
			width = PIN_WIDTH;
			height = PIN_HEIGHT;
			iconNode = pin;
		}
		node.getChildren().setAll(iconNode);

		MarkerLabel label = getProperty("label", MarkerLabel.class);
		String text = label == null ? null : label.getProperty("text", String.class);
		if (text != null && !text.isEmpty()) {
			GMapPoint origin = icon == null ? null : icon.getProperty("labelOrigin", GMapPoint.class);
			double originX = (origin == null ? width / 2 : origin.getX()) - width / 2;
			double originY = (origin == null ? height / 2 : origin.getY()) - height;
			String color = label.getProperty("color", String.class);
			// Numeric CSS weights such as 700 fall back to normal here; Google Maps applies them.
			FontWeight weight = FontWeight.findByName(label.getProperty("fontWeight", String.class));
			Text labelText = new Text(text);
			labelText.setFont(Font.font(Font.getDefault().getFamily(), weight == null ? FontWeight.NORMAL : weight, LABEL_FONT_SIZE));
			labelText.setFill(color == null ? Color.BLACK : Color.web(color));
			labelText.setTextOrigin(VPos.CENTER);
			labelText.setX(originX - labelText.getLayoutBounds().getWidth() / 2);
			labelText.setY(originY);
			node.getChildren().add(labelText);
		}

		Number opacity = getProperty("opacity", Number.class);
		node.setOpacity(opacity == null ? 1 : opacity.doubleValue());
		Number zIndex = getProperty("zIndex", Number.class);
		// Markers without a zIndex all get 0 and keep their adding order here; Google Maps instead
		// draws lower markers in front.
		node.setViewOrder(zIndex == null ? 0 : -zIndex.doubleValue());
		layout();
	}

	/**
	 * Loads (once) the icon at the given URL.
	 * 
	 * @return The image, {@code null} if there is no URL or it can't be loaded.
	 */
	private static Image loadIcon(String url) {
		if (url == null)
			return null;
		return ICONS.computeIfAbsent(url, key -> {
			try {
				Image image = new Image(key);
				return image.isError() ? null : image;
			} catch (IllegalArgumentException e) {
				// Unknown URL scheme or malformed URL: the plain pin is drawn instead.
				return null;
			}
		});
	}

	boolean isDraggable() {
		return Boolean.TRUE.equals(getProperty("draggable", Boolean.class));
	}

	/**
	 * Returns whether the marker is drawn at the given pixel of the view.
	 */
	boolean contains(Point2D pixel) {
		return map != null && node.isVisible() && node.contains(node.parentToLocal(pixel));
	}

	/**
	 * Returns the order the marker is drawn in: markers with a higher value are drawn above.
	 */
	double drawingOrder() {
		return -node.getViewOrder();
	}

	/**
	 * Starts a possible drag: the pointer was pressed on the marker at the given pixel.
	 */
	void pressed(Point2D pixel) {
		dragging = false;
		pressX = pixel.getX();
		pressY = pixel.getY();
		Point2D anchor = map.toPixel(getPosition());
		grabX = anchor.getX() - pixel.getX();
		grabY = anchor.getY() - pixel.getY();
	}

	/**
	 * Moves the marker with the pointer, once it moved far enough to be a drag.
	 */
	void dragged(Point2D pixel) {
		if (map == null || !isDraggable())
			return;
		if (!dragging) {
			if (Math.hypot(pixel.getX() - pressX, pixel.getY() - pressY) < DRAG_TOLERANCE)
				return;
			dragging = true;
			map.fireStateEvent(this, MapStateEventType.dragstart);
		}
		setPosition(map.fromPixel(pixel.getX() + grabX, pixel.getY() + grabY));
	}

	/**
	 * Ends a drag, if there is one.
	 * 
	 * @return {@code true} if the marker was dragged.
	 */
	boolean released() {
		if (!dragging)
			return false;
		dragging = false;
		if (map != null)
			map.fireStateEvent(this, MapStateEventType.dragend);
		return true;
	}
}
