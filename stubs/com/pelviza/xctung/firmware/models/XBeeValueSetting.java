/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): a firmware AT setting holding a value (types 0, 1, 3). */
package com.pelviza.xctung.firmware.models;

/**
 * A firmware AT setting that holds a value: a text, a number or one of a
 * list of options.
 */
public class XBeeValueSetting extends AbstractXBeeSetting {

	private final int type;

	/**
	 * Creates a new value setting.
	 * 
	 * @param atCommand The two characters AT command.
	 * @param type {@link #TYPE_TEXT}, {@link #TYPE_NUMBER} or {@link #TYPE_COMBO}.
	 * @param name Readable name of the setting.
	 * @param defaultValue Default value, hexadecimal text.
	 * @param currentValue Current value, {@code null} for the default.
	 * @param enabled Whether the setting can be used, {@code null} for yes.
	 * @param visible Whether the setting is shown, {@code null} for yes.
	 */
	public XBeeValueSetting(String atCommand, int type, String name, String defaultValue, String currentValue,
			Boolean enabled, Boolean visible) {
		super(atCommand, name, defaultValue, currentValue, enabled, visible);
		if (type != TYPE_TEXT && type != TYPE_NUMBER && type != TYPE_COMBO)
			throw new IllegalArgumentException("Not a value setting type: " + type);
		this.type = type;
	}

	@Override
	public int getType() {
		return type;
	}

	@Override
	AbstractXBeeSetting copyWithValue(String value) {
		return new XBeeValueSetting(getATCommand(), type, getName(), getDefaultValue(), value, isEnabled(), isVisible());
	}
}
