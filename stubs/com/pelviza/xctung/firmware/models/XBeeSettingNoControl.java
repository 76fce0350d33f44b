/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): an AT command without a value to keep (e.g. RE). */
package com.pelviza.xctung.firmware.models;

/**
 * A firmware AT command without a value to keep, such as {@code RE}
 * (restore defaults). Its current value is the parameter sent with it.
 */
public class XBeeSettingNoControl extends AbstractXBeeSetting {

	/**
	 * Creates a new command setting.
	 * 
	 * @param atCommand The two characters AT command.
	 * @param name Readable name of the command.
	 * @param defaultValue Default parameter of the command.
	 * @param currentValue Parameter to send, {@code null} for the default.
	 * @param enabled Whether the command can be used, {@code null} for yes.
	 * @param visible Whether the command is shown, {@code null} for yes.
	 */
	public XBeeSettingNoControl(String atCommand, String name, String defaultValue, String currentValue,
			Boolean enabled, Boolean visible) {
		super(atCommand, name, defaultValue, currentValue, enabled, visible);
	}

	@Override
	public int getType() {
		return TYPE_NO_CONTROL;
	}

	@Override
	AbstractXBeeSetting copyWithValue(String value) {
		return new XBeeSettingNoControl(getATCommand(), getName(), getDefaultValue(), value, isEnabled(), isVisible());
	}
}
