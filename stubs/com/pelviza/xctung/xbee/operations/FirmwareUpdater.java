/* Stand-in for the maker's network library (com.pelviza.xctung.xbee.operations): firmware update of the local module over its serial port. */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Updates the firmware of the local module. The firmware image is sent in
 * blocks, reported through the listener as the task
 * {@value #TASK_UPDATE} with one unit of work per block, and the module then
 * runs the new firmware version.
 */
public class FirmwareUpdater {

	/** Name of the progress task of the firmware transfer. */
	static final String TASK_UPDATE = "Updating XBee radio firmware...";
	/** Progress subtask of the firmware transfer, with the percentage. */
	private static final String SUBTASK_PROGRAMMING = "Programming module:    %d%%";
	/** Progress subtask of the check after the transfer. */
	static final String SUBTASK_VERIFY = "Verifying firmware version...";

	/** Number of blocks of a firmware image. */
	static final int BLOCKS = 64;
	/** Time to send a block over the serial port, in milliseconds. */
	private static final long BLOCK_TIME = 25;
	/** Longest wait for a manual reset of the module, in milliseconds. */
	static final long RECOVERY_TIMEOUT = 120000;

	/** Parameter holding the firmware version. */
	static final String PARAM_VR = "VR";

	private final XBeeDevice device;
	private final XBeeFirmware firmware;
	private final IOperationProgressListener listener;
	private final IPreferencesListener preferences;
	private DeviceRecoverer recoverer;

	/**
	 * Creates a new local firmware updater.
	 * 
	 * @param device The local module.
	 * @param recoverer Recoverer to use when the module must be reset by
	 *                  hand, {@code null} to create one when needed.
	 * @param firmware The firmware to flash.
	 * @param listener The progress listener.
	 * @param preferences The preferences; the module initialization time is
	 *                    waited after the transfer.
	 */
	public FirmwareUpdater(XBeeDevice device, DeviceRecoverer recoverer, XBeeFirmware firmware,
			IOperationProgressListener listener, IPreferencesListener preferences) {
		this.device = device;
		this.recoverer = recoverer;
		this.firmware = firmware;
		this.listener = listener;
		this.preferences = preferences;
	}

	/**
	 * Flashes the firmware into the local module.
	 * 
	 * @param verify {@code true} to read the firmware version back from the
	 *               module afterwards and fail if it is not the new one.
	 * @return {@code true} if the module runs the new firmware.
	 * @throws XBeeException if the firmware does not fit the module, the
	 *                       module refuses it or does not answer afterwards.
	 */
	public boolean updateLocalFirmware(boolean verify) throws XBeeException {
		if (device == null)
			throw new XBeeException("There is no local module to update.");
		checkFirmware(device, firmware);
		listener.startProgress(TASK_UPDATE, false);
		listener.startUpdate();
		transfer(device, firmware, listener, BLOCK_TIME);
		int initTime = preferences != null ? preferences.getModemInitTimePreference() : 0;
		if (initTime > 0)
			sleep(initTime);
		if (verify) {
			listener.subTask(SUBTASK_VERIFY);
			String version;
			try {
				version = device.readParameter(PARAM_VR);
			} catch (XBeeException e) {
				if (recoverer == null)
					recoverer = new DeviceRecoverer(device, listener);
				recover(recoverer, RECOVERY_TIMEOUT);
				version = device.readParameter(PARAM_VR);
			}
			checkVersion(firmware, version);
		}
		listener.finishUpdate();
		listener.done();
		listener.finishProgress();
		return true;
	}

	/**
	 * Checks that a firmware can be flashed into a module: same protocol and
	 * a compatible hardware version.
	 * 
	 * @param device The module.
	 * @param firmware The firmware.
	 * @throws XBeeException with a readable message if it cannot.
	 */
	static void checkFirmware(XBeeDevice device, XBeeFirmware firmware) throws XBeeException {
		if (firmware == null)
			throw new XBeeException("There is no firmware to flash.");
		if (firmware.getProtocol() != device.getXBeeProtocol())
			throw new XBeeException(String.format("The firmware %s is for %s modules, but the module runs %s.",
					firmware.getFirmwareVersion(), firmware.getProtocol().getDescription(),
					device.getXBeeProtocol() == null ? "an unknown protocol" : device.getXBeeProtocol().getDescription()));
		List<Integer> compatible = firmware.getCompatibleHardwareVersions();
		if (compatible.isEmpty())
			return;
		HardwareVersion hardware = device.getHardwareVersion();
		if (hardware == null || !compatible.contains(hardware.getValue()))
			throw new XBeeException(String.format("The firmware %s does not fit the module's hardware (%s); it runs on hardware %s.",
					firmware.getFirmwareVersion(),
					hardware == null ? "unknown" : String.format("0x%02X", hardware.getValue()),
					compatible.stream().map(v -> String.format("0x%02X", v)).collect(Collectors.joining(", "))));
	}

	/**
	 * Sends the firmware image to a module in blocks and installs it,
	 * reporting the task {@value #TASK_UPDATE} with one unit of work per
	 * block. The last unit is reported once the module took the firmware.
	 * 
	 * @param device The module.
	 * @param firmware The firmware.
	 * @param listener The progress listener.
	 * @param blockTime Time to send a block, in milliseconds.
	 * @throws XBeeException if the module refuses the firmware.
	 */
	static void transfer(XBeeDevice device, XBeeFirmware firmware, IOperationProgressListener listener, long blockTime)
			throws XBeeException {
		listener.beginTask(TASK_UPDATE, BLOCKS);
		for (int block = 1; block < BLOCKS; block++) {
			sleep(blockTime);
			listener.subTask(String.format(SUBTASK_PROGRAMMING, block * 100 / BLOCKS));
			listener.worked(1);
		}
		device.flashFirmware(firmware.getFirmwareVersion(), firmware.getCompatibleHardwareVersions());
		listener.subTask(String.format(SUBTASK_PROGRAMMING, 100));
		listener.worked(1);
	}

	/**
	 * Checks that a firmware version read from a module is the one of the
	 * firmware.
	 * 
	 * @param firmware The firmware.
	 * @param version The version read (hexadecimal text).
	 * @throws XBeeException if they differ.
	 */
	static void checkVersion(XBeeFirmware firmware, String version) throws XBeeException {
		if (!sameVersion(firmware.getFirmwareVersion(), version))
			throw new XBeeException(String.format("The module reports the firmware version %s instead of %s after the update.",
					version, firmware.getFirmwareVersion()));
	}

	/**
	 * Compares two firmware versions written as hexadecimal text.
	 * 
	 * @param expected The expected version.
	 * @param read The version read, may be {@code null}.
	 * @return {@code true} if both are the same number.
	 */
	static boolean sameVersion(String expected, String read) {
		return read != null && stripZeros(expected).equalsIgnoreCase(stripZeros(read.trim()));
	}

	private static String stripZeros(String hex) {
		int i = 0;
		while (i < hex.length() - 1 && hex.charAt(i) == '0')
			i++;
		return hex.substring(i);
	}

	/**
	 * Asks the user to reset a module that does not answer after the update
	 * and waits until it answers again.
	 * 
	 * @param recoverer The recoverer of the module.
	 * @param timeout Longest wait, in milliseconds.
	 * @throws XBeeException if the module does not answer in time, the user
	 *                       canceled or the thread is interrupted.
	 */
	static void recover(DeviceRecoverer recoverer, long timeout) throws XBeeException {
		try {
			if (!recoverer.recover(timeout))
				throw new XBeeException("The module does not answer after the firmware update.");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new XBeeException("The firmware update was interrupted.");
		}
	}

	/**
	 * Waits the given time.
	 * 
	 * @param millis The time, in milliseconds.
	 * @throws XBeeException if the thread is interrupted.
	 */
	static void sleep(long millis) throws XBeeException {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new XBeeException("The firmware update was interrupted.");
		}
	}
}
