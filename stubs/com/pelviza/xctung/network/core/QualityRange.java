/* Stand-in for the maker's network library (com.pelviza.xctung.network.core): a band of link quality values with
 * its name, units and colour. */
package com.pelviza.xctung.network.core;

/**
 * A band of link quality values, from its minimum to its maximum, shown with a name and a colour.
 */
public class QualityRange {

	private final String name;
	private final String units;
	private final int minimum;
	private final int maximum;
	private final int[] rgb;

	/**
	 * Creates a band.
	 * 
	 * @param name The name, unique within a protocol.
	 * @param units The units of the values.
	 * @param minimum The lowest value.
	 * @param maximum The highest value.
	 * @param rgb The red, green and blue components of the colour, 0..255 each.
	 */
	public QualityRange(String name, String units, int minimum, int maximum, int[] rgb) {
		this.name = name;
		this.units = units;
		this.minimum = minimum;
		this.maximum = maximum;
		this.rgb = rgb.clone();
	}

	/**
	 * Returns the name of the band.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return name;
	}

	/**
	 * Returns the units of the values.
	 * 
	 * @return The units.
	 */
	public String getUnits() {
		return units;
	}

	/**
	 * Returns the lowest value of the band.
	 * 
	 * @return The minimum.
	 */
	public int getMinimum() {
		return minimum;
	}

	/**
	 * Returns the highest value of the band.
	 * 
	 * @return The maximum.
	 */
	public int getMaximum() {
		return maximum;
	}

	/**
	 * Returns the colour of the band.
	 * 
	 * @return Red, green and blue, 0..255 each.
	 */
	public int[] getRGB() {
		return rgb.clone();
	}
}
