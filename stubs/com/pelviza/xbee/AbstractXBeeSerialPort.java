/* Stand-in for the maker's radio module library (com.pelviza.xbee): the serial port a local module is attached to. */
package com.pelviza.xbee;

/**
 * The serial port a local module is attached to, with the settings of its host side.
 */
public abstract class AbstractXBeeSerialPort {

	private final String port;
	private XBeeSerialPortParameters parameters;

	/**
	 * Creates the port.
	 * 
	 * @param port The port name.
	 * @param parameters The settings of the host side.
	 */
	protected AbstractXBeeSerialPort(String port, XBeeSerialPortParameters parameters) {
		this.port = port;
		this.parameters = parameters;
	}

	/**
	 * Returns the port name.
	 * 
	 * @return The name used to open the port.
	 */
	public String getPort() {
		return port;
	}

	/**
	 * Returns the settings of the host side. Changes made to the returned object take effect once given back
	 * with {@link #setPortParameters(XBeeSerialPortParameters)}.
	 * 
	 * @return The settings.
	 */
	public synchronized XBeeSerialPortParameters getPortParameters() {
		return parameters;
	}

	/**
	 * Sets the settings of the host side, for example after the module's baud rate was changed.
	 * 
	 * @param parameters The settings.
	 */
	public synchronized void setPortParameters(XBeeSerialPortParameters parameters) {
		this.parameters = parameters.copy();
	}

	/**
	 * Returns a copy of the settings the host side uses now.
	 * 
	 * @return The settings.
	 */
	synchronized XBeeSerialPortParameters currentParameters() {
		return parameters.copy();
	}

	@Override
	public String toString() {
		return port + " - " + currentParameters();
	}
}
