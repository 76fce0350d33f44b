/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): an AT setting of a firmware, with its current value. */
package com.pelviza.xctung.firmware.models;

/**
 * An AT setting defined by a firmware, holding a current value (hexadecimal
 * text) that is read from or written to a module.
 * 
 * <p>Setting types: {@link #TYPE_TEXT}, {@link #TYPE_NUMBER} and
 * {@link #TYPE_COMBO} hold a value; {@link #TYPE_NO_CONTROL} is a command
 * without a value to keep (for example {@code RE}).</p>
 */
public abstract class AbstractXBeeSetting {

	/** Setting whose value is a text. */
	public static final int TYPE_TEXT = 0;
	/** Setting whose value is a number. */
	public static final int TYPE_NUMBER = 1;
	/** Command without a value to keep. */
	public static final int TYPE_NO_CONTROL = 2;
	/** Setting whose value is one of a list of options. */
	public static final int TYPE_COMBO = 3;

	private final String atCommand;
	private final String name;
	private final String defaultValue;
	private final boolean enabled;
	private final boolean visible;
	private String currentValue;

	/**
	 * Creates a new setting.
	 * 
	 * @param atCommand The two characters AT command.
	 * @param name Readable name of the setting.
	 * @param defaultValue Default value of the setting in the firmware.
	 * @param currentValue Current value, {@code null} to start with the
	 *                     default value.
	 * @param enabled Whether the setting can be used, {@code null} for yes.
	 * @param visible Whether the setting is shown, {@code null} for yes.
	 */
	protected AbstractXBeeSetting(String atCommand, String name, String defaultValue, String currentValue,
			Boolean enabled, Boolean visible) {
		this.atCommand = atCommand;
		this.name = name;
		this.defaultValue = defaultValue;
		this.currentValue = currentValue != null ? currentValue : defaultValue;
		this.enabled = enabled == null || enabled;
		this.visible = visible == null || visible;
	}

	/**
	 * Returns the AT command of the setting.
	 * 
	 * @return The AT command.
	 */
	public String getATCommand() {
		return atCommand;
	}

	/**
	 * Returns the current value of the setting.
	 * 
	 * @return The current value, hexadecimal text.
	 */
	public String getCurrentValue() {
		return currentValue;
	}

	/**
	 * Sets the current value of the setting.
	 * 
	 * @param value The new value, hexadecimal text.
	 */
	public void setCurrentValue(String value) {
		this.currentValue = value;
	}

	/**
	 * Returns whether the setting can be used.
	 * 
	 * @return {@code true} if the setting is enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * Returns whether the setting is shown.
	 * 
	 * @return {@code true} if the setting is visible.
	 */
	public boolean isVisible() {
		return visible;
	}

	/**
	 * Returns the type of the setting.
	 * 
	 * @return One of the {@code TYPE_} constants.
	 */
	public abstract int getType();

	/**
	 * Returns a copy of this setting holding the given current value.
	 * 
	 * @param value The current value of the copy.
	 * @return The copy.
	 */
	abstract AbstractXBeeSetting copyWithValue(String value);

	String getName() {
		return name;
	}

	String getDefaultValue() {
		return defaultValue;
	}

	@Override
	public String toString() {
		return name == null || name.isEmpty() ? atCommand : atCommand + " (" + name + ")";
	}
}
