/* Stand-in for the maker's network library (com.pelviza.xctung.xbee.operations): searches the local modules attached
 * to serial ports, over the xbee stand-in. */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Searches the modules attached to serial ports, trying every combination of the given serial settings on each
 * port, in a background thread.
 */
public class XBeeDeviceDiscovery {

	/**
	 * Receives what the search finds. Called from the search thread.
	 */
	public interface IDeviceDiscoveryListener {

		/**
		 * A module was found; its identity and serial settings are read.
		 * 
		 * @param xbeeDevice The module.
		 */
		void deviceDiscovered(XBeeDevice xbeeDevice);

		/**
		 * A port could not be searched.
		 * 
		 * @param error The reason.
		 */
		void discoveryError(String error);

		/**
		 * The search ended, whether it found modules or not.
		 */
		void discoveryFinished();
	}

	private final List<String> ports;
	private final int[] baudRates;
	private final int[] dataBits;
	private final int[] parities;
	private final int[] stopBits;
	private final int[] flowControls;
	private final IOperationProgressListener progressListener;
	private volatile boolean running = false;

	/**
	 * Creates a search.
	 * 
	 * @param ports The port names.
	 * @param baudRates Baud rates to try.
	 * @param dataBits Data bits to try.
	 * @param parities Parities to try.
	 * @param stopBits Stop bits to try.
	 * @param flowControls Flow controls to try.
	 * @param progressListener Told which port is searched, may be {@code null}.
	 */
	public XBeeDeviceDiscovery(List<String> ports, int[] baudRates, int[] dataBits, int[] parities, int[] stopBits,
			int[] flowControls, IOperationProgressListener progressListener) {
		this.ports = new ArrayList<>(ports);
		this.baudRates = baudRates.clone();
		this.dataBits = dataBits.clone();
		this.parities = parities.clone();
		this.stopBits = stopBits.clone();
		this.flowControls = flowControls.clone();
		this.progressListener = progressListener;
	}

	/**
	 * Starts the search in a background thread and returns at once.
	 * 
	 * @param listener Receives the modules found and the end of the search.
	 */
	public synchronized void discoverDevices(IDeviceDiscoveryListener listener) {
		running = true;
		Thread thread = new Thread(() -> search(listener), "XBee device discovery");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Returns whether the search is running.
	 * 
	 * @return {@code true} from {@link #discoverDevices(IDeviceDiscoveryListener)} until the search ends.
	 */
	public boolean isRunning() {
		return running;
	}

	private void search(IDeviceDiscoveryListener listener) {
		try {
			for (String port : ports) {
				if (progressListener != null)
					progressListener.subTask(String.format("Searching %s...", port));
				try {
					XBeeDevice device = XBee.getXBeeDevice(port, baudRates, dataBits, parities, stopBits, flowControls);
					if (device != null)
						listener.deviceDiscovered(device);
				} catch (XBeeException e) {
					listener.discoveryError(e.getMessage());
				}
			}
		} finally {
			running = false;
			listener.discoveryFinished();
		}
	}
}
