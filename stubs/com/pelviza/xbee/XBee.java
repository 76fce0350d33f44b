/* Stand-in for the maker's radio module library (com.pelviza.xbee): the entry point that lists the serial ports and
 * opens the local module; the port and module are the ones of the network description file (see SimulatedNetwork). */
package com.pelviza.xbee;

import com.pelviza.xbee.exceptions.XBeeException;

import java.util.List;

/**
 * Entry point of the library: lists the serial ports and opens the module attached to one.
 */
public class XBee {

	private static volatile boolean serialInterfaceSelected = false;
	private static volatile boolean roleDiscoverable = false;

	/**
	 * A serial port of the system.
	 */
	public static class PortInfo {

		private final String portName;
		private final String description;

		/**
		 * Creates the port information.
		 * 
		 * @param portName The name used to open the port.
		 * @param description What is attached to the port, may be empty.
		 */
		public PortInfo(String portName, String description) {
			this.portName = portName;
			this.description = description == null ? "" : description;
		}

		/**
		 * Returns the port name.
		 * 
		 * @return The name used to open the port.
		 */
		public String getPortName() {
			return portName;
		}

		@Override
		public String toString() {
			return description.isEmpty() ? portName : portName + " - " + description;
		}
	}

	private XBee() {
	}

	/**
	 * Selects the serial port implementation ({@link XBeeSerialIOSerialPort}) for the modules opened from now on.
	 * Modules cannot be opened before an implementation is selected.
	 */
	public static void setDefaultInterfaceSerialIO() {
		serialInterfaceSelected = true;
	}

	/**
	 * Sets whether opening or reading a module also reads its role (from its CE and SM parameters). Without it
	 * the role of the modules is {@code UNKNOWN}.
	 * 
	 * @param discoverable {@code true} to read the roles.
	 */
	public static void setRoleDiscoverable(boolean discoverable) {
		roleDiscoverable = discoverable;
	}

	static boolean isRoleDiscoverable() {
		return roleDiscoverable;
	}

	/**
	 * Lists the serial ports of the system.
	 * 
	 * @return The ports.
	 * @throws XBeeException if the network description file cannot be read.
	 */
	public static List<PortInfo> listSerialPortsInfo() throws XBeeException {
		// In this stub the ports come from the network description file, not from the serial ports
		// the system has.
		return SimulatedNetwork.get().ports();
	}

	/**
	 * Opens the module attached to a port with the given settings of the host side, reading its identity.
	 * 
	 * @param port The port name.
	 * @param parameters The settings of the host side.
	 * @return The local module, {@code null} if no module answers with these settings.
	 * @throws XBeeException if the port cannot be opened.
	 */
	public static XBeeDevice getXBeeDevice(String port, XBeeSerialPortParameters parameters) throws XBeeException {
		return openPort(port).open(port, parameters);
	}

	/**
	 * Searches the module attached to a port trying every combination of the given settings, the first value of
	 * each list first.
	 * 
	 * @param port The port name.
	 * @param baudRates Baud rates to try.
	 * @param dataBits Data bits to try.
	 * @param parities Parities to try.
	 * @param stopBits Stop bits to try.
	 * @param flowControls Flow controls to try.
	 * @return The first module that answers, {@code null} if none does.
	 * @throws XBeeException if the port cannot be opened.
	 */
	public static XBeeDevice getXBeeDevice(String port, int[] baudRates, int[] dataBits, int[] parities,
			int[] stopBits, int[] flowControls) throws XBeeException {
		SimulatedNetwork network = openPort(port);
		for (int baudRate : baudRates)
			for (int data : dataBits)
				for (int parity : parities)
					for (int stop : stopBits)
						for (int flow : flowControls) {
							XBeeDevice device = network.open(port,
									new XBeeSerialPortParameters(baudRate, data, stop, parity, flow));
							if (device != null)
								return device;
						}
		return null;
	}

	private static SimulatedNetwork openPort(String port) throws XBeeException {
		if (!serialInterfaceSelected)
			throw new XBeeException("No serial port implementation is selected.");
		SimulatedNetwork network = SimulatedNetwork.get();
		if (port == null || !network.hasPort(port))
			throw new XBeeException(String.format("The serial port %s does not exist.", port));
		return network;
	}
}
