/* Stand-in for the maker's network library (com.pelviza.xctung.xbee.operations): over-the-air firmware update of a remote module through the local one. */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Set;

/**
 * Updates the firmware of a remote module over the air, using the local
 * module as updater. The caller connects the local module through the
 * connections manager under the process id
 * {@code "Remote Firmware Update for <remote address>"}; the updater
 * releases it when the update succeeds.
 */
public class RemoteFirmwareUpdater {

	/** Connections manager process id of a remote update; the argument is the remote address. */
	private static final String PROCESS_ID = "Remote Firmware Update for %s";
	/** Log line naming the updater node. */
	private static final String LOG_UPDATER = "Using node '%s' as updater.";

	/** Time to send a block over the air, in milliseconds. */
	private static final long BLOCK_TIME = 90;
	/** Time the remote module needs to restart and join its network again after the update, in milliseconds. */
	private static final long RESTART_TIME = 4000;
	/** Time between two reads of the firmware version after the update, in milliseconds. */
	private static final long POLL_TIME = 500;

	/** Protocols whose modules update their firmware over the air. */
	private static final Set<XBeeProtocol> OTA_PROTOCOLS = EnumSet.of(XBeeProtocol.ZIGBEE, XBeeProtocol.SMART_ENERGY,
			XBeeProtocol.DIGI_MESH, XBeeProtocol.DIGI_POINT);

	private final XBeeDevice localDevice;
	private final XBeeDevice remoteDevice;
	private final ArrayList<XBeeDevice> remoteDevices;
	private final XBeeFirmware firmware;
	private final int timeout;
	private final IOperationProgressListener listener;
	private DeviceRecoverer recoverer;

	/**
	 * Creates a new remote firmware updater.
	 * 
	 * @param localDevice The local module, used as updater.
	 * @param remoteDevice The remote module to update.
	 * @param recoverer Recoverer to use when the remote module must be reset
	 *                  by hand, {@code null} to create one when needed.
	 * @param remoteDevices All the remote modules of the network; the module
	 *                      to update must be one of them.
	 * @param firmware The firmware to flash.
	 * @param timeout Longest wait for the remote module to answer with the new
	 *                firmware once it restarted, in milliseconds.
	 * @param listener The progress listener.
	 */
	public RemoteFirmwareUpdater(XBeeDevice localDevice, XBeeDevice remoteDevice, DeviceRecoverer recoverer,
			ArrayList<XBeeDevice> remoteDevices, XBeeFirmware firmware, int timeout, IOperationProgressListener listener) {
		this.localDevice = localDevice;
		this.remoteDevice = remoteDevice;
		this.recoverer = recoverer;
		this.remoteDevices = remoteDevices;
		this.firmware = firmware;
		this.timeout = timeout;
		this.listener = listener;
	}

	/**
	 * Returns whether the local module can update remote modules over the air:
	 * it runs in API mode a protocol that supports it.
	 * 
	 * @param localDevice The local module, may be {@code null}.
	 * @return {@code true} if it can.
	 */
	public static boolean isFirmwareUpdateSupported(XBeeDevice localDevice) {
		return localDevice != null && localDevice.getMode() == XBeeMode.API
				&& OTA_PROTOCOLS.contains(localDevice.getXBeeProtocol());
	}

	/**
	 * Returns whether a module can be updated through the local module: the
	 * local module itself (over its serial port) or a remote module of the
	 * same protocol.
	 * 
	 * @param localDevice The local module, may be {@code null}.
	 * @param device The module to update, may be {@code null}.
	 * @return {@code true} if it can.
	 */
	public static boolean isFirmwareUpdateSupported(XBeeDevice localDevice, XBeeDevice device) {
		if (device == null || !isFirmwareUpdateSupported(localDevice))
			return false;
		return !device.isRemote() || device.getXBeeProtocol() == localDevice.getXBeeProtocol();
	}

	/**
	 * Flashes the firmware into the remote module and waits until it answers
	 * with the new version. On success the connection of the local module
	 * taken for the update is released.
	 * 
	 * @return {@code true} when the remote module runs the new firmware.
	 * @throws XBeeException if the update is not possible, the module refuses
	 *                       the firmware or does not answer with the new
	 *                       version; the connection is then left to the
	 *                       caller to release.
	 */
	public boolean updateRemoteFirmware() throws XBeeException {
		if (!isFirmwareUpdateSupported(localDevice, remoteDevice))
			throw new XBeeException("The local module cannot update this module over the air.");
		if (!isInNetwork())
			throw new XBeeException(String.format("The module %s is not part of the network.", remoteDevice.getAddressString()));
		FirmwareUpdater.checkFirmware(remoteDevice, firmware);

		listener.startProgress(FirmwareUpdater.TASK_UPDATE, false);
		String updaterName = localDevice.getNodeIdentifier();
		listener.addLogLine(String.format(LOG_UPDATER,
				updaterName == null || updaterName.trim().isEmpty() ? localDevice.getAddressString() : updaterName.trim()));
		listener.startUpdate();
		FirmwareUpdater.transfer(remoteDevice, firmware, listener, BLOCK_TIME);

		listener.subTask(FirmwareUpdater.SUBTASK_VERIFY);
		FirmwareUpdater.sleep(RESTART_TIME);
		String version = waitForVersion(timeout);
		if (version == null) {
			if (recoverer == null)
				recoverer = new DeviceRecoverer(remoteDevice, listener);
			FirmwareUpdater.recover(recoverer, FirmwareUpdater.RECOVERY_TIMEOUT);
			version = waitForVersion(timeout);
		}
		FirmwareUpdater.checkVersion(firmware, version);

		XBeeAddon.getXBeeConnectionsManager().disconnectDevice(localDevice,
				String.format(PROCESS_ID, remoteDevice.getAddressString()), false);
		listener.finishUpdate();
		listener.done();
		listener.finishProgress();
		return true;
	}

	/**
	 * Returns whether the remote module is one of the network's modules.
	 * 
	 * @return {@code true} if it is.
	 */
	private boolean isInNetwork() {
		if (remoteDevices == null)
			return false;
		for (XBeeDevice device : remoteDevices)
			if (device != null && device.getAddressString().equals(remoteDevice.getAddressString()))
				return true;
		return false;
	}

	/**
	 * Reads the firmware version of the remote module until it is the new
	 * one or the time runs out.
	 * 
	 * @param waitTime Longest wait, in milliseconds.
	 * @return The last version read, {@code null} if the module never answered.
	 * @throws XBeeException if the thread is interrupted.
	 */
	private String waitForVersion(long waitTime) throws XBeeException {
		long deadline = System.currentTimeMillis() + waitTime;
		String version = null;
		while (true) {
			try {
				version = remoteDevice.readParameter(FirmwareUpdater.PARAM_VR);
				if (FirmwareUpdater.sameVersion(firmware.getFirmwareVersion(), version))
					return version;
			} catch (XBeeException e) {
				// The module is still restarting.
			}
			if (System.currentTimeMillis() >= deadline)
				return version;
			FirmwareUpdater.sleep(POLL_TIME);
		}
	}
}
