package com.pelviza.xbna.app.models;

import javafx.beans.property.ReadOnlyDoubleProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.collections.ListChangeListener;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.StackPane;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;

/**
 * Scroll pane that shows its content scaled. The content can be panned with the mouse and zoomed
 * with the mouse wheel or the zoom methods.
 * 
 * <p>When the scale changes, the {@link ConnectionLine}s shown in the content are redrawn for the
 * new scale, and the {@link Scale} transforms of the other children of the content (the markers)
 * are set to the inverse of the scale, so they keep their size on screen.</p>
 */
public class ZoomableScrollPane extends ScrollPane {

	// Constants.
	private static final double MIN_SCALE = 0.1;
	private static final double MAX_SCALE = 10.0;
	private static final double ZOOM_STEP = 1.25;
	// Scale factor per pixel of mouse wheel scrolling (a wheel notch is about 40 pixels).
	private static final double WHEEL_ZOOM_INTENSITY = 0.005;

	// Variables.
	private final Node target;
	private final Group zoomNode;
	private final StackPane outerNode;
	private final ReadOnlyDoubleWrapper scale = new ReadOnlyDoubleWrapper(1.0);

	/**
	 * Class constructor. Instantiates a new {@code ZoomableScrollPane} showing the given content.
	 * 
	 * @param target The content to show.
	 */
	public ZoomableScrollPane(Node target) {
		this.target = target;
		// The scale properties of the content are bound from here on, so setting them directly
		// elsewhere throws.
		target.scaleXProperty().bind(scale);
		target.scaleYProperty().bind(scale);

		// The group takes the size of the scaled content, so the scroll bars follow the zoom. The
		// outer pane centres the content when it is smaller than the visible area.
		zoomNode = new Group(target);
		outerNode = new StackPane(zoomNode);
		outerNode.setOnScroll(event -> {
			// Consumed so the scroll pane does not also scroll on the same wheel event.
			event.consume();
			Bounds viewport = getViewportBounds();
			Point2D origin = visibleOrigin();
			// The point under the mouse is turned into visible-area coordinates, so it stays under
			// the mouse while zooming.
			zoomTo(scale.get() * Math.exp(event.getDeltaY() * WHEEL_ZOOM_INTENSITY),
					new Point2D(event.getX() - origin.getX(), event.getY() - origin.getY()), viewport);
		});
		setContent(outerNode);

		setPannable(true);
		// The outer pane is fitted to the visible area so that it can centre content smaller than
		// that area.
		setFitToWidth(true);
		setFitToHeight(true);
		setHbarPolicy(ScrollBarPolicy.AS_NEEDED);
		setVbarPolicy(ScrollBarPolicy.AS_NEEDED);

		// Runs only when the scale changes. Markers added later keep their Scale transforms as
		// given until the next change.
		scale.addListener((observable, oldValue, newValue) -> applyScale(newValue.doubleValue()));
		// Lines shown again after being hidden were drawn for the scale they had when hidden.
		if (target instanceof Parent) {
			((Parent) target).getChildrenUnmodifiable().addListener((ListChangeListener<Node>) change -> {
				// next() must be called before reading each change, and a change can hold several.
				while (change.next()) {
					for (Node added : change.getAddedSubList()) {
						if (added instanceof ConnectionLine)
							((ConnectionLine) added).updateScale();
					}
				}
			});
		}
	}

	/**
	 * Returns the current scale of the content.
	 * 
	 * @return The current scale (1 is the natural size).
	 */
	public double getScale() {
		return scale.get();
	}

	/**
	 * Returns the property holding the scale of the content.
	 * 
	 * @return The scale property.
	 */
	public ReadOnlyDoubleProperty scaleProperty() {
		return scale.getReadOnlyProperty();
	}

	/**
	 * Zooms in or out one step, keeping the point at the centre of the visible area in place.
	 * 
	 * @param zoomIn {@code true} to zoom in, {@code false} to zoom out.
	 */
	public void zoomCentered(boolean zoomIn) {
		Bounds viewport = getViewportBounds();
		zoomTo(zoomIn ? scale.get() * ZOOM_STEP : scale.get() / ZOOM_STEP,
				new Point2D(viewport.getWidth() / 2, viewport.getHeight() / 2), viewport);
	}

	/**
	 * Scrolls so that the centre of the content is at the centre of the visible area.
	 */
	public void centerImage() {
		centerImage(false);
	}

	/**
	 * Scrolls so that the centre of the content is at the centre of the visible area.
	 * 
	 * @param fitToView {@code true} to also scale the content so that it fits the visible area.
	 */
	public void centerImage(boolean fitToView) {
		Bounds content = target.getLayoutBounds();
		Bounds viewport = getViewportBounds();
		if (fitToView && content.getWidth() > 0 && content.getHeight() > 0) {
			// Fits the whole content. For example, content 2000×1000 in an 800×600 area gives
			// min(0.4, 0.6) = 0.4. Zero-size content is skipped to avoid division by zero.
			setScale(Math.min(viewport.getWidth() / content.getWidth(), viewport.getHeight() / content.getHeight()));
			// Lays out at the new scale before scrolling, so the scroll range is up to date.
			layout();
		}
		// Content bounds are unscaled local coordinates; scrollPointTo converts them through the
		// scene.
		scrollToPoint(new Point2D(content.getMinX() + content.getWidth() / 2, content.getMinY() + content.getHeight() / 2));
	}

	/**
	 * Scrolls so that the given point of the content is at the centre of the visible area (as near as
	 * the scroll range allows).
	 * 
	 * @param point The point, in the coordinates of the content.
	 */
	public void scrollToPoint(Point2D point) {
		Bounds viewport = getViewportBounds();
		scrollPointTo(point, new Point2D(viewport.getWidth() / 2, viewport.getHeight() / 2), viewport);
	}

	/**
	 * Sets the scale, keeping the content point shown at the given place of the visible area in
	 * place.
	 */
	private void zoomTo(double newScale, Point2D viewportPoint, Bounds viewport) {
		Point2D origin = visibleOrigin();
		// The anchor is taken in content coordinates before scaling, because those coordinates do
		// not change with the scale.
		Point2D anchor = target.sceneToLocal(outerNode.localToScene(origin.add(viewportPoint)));
		setScale(newScale);
		// The content must take its new size before the scroll position can be computed.
		layout();
		scrollPointTo(anchor, viewportPoint, viewport);
	}

	/**
	 * Scrolls so that the given content point is shown at the given place of the visible area.
	 */
	private void scrollPointTo(Point2D contentPoint, Point2D viewportPoint, Bounds viewport) {
		Bounds outer = outerNode.getLayoutBounds();
		Point2D point = outerNode.sceneToLocal(target.localToScene(contentPoint));
		// When the content is no larger than the visible area, the scroll value is left alone,
		// since the outer pane centres it.
		double scrollableWidth = outer.getWidth() - viewport.getWidth();
		double scrollableHeight = outer.getHeight() - viewport.getHeight();
		if (scrollableWidth > 0)
			setHvalue(clamp((point.getX() - viewportPoint.getX()) / scrollableWidth, 0, 1) * (getHmax() - getHmin()) + getHmin());
		if (scrollableHeight > 0)
			setVvalue(clamp((point.getY() - viewportPoint.getY()) / scrollableHeight, 0, 1) * (getVmax() - getVmin()) + getVmin());
	}

	/**
	 * Returns the point of the content pane shown at the top-left corner of the visible area.
	 */
	private Point2D visibleOrigin() {
		Bounds outer = outerNode.getLayoutBounds();
		Bounds viewport = getViewportBounds();
		// Inverse of the mapping in scrollPointTo. The offset is 0 when the content fits.
		double x = Math.max(0, outer.getWidth() - viewport.getWidth()) * (getHvalue() - getHmin()) / (getHmax() - getHmin());
		double y = Math.max(0, outer.getHeight() - viewport.getHeight()) * (getVvalue() - getVmin()) / (getVmax() - getVmin());
		return new Point2D(x, y);
	}

	private void setScale(double newScale) {
		// Clamped to 0.1–10, so the inverse scale in applyScale never divides by zero and stays
		// between 0.1 and 10.
		scale.set(clamp(newScale, MIN_SCALE, MAX_SCALE));
	}

	/**
	 * Redraws the connection lines for the new scale and keeps the markers at their size on screen.
	 */
	private void applyScale(double newScale) {
		if (!(target instanceof Parent))
			return;
		for (Node child : ((Parent) target).getChildrenUnmodifiable()) {
			if (child instanceof ConnectionLine) {
				((ConnectionLine) child).updateScale();
				// Lines are redrawn rather than counter-scaled, so their transforms are left
				// untouched.
				continue;
			}
			// Only Scale transforms are changed. At scale 4, a marker's Scale becomes 0.25, so it
			// keeps its size on screen.
			for (Transform transform : child.getTransforms()) {
				if (transform instanceof Scale) {
					((Scale) transform).setX(1.0 / newScale);
					((Scale) transform).setY(1.0 / newScale);
				}
			}
		}
	}

	private static double clamp(double value, double min, double max) {
		return Math.max(min, Math.min(max, value));
	}
}
