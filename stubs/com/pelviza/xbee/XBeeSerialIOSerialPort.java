/* Stand-in for the maker's radio module library (com.pelviza.xbee): the serial port implementation every local
 * module opened by the stand-in uses (selected by XBee.setDefaultInterfaceSerialIO()). */
package com.pelviza.xbee;

/**
 * Serial port implementation of the local modules.
 */
public class XBeeSerialIOSerialPort extends AbstractXBeeSerialPort {

	/**
	 * Creates the port.
	 * 
	 * @param port The port name.
	 * @param parameters The settings of the host side.
	 */
	public XBeeSerialIOSerialPort(String port, XBeeSerialPortParameters parameters) {
		super(port, parameters);
	}
}
