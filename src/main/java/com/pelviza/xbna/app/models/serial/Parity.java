package com.pelviza.xbna.app.models.serial;

/**
 * Enumeration with basic serial connection parity modes.
 *
 */
public enum Parity {

	/**
	 * The values follow the usual serial port numbering, so NONE is 0.
	 */
	NONE(0, "None"),
	/**
	 * The numbers also equal the declaration order. Reordering the constants keeps getValue
	 * unchanged but changes ordinal().
	 */
	ODD(1, "Odd"),
	EVEN(2, "Even"),
	MARK(3, "Mark"),
	SPACE(4, "Space");

	// Private variables.
	private int value;
	private String description;

	/**
	 * Class constructor. Instantiates a new {@code Parity} enum item with the given parameters.
	 * 
	 * @param value The parity mode value. For example: 2.
	 * @param description The parity mode description.
	 */
	private Parity(int value, String description) {
		// The value is fixed per constant. valueOf matches the constant name, such as "EVEN", not
		// the description or the value.
		this.value = value;
		this.description = description;
	}

	/**
	 * Returns the parity mode value.
	 * 
	 * @return The parity mode value (for example: 2). 
	 */
	public int getValue() {
		return this.value;
	}

	/**
	 * Returns the parity mode description.
	 * 
	 * @return The parity mode description.
	 */
	public String getDescription() {
		return this.description;
	}

	/* (non-Javadoc)
	 * @see java.lang.Enum#toString()
	 */
	@Override
	public String toString() {
		// The description is the text shown in the combo box, for example "Even".
		return getDescription();
	}
}
