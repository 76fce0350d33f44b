/* Stand-in for GMapsFX's GoogleMap: a map drawn by JavaFX over the blank page of its GoogleMapView, in the
 * Web-Mercator projection. It keeps centre, zoom and map type (shown in a corner and reported through
 * center_changed, zoom_changed and maptypeid_changed), draws markers and shapes at their positions, pans by
 * dragging, zooms with the wheel, a double click or its zoom buttons, and reports click, dblclick,
 * rightclick and mouseup with the position under the pointer. A drag-and-drop that ends on the surface is
 * reported as a mouseup at the drop point. */
package com.lynden.gmapsfx.javascript.object;

import com.lynden.gmapsfx.GoogleMapView;
import com.lynden.gmapsfx.javascript.JavascriptObject;
import com.lynden.gmapsfx.javascript.PlainJSObject;
import com.lynden.gmapsfx.javascript.event.MapStateEventType;
import com.lynden.gmapsfx.javascript.event.StateEventHandler;
import com.lynden.gmapsfx.javascript.event.UIEventHandler;
import com.lynden.gmapsfx.javascript.event.UIEventType;
import com.lynden.gmapsfx.shapes.MapShape;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.geometry.Point2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;

/**
 * A map shown in a {@link GoogleMapView}.
 */
public class GoogleMap extends JavascriptObject {

	public static final int MIN_ZOOM = 0;
	public static final int MAX_ZOOM = 21;

	private static final double CLICK_TOLERANCE = 3;
	// Margin left around bounds fitted into the view, in pixels.
	private static final double FIT_PADDING = 40;
	private static final Pattern LIGHTNESS = Pattern.compile("'?lightness'?\\s*:\\s*(-?\\d+)");

	private final GoogleMapView view;
	private final Pane shapeLayer = new Pane();
	private final Pane markerLayer = new Pane();
	private final Label statusLabel = new Label();
	private final VBox zoomControls;

	private final List<Marker> markers = new ArrayList<>();
	private final List<MapShape> shapes = new ArrayList<>();
	private final Map<JavascriptObject, Map<UIEventType, List<UIEventHandler>>> uiHandlers = new IdentityHashMap<>();
	private final Map<JavascriptObject, Map<MapStateEventType, List<StateEventHandler>>> stateHandlers = new IdentityHashMap<>();

	// Centre in world coordinates.
	private double centerX = Projection.WORLD_SIZE / 2;
	private double centerY = Projection.WORLD_SIZE / 2;
	private int zoom = 1;
	private MapTypeIdEnum mapType = MapTypeIdEnum.ROADMAP;
	private int lightness = 0;

	// Pan gesture on the surface.
	private double pressX;
	private double pressY;
	private double pressCenterX;
	private double pressCenterY;
	private boolean panning = false;
	private Marker pressedMarker = null;

	/**
	 * Creates the map in the given view.
	 * 
	 * @param view The view showing the map.
	 * @param options The initial options.
	 */
	public GoogleMap(GoogleMapView view, MapOptions options) {
		this.view = view;

		for (Pane layer : new Pane[] { shapeLayer, markerLayer }) {
			// The pointer goes through to the web view, which hands it on (see installSurfaceHandlers).
			layer.setMouseTransparent(true);
			AnchorPane.setTopAnchor(layer, 0.0);
			AnchorPane.setBottomAnchor(layer, 0.0);
			AnchorPane.setLeftAnchor(layer, 0.0);
			AnchorPane.setRightAnchor(layer, 0.0);
		}
		statusLabel.setMouseTransparent(true);
		AnchorPane.setLeftAnchor(statusLabel, 6.0);
		AnchorPane.setBottomAnchor(statusLabel, 4.0);
		zoomControls = new VBox(2, zoomButton("+", 1), zoomButton("\u2212", -1));
		AnchorPane.setRightAnchor(zoomControls, 10.0);
		AnchorPane.setBottomAnchor(zoomControls, 24.0);
		view.getChildren().addAll(shapeLayer, markerLayer, statusLabel, zoomControls);

		installSurfaceHandlers(view.getWebview());
		view.widthProperty().addListener((observable, oldValue, newValue) -> resized());
		view.heightProperty().addListener((observable, oldValue, newValue) -> resized());

		applyOptions(options, false);
		paintSurface();
		relayout();
	}

	/*******************
	 * Map state        *
	 *******************/

	public LatLong getCenter() {
		return Projection.fromWorld(centerX, centerY);
	}

	public void setCenter(LatLong center) {
		GMapPoint world = Projection.toWorld(center);
		setView(world.getX(), world.getY(), zoom, true);
	}

	public void panTo(LatLong center) {
		setCenter(center);
	}

	public int getZoom() {
		return zoom;
	}

	public void setZoom(int zoom) {
		setView(centerX, centerY, zoom, true);
	}

	public MapTypeIdEnum getMapType() {
		return mapType;
	}

	public void setMapType(MapTypeIdEnum mapType) {
		setMapType(mapType, true);
	}

	/**
	 * Applies the options that are set in the given object.
	 * 
	 * @param options The options.
	 */
	public void setOptions(MapOptions options) {
		applyOptions(options, true);
	}

	/**
	 * Returns the visible area.
	 * 
	 * @return The bounds of the visible area.
	 */
	public LatLongBounds getBounds() {
		return new LatLongBounds(fromPixel(0, viewHeight()), fromPixel(viewWidth(), 0));
	}

	public Projection getProjection() {
		return new Projection();
	}

	/**
	 * Centres the map on the bounds with the highest zoom that shows them whole.
	 * 
	 * @param bounds The bounds to show.
	 */
	public void fitBounds(LatLongBounds bounds) {
		if (bounds.isEmpty())
			return;
		GMapPoint northEast = Projection.toWorld(bounds.getNorthEast());
		GMapPoint southWest = Projection.toWorld(bounds.getSouthWest());
		double spanX = northEast.getX() - southWest.getX();
		double spanY = southWest.getY() - northEast.getY();
		double width = Math.max(1, viewWidth() - 2 * FIT_PADDING);
		double height = Math.max(1, viewHeight() - 2 * FIT_PADDING);
		double fit = Math.min(spanX > 0 ? width / spanX : Double.MAX_VALUE, spanY > 0 ? height / spanY : Double.MAX_VALUE);
		int newZoom = fit == Double.MAX_VALUE ? MAX_ZOOM : (int) Math.floor(Math.log(fit) / Math.log(2));
		setView(southWest.getX() + spanX / 2, northEast.getY() + spanY / 2, newZoom, true);
	}

	/**
	 * Pans the map by the least amount that makes the bounds visible.
	 * 
	 * @param bounds The bounds to show.
	 */
	public void panToBounds(LatLongBounds bounds) {
		if (bounds.isEmpty())
			return;
		Point2D northEast = toPixel(bounds.getNorthEast());
		Point2D southWest = toPixel(bounds.getSouthWest());
		double dx = shift(southWest.getX(), northEast.getX(), viewWidth());
		double dy = shift(northEast.getY(), southWest.getY(), viewHeight());
		double scale = Math.pow(2, zoom);
		setView(centerX + dx / scale, centerY + dy / scale, zoom, true);
	}

	/*******************
	 * Overlays         *
	 *******************/

	public void addMarker(Marker marker) {
		if (markers.contains(marker))
			return;
		markers.add(marker);
		marker.attach(this);
	}

	public void removeMarker(Marker marker) {
		if (markers.remove(marker))
			marker.detach();
	}

	public void addMapShape(MapShape shape) {
		if (shape == null || shapes.contains(shape))
			return;
		shapes.add(shape);
		shape.attach(this);
	}

	public void removeMapShape(MapShape shape) {
		if (shape != null && shapes.remove(shape))
			shape.detach();
	}

	/*******************
	 * Events           *
	 *******************/

	public void addUIEventHandler(UIEventType type, UIEventHandler handler) {
		addUIEventHandler(this, type, handler);
	}

	/**
	 * Adds a handler of a pointer event of a marker, a shape or the map.
	 * 
	 * @param target The object the event happens on.
	 * @param type The event type.
	 * @param handler The handler.
	 */
	public void addUIEventHandler(JavascriptObject target, UIEventType type, UIEventHandler handler) {
		uiHandlers.computeIfAbsent(target, key -> new EnumMap<>(UIEventType.class))
				.computeIfAbsent(type, key -> new ArrayList<>()).add(handler);
	}

	public void addStateEventHandler(MapStateEventType type, StateEventHandler handler) {
		addStateEventHandler(this, type, handler);
	}

	/**
	 * Adds a handler of a state change of a marker or the map.
	 * 
	 * @param target The object whose state changes.
	 * @param type The change type.
	 * @param handler The handler.
	 */
	public void addStateEventHandler(JavascriptObject target, MapStateEventType type, StateEventHandler handler) {
		stateHandlers.computeIfAbsent(target, key -> new EnumMap<>(MapStateEventType.class))
				.computeIfAbsent(type, key -> new ArrayList<>()).add(handler);
	}

	/**
	 * Reports a pointer event to the handlers of the target; the event's member {@code latLng} is the given
	 * position.
	 * 
	 * @param target The object the event happened on.
	 * @param type The event type.
	 * @param position The position of the pointer.
	 */
	public void fireUIEvent(JavascriptObject target, UIEventType type, LatLong position) {
		Map<UIEventType, List<UIEventHandler>> byType = uiHandlers.get(target);
		if (byType == null || !byType.containsKey(type))
			return;
		PlainJSObject event = new PlainJSObject();
		event.setMember("latLng", position.getJSObject());
		for (UIEventHandler handler : new ArrayList<>(byType.get(type)))
			handler.handle(event);
	}

	/**
	 * Reports a state change to the handlers of the target.
	 * 
	 * @param target The object whose state changed.
	 * @param type The change type.
	 */
	public void fireStateEvent(JavascriptObject target, MapStateEventType type) {
		Map<MapStateEventType, List<StateEventHandler>> byType = stateHandlers.get(target);
		if (byType == null || !byType.containsKey(type))
			return;
		for (StateEventHandler handler : new ArrayList<>(byType.get(type)))
			handler.handle();
	}

	/*******************
	 * Drawing          *
	 *******************/

	/**
	 * Returns the layer the shapes are drawn in (view coordinates).
	 * 
	 * @return The shape layer.
	 */
	public Pane getShapeLayer() {
		return shapeLayer;
	}

	/**
	 * Returns the layer the markers are drawn in (view coordinates), above the shapes.
	 * 
	 * @return The marker layer.
	 */
	public Pane getMarkerLayer() {
		return markerLayer;
	}

	/**
	 * Returns the pixel of a position, relative to the view's top-left corner.
	 * 
	 * @param position The position.
	 * @return The pixel.
	 */
	public Point2D toPixel(LatLong position) {
		GMapPoint world = Projection.toWorld(position);
		// Of the world's copies side by side, the one nearest to the centre is drawn.
		double dx = world.getX() - centerX;
		if (dx > Projection.WORLD_SIZE / 2)
			dx -= Projection.WORLD_SIZE;
		else if (dx < -Projection.WORLD_SIZE / 2)
			dx += Projection.WORLD_SIZE;
		double scale = Math.pow(2, zoom);
		return new Point2D(dx * scale + viewWidth() / 2, (world.getY() - centerY) * scale + viewHeight() / 2);
	}

	/**
	 * Returns the position of a pixel relative to the view's top-left corner.
	 * 
	 * @param x The horizontal pixel.
	 * @param y The vertical pixel.
	 * @return The position.
	 */
	public LatLong fromPixel(double x, double y) {
		double scale = Math.pow(2, zoom);
		double worldY = Math.max(0, Math.min(Projection.WORLD_SIZE, centerY + (y - viewHeight() / 2) / scale));
		return Projection.fromWorld(centerX + (x - viewWidth() / 2) / scale, worldY);
	}

	private void relayout() {
		for (MapShape shape : shapes)
			shape.layout();
		for (Marker marker : markers)
			marker.layout();
		// This readout of centre, zoom and map type is not shown on a Google map; here it takes
		// the place of the tiles.
		statusLabel.setText(String.format(Locale.ROOT, "%s | zoom %d | %s", getCenter(), zoom, mapType.getName()));
	}

	/**
	 * Paints the page of the view in the colour of the map type, lightened or darkened by the style's
	 * lightness.
	 */
	private void paintSurface() {
		Color base;
		if (mapType == MapTypeIdEnum.SATELLITE || mapType == MapTypeIdEnum.HYBRID)
			base = Color.web("#34402f");
		else if (mapType == MapTypeIdEnum.TERRAIN)
			base = Color.web("#dde6c8");
		else
			base = Color.web("#e5e3df");
		Color color = lightness >= 0 ? base.interpolate(Color.WHITE, lightness / 100.0)
				: base.interpolate(Color.BLACK, -lightness / 100.0);
		WebEngine engine = view.getWebview().getEngine();
		if (engine.getDocument() != null && engine.getDocument().getDocumentElement() != null)
			engine.executeScript(String.format(Locale.ROOT, "document.body.style.backgroundColor='#%02x%02x%02x';",
					Math.round(color.getRed() * 255), Math.round(color.getGreen() * 255), Math.round(color.getBlue() * 255)));
		statusLabel.setTextFill(color.getBrightness() < 0.5 ? Color.WHITE : Color.web("#444444"));
	}

	/*******************
	 * Internals        *
	 *******************/

	private void applyOptions(MapOptions options, boolean notify) {
		LatLong center = options.getProperty("center", LatLong.class);
		Number newZoom = options.getProperty("zoom", Number.class);
		double x = centerX;
		double y = centerY;
		if (center != null) {
			GMapPoint world = Projection.toWorld(center);
			x = world.getX();
			y = world.getY();
		}
		setView(x, y, newZoom == null ? zoom : newZoom.intValue(), notify);

		MapTypeIdEnum type = options.getProperty("mapTypeId", MapTypeIdEnum.class);
		if (type != null)
			setMapType(type, notify);
		Boolean zoomControl = options.getProperty("zoomControl", Boolean.class);
		if (zoomControl != null)
			zoomControls.setVisible(zoomControl);
		String styles = options.getProperty("styles", String.class);
		if (styles != null) {
			Matcher matcher = LIGHTNESS.matcher(styles);
			lightness = matcher.find() ? Math.max(-100, Math.min(100, Integer.parseInt(matcher.group(1)))) : 0;
			paintSurface();
		}
	}

	/**
	 * Moves the map to the given centre (world coordinates) and zoom, and reports what changed.
	 */
	private void setView(double x, double y, int newZoom, boolean notify) {
		double newX = ((x % Projection.WORLD_SIZE) + Projection.WORLD_SIZE) % Projection.WORLD_SIZE;
		double newY = Math.max(0, Math.min(Projection.WORLD_SIZE, y));
		int clampedZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		boolean centerChanged = newX != centerX || newY != centerY;
		boolean zoomChanged = clampedZoom != zoom;
		centerX = newX;
		centerY = newY;
		zoom = clampedZoom;
		if (!centerChanged && !zoomChanged)
			return;
		relayout();
		if (!notify)
			return;
		if (zoomChanged)
			fireStateEvent(this, MapStateEventType.zoom_changed);
		if (centerChanged)
			fireStateEvent(this, MapStateEventType.center_changed);
	}

	private void setMapType(MapTypeIdEnum type, boolean notify) {
		if (type == mapType)
			return;
		mapType = type;
		paintSurface();
		relayout();
		if (notify)
			fireStateEvent(this, MapStateEventType.maptypeid_changed);
	}

	/**
	 * Zooms so that the position under the given pixel stays there.
	 */
	private void zoomAround(double x, double y, int newZoom) {
		LatLong anchor = fromPixel(x, y);
		GMapPoint world = Projection.toWorld(anchor);
		int clampedZoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
		double scale = Math.pow(2, clampedZoom);
		setView(world.getX() - (x - viewWidth() / 2) / scale, world.getY() - (y - viewHeight() / 2) / scale, clampedZoom, true);
	}

	private void resized() {
		relayout();
		fireStateEvent(this, MapStateEventType.resize);
	}

	/**
	 * Handles the pointer on the web view: everything is drawn over it without taking events, so,
	 * as on a map page, every press, drag and click reaches the web view and is given to the marker
	 * or clickable shape under the pointer, or else to the map.
	 */
	private void installSurfaceHandlers(WebView surface) {
		surface.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
			Point2D pixel = new Point2D(event.getX(), event.getY());
			pressX = event.getX();
			pressY = event.getY();
			pressCenterX = centerX;
			pressCenterY = centerY;
			panning = false;
			pressedMarker = event.isPrimaryButtonDown() ? markerAt(pixel) : null;
			if (pressedMarker != null)
				pressedMarker.pressed(pixel);
		});
		surface.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
			if (!event.isPrimaryButtonDown())
				return;
			if (pressedMarker != null) {
				// Pressing a marker never pans the map, even if the marker can't be dragged.
				pressedMarker.dragged(new Point2D(event.getX(), event.getY()));
				return;
			}
			double dx = event.getX() - pressX;
			double dy = event.getY() - pressY;
			if (!panning && Math.hypot(dx, dy) < CLICK_TOLERANCE)
				return;
			panning = true;
			double scale = Math.pow(2, zoom);
			setView(pressCenterX - dx / scale, pressCenterY - dy / scale, zoom, true);
		});
		surface.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
			panning = false;
			Marker marker = pressedMarker;
			pressedMarker = null;
			if (marker != null && marker.released())
				return;
			if (marker == null && markerAt(new Point2D(event.getX(), event.getY())) == null)
				fireUIEvent(this, UIEventType.mouseup, fromPixel(event.getX(), event.getY()));
		});
		surface.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			if (!event.isStillSincePress())
				return;
			Point2D pixel = new Point2D(event.getX(), event.getY());
			LatLong position = fromPixel(pixel.getX(), pixel.getY());
			Marker marker = markerAt(pixel);
			MapShape shape = marker == null ? shapeAt(pixel) : null;
			if (event.getButton() == MouseButton.PRIMARY) {
				if (marker != null) {
					fireUIEvent(marker, UIEventType.click, marker.getPosition());
					if (event.getClickCount() == 2)
						fireUIEvent(marker, UIEventType.dblclick, marker.getPosition());
				} else if (shape != null) {
					fireUIEvent(shape, UIEventType.click, position);
				} else {
					fireUIEvent(this, UIEventType.click, position);
					if (event.getClickCount() == 2) {
						fireUIEvent(this, UIEventType.dblclick, position);
						zoomAround(pixel.getX(), pixel.getY(), zoom + 1);
					}
				}
			} else if (event.getButton() == MouseButton.SECONDARY) {
				fireUIEvent(marker != null ? marker : shape != null ? shape : this, UIEventType.rightclick,
						marker != null ? marker.getPosition() : position);
			}
		});
		surface.addEventFilter(ScrollEvent.SCROLL, event -> {
			event.consume();
			if (event.getDeltaY() != 0)
				zoomAround(event.getX(), event.getY(), zoom + (event.getDeltaY() > 0 ? 1 : -1));
		});
		surface.addEventFilter(DragEvent.DRAG_DROPPED, event -> {
			double x = event.getX();
			double y = event.getY();
			// Reported after the drop's own handlers ran, as the release of the pointer at the drop point.
			Platform.runLater(() -> fireUIEvent(this, UIEventType.mouseup, fromPixel(x, y)));
		});
	}

	/**
	 * Returns the marker drawn on top at the given pixel, {@code null} if there is none.
	 */
	private Marker markerAt(Point2D pixel) {
		Marker found = null;
		// Of markers drawn in the same order, the one added last is on top.
		for (Marker marker : markers) {
			if (marker.contains(pixel) && (found == null || marker.drawingOrder() >= found.drawingOrder()))
				found = marker;
		}
		return found;
	}

	/**
	 * Returns the clickable shape drawn on top at the given pixel, {@code null} if there is none.
	 */
	private MapShape shapeAt(Point2D pixel) {
		MapShape found = null;
		// Of shapes drawn in the same order, the one added last is on top.
		for (MapShape shape : shapes) {
			if (shape.isClickableAt(pixel.getX(), pixel.getY()) && (found == null || shape.drawingOrder() >= found.drawingOrder()))
				found = shape;
		}
		return found;
	}

	private Button zoomButton(String text, int step) {
		Button button = new Button(text);
		button.setFocusTraversable(false);
		button.setPrefWidth(28);
		button.setOnAction(event -> setZoom(zoom + step));
		return button;
	}

	/**
	 * Returns how far to move so that the span [min, max] lies within [0, size]; a span larger than the
	 * view is centred.
	 */
	private static double shift(double min, double max, double size) {
		if (max - min > size)
			return (min + max) / 2 - size / 2;
		if (min < 0)
			return min;
		if (max > size)
			return max - size;
		return 0;
	}

	private double viewWidth() {
		return Math.max(1, view.getWidth());
	}

	private double viewHeight() {
		return Math.max(1, view.getHeight());
	}
}
