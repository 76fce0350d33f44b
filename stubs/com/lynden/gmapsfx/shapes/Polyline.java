/* Stand-in for GMapsFX's Polyline: drawn by the stand-in map between the pixels of its path; symbols repeated
 * along it become dash patterns, single symbols (arrows) are drawn at their offset turned along the line.
 * The map reports clicks on a clickable polyline (its stroke, even a transparent one). */
package com.lynden.gmapsfx.shapes;

import com.lynden.gmapsfx.javascript.PlainJSObject;
import com.lynden.gmapsfx.javascript.object.LatLong;
import com.lynden.gmapsfx.javascript.object.MVCArray;
import com.lynden.gmapsfx.javascript.object.Symbol;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.paint.Color;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Translate;

/**
 * A line through a path of positions.
 */
public class Polyline extends MapShape {

	private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)");
	private static final String DEFAULT_COLOR = "#000000";
	private static final double DEFAULT_WEIGHT = 3;

	private final Group node = new Group();

	/**
	 * Creates a polyline with the given options.
	 * 
	 * @param options The polyline options.
	 */
	public Polyline(PolylineOptions options) {
		node.setPickOnBounds(false);
		setOptions(options);
	}

	/**
	 * Applies the options that are set in the given object.
	 * 
	 * @param options The options.
	 */
	public void setOptions(PolylineOptions options) {
		((PlainJSObject) options.getJSObject()).getMembers().forEach(this::setProperty);
		layout();
	}

	public void setPath(MVCArray path) {
		setProperty("path", path);
		layout();
	}

	@Override
	protected Node getNode() {
		return node;
	}

	@Override
	public void layout() {
		node.getChildren().clear();
		if (map == null)
			return;
		List<Point2D> points = new ArrayList<>();
		MVCArray path = getProperty("path", MVCArray.class);
		for (int i = 0; path != null && i < path.getLength(); i++) {
			if (path.getAt(i) instanceof LatLong)
				points.add(map.toPixel((LatLong) path.getAt(i)));
		}
		if (points.size() < 2)
			return;

		Boolean clickable = getProperty("clickable", Boolean.class);
		node.setMouseTransparent(Boolean.FALSE.equals(clickable));
		Number zIndex = getProperty("zIndex", Number.class);
		node.setViewOrder(zIndex == null ? 0 : -zIndex.doubleValue());

		String lineColor = text(getProperty("strokeColor", String.class), DEFAULT_COLOR);
		double lineOpacity = number(getProperty("strokeOpacity", Number.class), 1);
		double lineWeight = number(getProperty("strokeWeight", Number.class), DEFAULT_WEIGHT);
		// The line itself; with an opacity of 0 it is invisible but still clickable.
		node.getChildren().add(line(points, color(lineColor, lineOpacity), lineWeight));

		IconSequence[] icons = getProperty("icons", IconSequence[].class);
		if (icons != null) {
			for (IconSequence sequence : icons)
				drawSequence(sequence, points, lineColor, lineOpacity, lineWeight);
		}
	}

	/**
	 * Draws a symbol sequence: repeated symbols as a dash pattern of the symbol's length, a single symbol
	 * at its offset.
	 */
	private void drawSequence(IconSequence sequence, List<Point2D> points, String lineColor, double lineOpacity,
			double lineWeight) {
		Symbol symbol = sequence.getProperty("icon", Symbol.class);
		String svg = symbol == null ? null : symbol.getProperty("path", String.class);
		if (svg == null)
			return;
		double total = 0;
		for (int i = 1; i < points.size(); i++)
			total += points.get(i).distance(points.get(i - 1));
		String strokeColor = text(symbol.getProperty("strokeColor", String.class), lineColor);
		double strokeOpacity = number(symbol.getProperty("strokeOpacity", Number.class), lineOpacity);
		double strokeWeight = number(symbol.getProperty("strokeWeight", Number.class), lineWeight);

		double repeat = pixels(sequence.getProperty("repeat", String.class), total, 0);
		if (repeat > 0) {
			javafx.scene.shape.Polyline dashes = line(points, color(strokeColor, strokeOpacity), strokeWeight);
			double length = symbolLength(svg);
			if (length <= 0)
				length = strokeWeight;
			if (repeat > length)
				dashes.getStrokeDashArray().addAll(length, repeat - length);
			node.getChildren().add(dashes);
			return;
		}

		// Find the point at the offset and the direction of the line there.
		double offset = Math.max(0, Math.min(total, pixels(sequence.getProperty("offset", String.class), total, total)));
		Point2D at = points.get(points.size() - 1);
		Point2D direction = at.subtract(points.get(points.size() - 2));
		double walked = 0;
		for (int i = 1; i < points.size(); i++) {
			double segment = points.get(i).distance(points.get(i - 1));
			if (walked + segment >= offset && segment > 0) {
				direction = points.get(i).subtract(points.get(i - 1));
				at = points.get(i - 1).add(direction.multiply((offset - walked) / segment));
				break;
			}
			walked += segment;
		}
		SVGPath shape = new SVGPath();
		shape.setContent(svg);
		shape.setFill(color(lineColor, number(symbol.getProperty("fillOpacity", Number.class), 0)));
		if (strokeWeight > 0) {
			shape.setStroke(color(strokeColor, strokeOpacity));
			shape.setStrokeWidth(strokeWeight);
		} else {
			shape.setStroke(null);
		}
		// Symbols point towards their negative y axis, which is turned onto the direction of the line.
		double angle = Math.toDegrees(Math.atan2(direction.getY(), direction.getX())) + 90;
		shape.getTransforms().addAll(new Translate(at.getX(), at.getY()), new Rotate(angle));
		node.getChildren().add(shape);
	}

	private static javafx.scene.shape.Polyline line(List<Point2D> points, Color color, double weight) {
		javafx.scene.shape.Polyline line = new javafx.scene.shape.Polyline();
		for (Point2D point : points)
			line.getPoints().addAll(point.getX(), point.getY());
		line.setFill(null);
		line.setStroke(color);
		line.setStrokeWidth(weight);
		line.setStrokeLineJoin(StrokeLineJoin.ROUND);
		return line;
	}

	/**
	 * Returns the extent of an SVG path along its y axis (the length of a dash symbol).
	 */
	private static double symbolLength(String svg) {
		Matcher matcher = NUMBER.matcher(svg);
		double min = Double.MAX_VALUE;
		double max = -Double.MAX_VALUE;
		boolean isY = false;
		while (matcher.find()) {
			if (isY) {
				double y = Double.parseDouble(matcher.group());
				min = Math.min(min, y);
				max = Math.max(max, y);
			}
			isY = !isY;
		}
		return max >= min ? max - min : 0;
	}

	/**
	 * Converts {@code "50%"} (of the total) or {@code "10px"} / {@code "10"} to pixels.
	 */
	private static double pixels(String value, double total, double fallback) {
		if (value == null || value.trim().isEmpty())
			return fallback;
		String text = value.trim();
		try {
			if (text.endsWith("%"))
				return total * Double.parseDouble(text.substring(0, text.length() - 1).trim()) / 100;
			if (text.endsWith("px"))
				text = text.substring(0, text.length() - 2).trim();
			return Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static Color color(String color, double opacity) {
		try {
			return Color.web(color, Math.max(0, Math.min(1, opacity)));
		} catch (IllegalArgumentException e) {
			return Color.web(DEFAULT_COLOR, Math.max(0, Math.min(1, opacity)));
		}
	}

	private static String text(String value, String fallback) {
		return value == null ? fallback : value;
	}

	private static double number(Number value, double fallback) {
		return value == null ? fallback : value.doubleValue();
	}
}
