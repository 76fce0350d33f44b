/* Stand-in for the maker's radio module library (com.pelviza.xbee.models): the status a module answers to an AT
 * command. */
package com.pelviza.xbee.models;

/**
 * Status a module answers to an AT command.
 */
public enum ATCommandStatus {

	OK("OK"),
	ERROR("Error"),
	INVALID_COMMAND("Invalid command"),
	INVALID_PARAMETER("Invalid parameter"),
	TX_FAILURE("Transmission failure");

	private final String description;

	private ATCommandStatus(String description) {
		this.description = description;
	}

	/**
	 * Returns the readable text of the status.
	 * 
	 * @return The description.
	 */
	public String getDescription() {
		return description;
	}
}
