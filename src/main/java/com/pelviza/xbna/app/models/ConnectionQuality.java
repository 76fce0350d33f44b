package com.pelviza.xbna.app.models;

import com.pelviza.xctung.network.core.QualityRange;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.paint.Color;

/**
 * This class represents the configuration of a XBee Quality Range.
 */
public class ConnectionQuality {

    private StringProperty nameProperty = new SimpleStringProperty("");
    private StringProperty unitsProperty = new SimpleStringProperty("");
    private IntegerProperty maximumProperty = new SimpleIntegerProperty();
    private IntegerProperty minimumProperty = new SimpleIntegerProperty();

    private ObjectProperty<Color> colorProperty = new SimpleObjectProperty<>();

    /**
     * Creates a new {@code ConnectionQuality} instance with the given quality range.
     * 
     * @param range The quality range containing the configuration of the connection quality.
     */
    public ConnectionQuality(QualityRange range) {
        // Colour channels from the range are 0 to 255 and are scaled to 0..1, e.g. 255 becomes
        // 1.0; alpha is fully opaque. Each channel must stay in that range or Color throws.
        this(range.getName(), range.getUnits(), range.getMaximum(), range.getMinimum(), new Color(range.getRGB()[0] / 255.0, range.getRGB()[1] / 255.0, range.getRGB()[2] / 255.0, 1));
    }

    /**
     * Creates a new {@code ConnectionQuality} instance with the provided
     * parameters.
     * 
     * @param name
     *            The name of the connection quality.
     * @param units
     *            The units included in the range.
     * @param maximum
     *            The maximum value for the range.
     * @param minimum
     *            The minimum value for the range.
     * @param color
     *            The color that represents the range.
     */
    public ConnectionQuality(String name, String units, int maximum, int minimum, Color color) {
        this.nameProperty.set(name);
        this.unitsProperty.set(units);
        this.maximumProperty.set(maximum);
        this.minimumProperty.set(minimum);
        this.colorProperty.set(color);
    }

    /**
     * Returns the observable name property.
     * 
     * @return The observable name property.
     */
    public StringProperty nameProperty() {
        return nameProperty;
    }

    /**
     * Returns the quality range name.
     * 
     * @return The quality range name.
     */
    public String getName() {
        return nameProperty.get();
    }

    /**
     * Sets the quality range name.
     * 
     * @param name
     *            The quality range name.
     */
    public void setName(final String name) {
        this.nameProperty.set(name);
    }

    /**
     * Returns the observable units property.
     * <p>
     * Units property holds how the quality range values should be
     * interpreted.
     * 
     * @return The observable units property.
     */
    public StringProperty unitsProperty() {
        return unitsProperty;
    }

    /**
     * Returns the quality range units.
     * <p>
     * Units property holds how the quality range values should be
     * interpreted.
     * 
     * @return The quality range units.
     */
    public String getUnits() {
        return unitsProperty.get();
    }

    /**
     * Sets the quality range units.
     * <p>
     * Units property holds how the quality range values should be
     * interpreted.
     * 
     * @param units
     *            The quality range units.
     */
    public void setUnits(final String units) {
        this.unitsProperty.set(units);
    }

    /**
     * Returns the observable maximum property.
     * <p>
     * The maximum property holds the highest value admitted in the quality
     * range.
     * 
     * @return The observable maximum property.
     */
    public IntegerProperty maximumProperty() {
        return maximumProperty;
    }

    /**
     * Returns the quality range maximum value.
     * <p>
     * The maximum property holds the highest value admitted in the quality
     * range.
     * 
     * @return The quality range maximum value.
     */
    public int getMaximum() {
        return maximumProperty.get();
    }

    /**
     * Sets the quality range maximum value.
     * <p>
     * The maximum property holds the highest value admitted in the quality
     * range.
     * 
     * @param maximum
     *            The quality range maximum value.
     */
    public void setMaximum(final int maximum) {
        this.maximumProperty.set(maximum);
    }

    /**
     * Returns the observable minimum property.
     * <p>
     * The minimum property holds the lowest value admitted in the quality
     * range.
     * 
     * @return The observable minimum property.
     */
    public IntegerProperty minimumProperty() {
        return minimumProperty;
    }

    /**
     * Returns the quality range minimum value.
     * <p>
     * The minimum property holds the lowest value admitted in the quality
     * range.
     * 
     * @return The quality range minimum value.
     */
    public int getMinimum() {
        return minimumProperty.get();
    }

    /**
     * Sets the quality range minimum value.
     * <p>
     * The minimum property holds the lowest value admitted in the quality
     * range.
     * 
     * @param minimum
     *            The quality range minimum value.
     */
    public void setMinimum(final int minimum) {
        this.minimumProperty.set(minimum);
    }

    /**
     * Returns the observable color property.
     * <p>
     * The color property holds the color that represents the quality range.
     * 
     * @return The observable color property.
     */
    public ObjectProperty<Color> colorProperty() {
        return colorProperty;
    }

    /**
     * Returns the quality range color.
     * <p>
     * The color property holds the color that represents the quality range.
     * 
     * @return The quality range color.
     */
    public Color getColor() {
        return colorProperty.get();
    }

    /**
     * Sets the quality range color.
     * <p>
     * The color property holds the color that represents the quality range.
     * 
     * @param color
     *            The quality range color.
     */
    public void setColor(final Color color) {
        this.colorProperty.set(color);
    }
}
