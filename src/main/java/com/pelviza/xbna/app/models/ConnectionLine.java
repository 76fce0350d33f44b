package com.pelviza.xbna.app.models;

import com.pelviza.xbna.app.utils.MapUtils;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.layout.AnchorPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeType;
import javafx.scene.transform.Rotate;

/**
 * This class represent a the line connecting two XBee device markers and all the logic behind it.
 */
public class ConnectionLine extends Group {
    /**
     * The stroke width used by default when the line is not selected.
     */
    private static final double STROKE_DEFAULT = 1.2;

    /**
     * The stroke width used by the connection line when its is selected.
     */
    private static final double STROKE_SELECTED = 3.5;

    /**
     * The initial stroke value used by the selection line.
     */
    private static final double STROKE_SELECTION = 6.0;

    /**
     * The dash interval used for dash array.
     */
    private static final double DASH_INTERVAL = 3.0;

    /**
     * Base stroke width before zoom; the drawn width is this divided by the pane scale, so the
     * line keeps the same on-screen thickness at any zoom.
     */
    private DoubleProperty lineStrokeProperty = new SimpleDoubleProperty(STROKE_DEFAULT);
    private DoubleProperty angleProperty = new SimpleDoubleProperty(0.0);
    private BooleanProperty selectedProperty = new SimpleBooleanProperty(false);
    private ObjectProperty<Color> colorProperty = new SimpleObjectProperty<Color>(MapUtils.CONNECTION_COLOR_DEFAULT);
    private Line connectionLine;
    private Line selectionLine;
    private ArrowHead sourceHead;
    private ArrowHead destHead;
    private ZoomableScrollPane zoomPane;

    /**
     * Creates a new {@code ConnectionLine} instance from the given parameters.
     * 
     * @param source
     *            The source node of the connection.
     * @param dest
     *            The destination node of the connection.
     * @param zoomableScrollPane
     *            The current visible {@link ZoomableScrollPane} instance.
     */
    public ConnectionLine(Node source, Node dest, ZoomableScrollPane zoomableScrollPane) {
        zoomPane = zoomableScrollPane;

        configureConnectionLine(source, dest);
        configureSelectionLine();
        // The angle must be set before the arrow heads are built, because each head reads it for
        // its initial rotation.
        angleProperty.set(calculateAngle());
        sourceHead = new ArrowHead(this, true);
        sourceHead.draw();
        sourceHead.setVisible(false);
        destHead = new ArrowHead(this, false);
        destHead.draw();
        destHead.setVisible(false);
        // Order sets stacking: the transparent selection line lies over the visible line so it
        // receives clicks, and the arrow heads are drawn on top.
        getChildren().addAll(connectionLine, selectionLine, sourceHead, destHead);

        // Only painted pixels take mouse events, so the empty area of the group's bounding box
        // does not block nodes beneath it.
        this.setPickOnBounds(false);
    }

    /**
     * Configures the line graphical representation.
     * 
     * @param source
     *            The source node of the line connection.
     * @param dest
     *            The destination node of the line connection.
     */
    private void configureConnectionLine(Node source, Node dest) {
        connectionLine = new Line();
        // Check to see if anchor pane, the line must start at the center of its x axis and the bottom of its y axis.
        if (source instanceof AnchorPane && dest instanceof AnchorPane) {
            final AnchorPane sourcePane = (AnchorPane) source;
            final AnchorPane destPane = (AnchorPane) dest;
            connectionLine.startXProperty().bind(sourcePane.layoutXProperty().add(sourcePane.prefWidthProperty().divide(2)));
            connectionLine.startYProperty().bind(sourcePane.layoutYProperty().add(sourcePane.prefHeightProperty()));
            connectionLine.endXProperty().bind(destPane.layoutXProperty().add(destPane.prefWidthProperty().divide(2)));
            connectionLine.endYProperty().bind(destPane.layoutYProperty().add(destPane.prefHeightProperty()));
        } else {
            connectionLine.startXProperty().bind(source.layoutXProperty());
            connectionLine.startYProperty().bind(source.layoutYProperty());
            connectionLine.endXProperty().bind(dest.layoutXProperty());
            connectionLine.endYProperty().bind(dest.layoutYProperty());
        }
        connectionLine.strokeWidthProperty().bind(lineStrokeProperty.divide(zoomPane.scaleProperty()));
        connectionLine.strokeProperty().bind(colorProperty);
        connectionLine.setStrokeLineCap(StrokeLineCap.ROUND);
        connectionLine.setSmooth(true);
        // Any endpoint change recomputes the angle, which the arrow heads listen to in order to
        // reposition themselves.
        connectionLine.startXProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> angleProperty.set(calculateAngle()));
        connectionLine.startYProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> angleProperty.set(calculateAngle()));
        connectionLine.endXProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> angleProperty.set(calculateAngle()));
        connectionLine.endYProperty().addListener((ChangeListener<Object>) (observable, oldValue, newValue) -> angleProperty.set(calculateAngle()));
    }

    /**
     * Configures the line selection area.
     */
    private void configureSelectionLine() {
        // Invisible, wider copy of the line that widens the clickable area while sharing its
        // endpoints.
        selectionLine = new Line();
        selectionLine.startXProperty().bind(connectionLine.startXProperty());
        selectionLine.startYProperty().bind(connectionLine.startYProperty());
        selectionLine.endXProperty().bind(connectionLine.endXProperty());
        selectionLine.endYProperty().bind(connectionLine.endYProperty());
        // Like the visible stroke, divided by scale; at scale 2 the width is 3.0 scene units.
        selectionLine.strokeWidthProperty().bind(Bindings.divide(STROKE_SELECTION, zoomPane.scaleProperty()));
        selectionLine.setStroke(Color.TRANSPARENT);
        selectionLine.setStrokeLineCap(StrokeLineCap.ROUND);
        selectionLine.setSmooth(false);
        selectionLine.setCursor(Cursor.HAND);
    }

    /**
     * Returns the property representing the stroke factor to be used for the line.
     * 
     * @return The property representing the stroke factor to be used for the line.
     * @see {@link #lineStrokeProperty}
     */
    public DoubleProperty lineStrokeProperty() {
        return lineStrokeProperty;
    }

    /**
     * Sets the stroke factor to be used for the line.
     * 
     * @param lineStroke The stroke factor to be set. 
     * @see {@link #lineStrokeProperty}
     */
    public void setLineStroke(final double lineStroke) {
        lineStrokeProperty.set(lineStroke);
    }

    /**
     * Sets the source node of the line connection visible.
     */
    public void showSourceNodeArrow() {
        sourceHead.setVisible(true);
    }

    /**
     * Hides the source node of the line connection.
     */
    public void hideSourceNodeArrow() {
        sourceHead.setVisible(false);
    }

    /**
     * Sets the destination node of the line connection visible.
     */
    public void showDestNodeArrow() {
        destHead.setVisible(true);
    }

    /**
     * Hides the destination node of the line connection.
     */
    public void hideDestNodeArrow() {
        destHead.setVisible(false);
    }

    /**
     * Selects the line.
     * 
     * @see #deselectLine()
     */
    public void selectLine() {
        selectedProperty.set(true);
        lineStrokeProperty.set(STROKE_SELECTED);
    }

    /**
     * Deselects the line.
     * 
     * @see #selectLine()
     */
    public void deselectLine() {
        selectedProperty.set(false);
        lineStrokeProperty.set(STROKE_DEFAULT);
    }

    /**
     * Returns the property representing if the line is selected or not.
     * 
     * @return The property representing if the line is selected.
     * @see {@link #selectedProperty}
     */
    public BooleanProperty selectedProperty() {
        return selectedProperty;
    }

    /**
     * Sets the color used for drawing the line and its arrows.
     * 
     * @param color The color to be used.
     */
    public void setColor(final Color color) {
        colorProperty.set(color);
    }

    /**
     * Returns the property representing the color used for drawing the line.
     * 
     * @return The property representing the color used for drawing the line.
     * @see {@link #colorProperty}
     */
    public ObjectProperty<Color> colorProperty() {
        return colorProperty;
    }

    /**
     * Returns the property for the angle representation.
     * 
     * @return The property for the angle representation.
     * @see {@link #angleProperty}
     */
    public DoubleProperty angleProperty() {
        return angleProperty;
    }

    /**
     * Returns the line representation.
     * 
     * @return The line representation.
     */
    public Line getLine() {
        return connectionLine;
    }

    /**
     * Returns the {@link ZoomableScrollPane} instance where this line is
     * contained.
     * 
     * @return The {@link ZoomableScrollPane} instance where this line is
     *         contained.
     */
    public ZoomableScrollPane getParentPane() {
        return zoomPane;
    }

    /**
     * Sets whether the connection is ready. A connection that is not ready is
     * drawn with a dashed line.
     * 
     * @param connected {@code true} if the connection is ready, {@code false} otherwise.
     */
    public void setConnectionReady(final boolean connected) {
        // One dash value sets equal dash and gap lengths; it is divided by scale so dashes look
        // the same size on screen.
        connectionLine.getStrokeDashArray().clear();
        if (!connected)
            connectionLine.getStrokeDashArray().add(DASH_INTERVAL / zoomPane.getScale());

    }

    /**
     * Redraws the current arrow head and line taking into account the current scale value.
     */
    public void updateScale() {
        sourceHead.draw();
        destHead.draw();
        // Only a dashed line is rebuilt, so a ready connection stays solid.
        if (!connectionLine.getStrokeDashArray().isEmpty()) {
            connectionLine.getStrokeDashArray().clear();
            connectionLine.getStrokeDashArray().add(DASH_INTERVAL / zoomPane.getScale());
        }
    }

    /**
     * Calculates the angle of the line.
     * 
     * @return The angle of the line.
     */
    private double calculateAngle() {
        // Returns degrees with 0 pointing right; a leftward line adds 180, e.g. dx -10 and dy 0
        // gives 180. A vertical line divides by zero, and atan then yields ±90; equal endpoints
        // yield NaN.
        double offset = 0.0;
        double dx = connectionLine.getEndX() - connectionLine.getStartX();
        double dy = connectionLine.getEndY() - connectionLine.getStartY();
        if (dx < 0) {
            offset = 180.0;
        }
        return offset + Math.atan(dy / dx) * 180 / Math.PI;
    }

    /**
     * Arrow drawn on the line extremes indicating the flow of the connection.
     */
    public class ArrowHead extends Path {
        private static final double DEFAULT_LENGTH = 20.0;
        private static final double DEFAULT_WIDTH = 10.0;
        private double x;
        private double y;
        private double length;
        private double width;
        private boolean start;
        private ConnectionLine connectionLine;
        private final Rotate rotate = new Rotate();

        /**
         * Creates a new {@code ArrowHead} instance.
         * 
         * @param connectionLine The line where this arrow will be placed.
         * @param start {@code true} if the arrow will be at the beginning of the line, {@code false} if it will be placed at the end.
         */
        public ArrowHead(final ConnectionLine connectionLine, boolean start) {
            this.length = DEFAULT_LENGTH;
            this.width = DEFAULT_WIDTH;
            this.start = start;
            this.connectionLine = connectionLine;
            // Fill and outline follow the line's colour; the outline width is zero, so only the
            // fill shows.
            fillProperty().bind(connectionLine.colorProperty());
            strokeProperty().bind(connectionLine.colorProperty());
            setStrokeType(StrokeType.CENTERED);
            getTransforms().add(rotate);
            setStrokeWidth(0);
            ChangeListener<Object> follow = (observable, oldValue, newValue) -> {
                setAngle(connectionLine.angleProperty().get());
                if (start) {
                    setCenter(connectionLine.getLine().getStartX(), connectionLine.getLine().getStartY());
                } else {
                    setCenter(connectionLine.getLine().getEndX(), connectionLine.getLine().getEndY());
                }
                draw();
            };
            connectionLine.angleProperty().addListener(follow);
            // Moving an end along the line keeps the angle, so the arrow also follows its own end.
            (start ? connectionLine.getLine().startXProperty() : connectionLine.getLine().endXProperty()).addListener(follow);
            (start ? connectionLine.getLine().startYProperty() : connectionLine.getLine().endYProperty()).addListener(follow);
            // The listener fires only on later changes, so the initial angle and position are
            // applied here once.
            setAngle(connectionLine.angleProperty().get());
            if (start)
                setCenter(connectionLine.getLine().getStartX(), connectionLine.getLine().getStartY());
            else
                setCenter(connectionLine.getLine().getEndX(), connectionLine.getLine().getEndY());
        }

        /**
         * Sets the point where the vertix of the arrow will be drawn.
         * 
         * @param x The x position of the anchor point.
         * @param y The y position of the anchor point.
         */
        public void setCenter(double x, double y) {
            this.x = x;
            this.y = y;
            // Rotation pivots on the tip so the arrow turns around the line's endpoint.
            rotate.setPivotX(x);
            rotate.setPivotY(y);
        }

        /**
         * Sets the length of the arrow.
         * 
         * @param length The length of the arrow.
         */
        public void setLength(double length) {
            this.length = length;
        }

        /**
         * Returns the length of the arrow.
         * 
         * @return The length of the arrow.
         */
        public double getLength() {
            return length;
        }

        /**
         * Sets the width of the arrow.
         * 
         * @param width The width of the arrow.
         */
        public void setWidth(double width) {
            this.width = width;
        }

        /**
         * Sets the rotation angle of the arrow.
         * 
         * @param angle The rotation angle of the arrow.
         */
        public void setAngle(double angle) {
            // The end arrow is turned an extra 180 degrees so it faces the opposite direction to
            // the start arrow.
            if (start)
                rotate.setAngle(angle);
            else
                rotate.setAngle(angle + 180.0);
        }

        /**
         * Draws or re-draws the arrow connection.
         */
        public void draw() {
            getElements().clear();
            // Before rotation the base sits to the right of the tip; at scale 1 the triangle is 20
            // long and 10 wide, shrinking in scene units as zoom grows.
            getElements().add(new MoveTo(x + length / connectionLine.getParentPane().getScale(), y - width / (2 * connectionLine.getParentPane().getScale())));
            getElements().add(new LineTo(x + length / connectionLine.getParentPane().getScale(), y + width / (2 * connectionLine.getParentPane().getScale())));
            getElements().add(new LineTo(x, (y)));
            getElements().add(new ClosePath());
        }
    }
}
