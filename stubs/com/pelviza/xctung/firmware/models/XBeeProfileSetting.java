/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): one AT setting stored in a profile. */
package com.pelviza.xctung.firmware.models;

/**
 * An AT setting as stored in a configuration profile: the AT command and its
 * value in hexadecimal text.
 */
public class XBeeProfileSetting {

	private final String atCommand;
	private final String value;

	/**
	 * Creates a new profile setting.
	 * 
	 * @param atCommand The two characters AT command.
	 * @param value The value, hexadecimal text.
	 */
	public XBeeProfileSetting(String atCommand, String value) {
		this.atCommand = atCommand;
		this.value = value;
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
	 * Returns the value of the setting.
	 * 
	 * @return The value, hexadecimal text.
	 */
	public String getValue() {
		return value;
	}
}
