package com.pelviza.xbna.app.models;

import java.util.Objects;

/**
 * This class represents the location of a networkDevice in a map.
 */
public class Location {

	// Variables.
	private double posY;
	private double posX;
	private StaticMap staticMap;
	private MapLayer layer;

	/**
	 * Class constructor. Instantiates a new {@code Location} object with the
	 * provided parameters.
	 * 
	 * @param posY
	 *            The location Google Maps map Y position.
	 * @param posX
	 *            The location Google Maps map X position.
	 */
	public Location(double posY, double posX) {
		// With no static map this is a plain map position.
		this(posY, posX, null, null);
	}
	
	/**
	 * Class constructor. Instantiates a new {@code Location} object with the
	 * provided parameters.
	 * 
	 * @param posY
	 *            The location Google Maps map Y position.
	 * @param posX
	 *            The location Google Maps map X position.
	 * @param staticMap
	 *            The location static map.
	 * @param layer
	 *            The layer where this location is displayed.
	 */
	public Location(double posY, double posX, StaticMap staticMap, MapLayer layer) {
		this.posY = posY;
		this.posX = posX;
		this.staticMap = staticMap;
		this.layer = layer;
	}

	/**
	 * Returns this location's Google Maps map Y position.
	 * 
	 * @return This location's Google Maps map Y position.
	 */
	public double getPosY() {
		return posY;
	}

	/**
	 * Sets this location's Google Maps map Y position.
	 * 
	 * @param posY
	 *            The new location's Google Maps map Y position to set.
	 */
	public void setPosY(double posY) {
		this.posY = posY;
	}

	/**
	 * Returns this location's Google Maps map X position.
	 * 
	 * @return This location's Google Maps map X position.
	 */
	public double getPosX() {
		return posX;
	}

	/**
	 * Sets this location's Google Maps map X position.
	 * 
	 * @param posX
	 *            The new location's Google Maps map X position to set.
	 */
	public void setPosX(double posX) {
		this.posX = posX;
	}

	/**
	 * Returns whether this location is a map position or a static custom position.
	 * 
	 * @return {@code true} if this location is a static location bitmap position, {@code false} otherwise.
	 */
	public boolean isStaticLocation() {
		// A location is static exactly when it holds a static map; the layer is not considered.
		if (staticMap != null) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns this location related static map instance.
	 * 
	 * @return This location static map instance, or {@code null} if it is
	 *         not a static location position.
	 */
	public StaticMap getStaticMap() {
		return staticMap;
	}
	
	/**
	 * Returns the current map layer where this location is displayed on.
	 * 
	 * @return The current map layer where this location is displayed on.
	 */
	public MapLayer getMapLayer() {
	    return layer;
	}

	/**
	 * Sets this location's static map instance.
	 *
	 * @param staticMap The new static map to set in this location.
	 * @param layer The layer where this location is displayed.
	 */
	public void setStaticMap(StaticMap staticMap, MapLayer layer) {
		// Passing null for the map turns this back into a plain map position.
		this.staticMap = staticMap;
		this.layer = layer;
	}

	// Two locations are equal when both positions match.
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Location)) {
			return false;
		}
		Location otherLocation = (Location) obj;
		// Only coordinates are compared, so the same position on different static maps or layers
		// is equal; primitive comparison makes NaN unequal to itself.
		if (posY != otherLocation.getPosY() || posX != otherLocation.getPosX()) {
			return false;
		}

		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same fields equals compares, keeping equal locations in the same hash bucket.
		return Objects.hash(posY, posX);
	}
}
