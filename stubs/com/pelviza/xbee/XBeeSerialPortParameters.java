/* Stand-in for the maker's radio module library (com.pelviza.xbee): the settings of the host side of a serial port. */
package com.pelviza.xbee;

/**
 * Settings of the host side of a serial port.
 */
public class XBeeSerialPortParameters {

	/** Baud rate, for example 9600. */
	public int baudrate;
	/** Data bits, 7 or 8. */
	public int dataBits;
	/** Stop bits, 1 or 2. */
	public int stopBits;
	/** Parity: 0 none, 1 odd, 2 even, 3 mark, 4 space. */
	public int parity;
	/** Flow control: 0 none, 3 hardware (RTS/CTS), 12 software (Xon/Xoff). */
	public int flowControl;

	/**
	 * Creates the settings.
	 * 
	 * @param baudrate Baud rate.
	 * @param dataBits Data bits.
	 * @param stopBits Stop bits.
	 * @param parity Parity.
	 * @param flowControl Flow control.
	 */
	public XBeeSerialPortParameters(int baudrate, int dataBits, int stopBits, int parity, int flowControl) {
		this.baudrate = baudrate;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
		this.flowControl = flowControl;
	}

	/**
	 * Returns a copy of the settings.
	 * 
	 * @return New settings with the same values.
	 */
	XBeeSerialPortParameters copy() {
		return new XBeeSerialPortParameters(baudrate, dataBits, stopBits, parity, flowControl);
	}

	@Override
	public String toString() {
		return String.format("%d %d%c%d", baudrate, dataBits, parity >= 0 && parity < 5 ? "NOEMS".charAt(parity) : '?',
				stopBits);
	}
}
