/* Stand-in for the maker's network library (com.pelviza.xctung.xbee): shares the connection of a module between the
 * processes of the library (returned by XBeeAddon.getXBeeConnectionsManager()). */
package com.pelviza.xctung.xbee;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Shares the connection of a module between processes: the connection a process opens is closed when the last
 * process holding it releases it. A connection that was open before is left open.
 */
public class XBeeConnectionsManager {

	private final Map<XBeeDevice, Set<String>> holders = new HashMap<>();
	private final Set<XBeeDevice> opened = new HashSet<>();

	/**
	 * Takes the connection of a module for a process, opening it if needed.
	 * 
	 * @param device The module.
	 * @param processId The process.
	 * @throws XBeeException if the connection cannot be opened.
	 */
	public synchronized void connectDevice(XBeeDevice device, String processId) throws XBeeException {
		if (!device.isConnected()) {
			device.connect();
			opened.add(device);
		}
		holders.computeIfAbsent(device, key -> new HashSet<>()).add(processId);
	}

	/**
	 * Releases the connection of a module for a process; the connection opened for the processes is closed when
	 * none holds it any more.
	 * 
	 * @param device The module.
	 * @param processId The process.
	 * @param force {@code true} to close the connection opened for the processes even if others hold it.
	 */
	public synchronized void disconnectDevice(XBeeDevice device, String processId, boolean force) {
		Set<String> processes = holders.get(device);
		if (processes != null)
			processes.remove(processId);
		if (force || processes == null || processes.isEmpty()) {
			holders.remove(device);
			if (opened.remove(device))
				device.disconnect();
		}
	}
}
