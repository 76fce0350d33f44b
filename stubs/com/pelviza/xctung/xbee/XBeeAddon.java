/* Stand-in for the maker's network library (com.pelviza.xctung.xbee): entry point of the module operations (dialog
 * listener, serial ports, connections manager). */
package com.pelviza.xctung.xbee;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.listeners.IDialogListener;

import java.util.List;

/**
 * Entry point of the module operations of the library.
 */
public class XBeeAddon {

	private static final XBeeConnectionsManager CONNECTIONS_MANAGER = new XBeeConnectionsManager();
	private static volatile IDialogListener dialogListener;

	private XBeeAddon() {
	}

	/**
	 * Sets how the library asks the user.
	 * 
	 * @param listener The dialog listener.
	 */
	public static void setDialogListener(IDialogListener listener) {
		dialogListener = listener;
	}

	/**
	 * Returns how the library asks the user.
	 * 
	 * @return The dialog listener, {@code null} if none was set.
	 */
	public static IDialogListener getDialogListener() {
		return dialogListener;
	}

	/**
	 * Lists the serial ports on Linux.
	 * 
	 * @return The ports the radio module library reports.
	 * @throws XBeeException if the ports cannot be listed.
	 */
	public static List<XBee.PortInfo> getLinuxPorts() throws XBeeException {
		return XBee.listSerialPortsInfo();
	}

	/**
	 * Returns the manager that shares module connections between processes.
	 * 
	 * @return The connections manager.
	 */
	public static XBeeConnectionsManager getXBeeConnectionsManager() {
		return CONNECTIONS_MANAGER;
	}
}
