package com.pelviza.xbna.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialIOSerialPort;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.exception.ConfigurationException;
import com.pelviza.xbna.app.models.serial.Baudrate;
import com.pelviza.xbna.app.utils.ArrayUtils;
import com.pelviza.xbna.app.utils.NetworkUtils;
import com.pelviza.xbna.app.utils.TimeUtils;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.core.model.Node;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;
import com.pelviza.xctung.xbee.listeners.IPreferencesListener;
import com.pelviza.xctung.xbee.operations.DeviceRecoverer;
import com.pelviza.xctung.xbee.operations.FirmwareUpdater;
import com.pelviza.xctung.xbee.operations.RemoteFirmwareUpdater;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Task;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * The Class ProgrammingTask.
 */
public class ProgrammingTask {
	
	/* Constants. */
	private static final String REMOTE_FW_UPDATE_PROCESS_ID = "Remote Firmware Update for %s"; //$NON-NLS-1$
	/**
	 * The default supported baud rates for local XBees used in the programming
	 * process. When connecting to a device through a serial interface, the
	 * baud rate of the interface should match the baud rate configured in the
	 * XBee the interface is connected to, otherwise both devices understand
	 * different languages and hence can not work.
	 * 
	 * <p>
	 * Because of this, the application automatically tries to discover the
	 * device using all specified baud rates at the port until the device is
	 * found.
	 * 
	 * <p>
	 * Therefore, if the local device uses a not supported baud rate when it
	 * gets connected, the connection with it won't be successful.
	 * <p>
	 * By default 9600, 38400 and 115200 bauds are supported.
	 */
	private static final int[] DEFAULT_BAUD_RATES = { 9600, 38400, 115200 };
	
	/**
	 * Default data bits available to the local XBee.
	 */
	private static final int[] DEFAULT_DATA_BITS = { 8 };

	/**
	 * Default parity bits available to the local XBee.
	 */
	private static final int[] DEFAULT_PARITIES = { 0 };
	
	/**
	 * Default stop bits available to the local XBee.
	 */
	private static final int[] DEFAULT_STOP_BITS = { 1 };

	/**
	 * Default flow control available to the local XBee.
	 */
	private static final int[] DEFAULT_FLOW_CONTROLS = { 0 };

	/**
	 * Number of default retries in the programming process.
	 */
	private static final int DEFAULT_RETRIES = 5;
	
	/**
	 * Number of default retries when updating the device data after
	 * performing the AT commands configuration.
	 */
	private static final int DEFAULT_RETRIES_UPDATE_DEVICE_DATA = 5;
	
	/** Constant used to represent a programming task that has not yet been started. */
	public static final String PROGRESS_BAR_NOT_STARTED = "#NOT_STARTED";
	
	/** Constant used to represent a programming task that is in progress. */
	public static final String PROGRESS_BAR_PROGRESS = "#PROGRESS";
	
	/** Constant used to represent a successfully finished programming task. */
	public static final String PROGRESS_BAR_SUCCESS = "#SUCCESS";
	
	/** Constant used to represent a programming task that has finished with errors. */
	public static final String PROGRESS_BAR_ERROR = "#ERROR";
	
	/** The remote firmware update timeout. */
	private static final int REMOTE_FW_UPDATE_TIMEOUT = 10000;
	
	/** The time in milliseconds to wait after rediscovering the local XBee. */
	private static final int REDISCOVER_LOCAL_TIMEOUT = 10000;
	
	/** The reset defaults command (RE). */
	private static final String RESET_DEFAULTS_CMD = "RE";
	
	/** The baud rate parameter (BD). */
	private static final String PARAM_BD = "BD";
	
	private Task<Void> task;
	private static final int PROGRESS_TOTAL = 100;
	private static final int PROGRESS_PROGRAMMING = 70;
	private static final int PROGRESS_RESET = 5;
	private static final int PROGRESS_DISCOVER = 10;
	private static final int PROGRESS_SETTINGS = 14;
	private static final int PROGRESS_SETTINGS_NO_UPDATE = 99;
	
	private double totalProgress = 0.0f;
	private double progressDiscover = 0.0f;
	private double progressProgramming = 0.0f;
	private double progressSettings = 0.0f;
	
	private int timeDiscover = 0;
	private int timeSettings = 0;

	private static final int TIME_DISCOVER = 800;
	private static final int TIME_RESET = 500;
	private static final int TIME_SETTINGS = 200;
	private static final int TIME_SETTINGS_NO_UPDATE = 140;

	private static final int PROGRESS_PROGRAMMING_RMT = 80;
	private static final int PROGRESS_SETTINGS_RMT = 19;
	private static final int PROGRESS_SETTINGS_NO_UPDATE_RMT = 99;
	private static final int TIME_SETTINGS_RMT = 1000;
	private static final int TIME_SETTINGS_NO_UPDATE_RMT = 80;
	
	private static final int LIMIT_UPDATE_DEVICE_DATA = 80;
	private static final int TIME_UPDATE_DEVICE_DATA_FAST = 100;
	private static final int TIME_UPDATE_DEVICE_DATA_SLOW = 2000;

	private boolean taskFinished = false;
	private boolean stopped = false;
	private boolean fakeProgressFinished = false;
	private boolean shouldDiscoverLocal = false;
	private boolean shouldProgram = false;
	private boolean showSettingsLog = true;
	
	private NetworkDevice networkDevice = null;
	private Network network;
	private ConfigurationProfile configProfile;
	private XBeeFirmware firmware;
	private XBeeDevice localDevice = XBNAAddon.getLocalXBee();
	private ArrayList<XBeeDevice> remoteDevices = new ArrayList<XBeeDevice>();
	
	private String errorMsg = null;
	
	private Timer timer;
	private FirmwareUpdater localUpdater;
	private RemoteFirmwareUpdater remoteUpdater;
	
	private Thread fakeProgressThread;
	
	private ArrayList<AbstractXBeeSetting> originalSettings;
	
	/**
	 * Instantiates a new programming task.
	 *
	 * @param _networkDevice the network device
	 * @param _configProfile the configuration profile
	 * @param eclipseContext the Eclipse context
	 * @throws ParsingException if the firmware of the profile cannot be read
	 */
	public ProgrammingTask(NetworkDevice _networkDevice,
			ConfigurationProfile _configProfile, IEclipseContext eclipseContext) throws ParsingException {
		networkDevice = _networkDevice;
		configProfile = _configProfile;
		firmware = NetworkUtils.getFirmware(_configProfile);
		network = _networkDevice.getNode().getNetwork();
		for (Node node : networkDevice.getNode().getNetwork().getNodeList())
			if (!node.isLocalNode())
				remoteDevices.add(node.getXBeeDevice());
	}
	
	/**
	 * Starts the programming timer, to know how many time has elapsed while
	 * programming.
	 */
	private void startElapsedTime() {
		AppLogger.logDebug(String.format("[%s] Start programming elapsed timer.", networkDevice.getMacAddress()), this.getClass());
		Long startTime = System.currentTimeMillis();
		// The timer runs as a daemon thread, so it never keeps the JVM alive, and it updates the
		// elapsed time every second starting immediately.
		timer = new Timer(true);
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				networkDevice.elapsedProperty().set(TimeUtils.formatTime(((System.currentTimeMillis() - startTime) / 1000), false));
			}
		}, 0, 1000);
	}
	
	/**
	 * Stops the programming timer.
	 */
	private void stopElapsedTime() {
		AppLogger.logDebug(String.format("[%s] Stop programming elapsed timer.", networkDevice.getMacAddress()), this.getClass());
		if (timer != null) 
			timer.cancel();
	}
	
	/**
	 * Gets a value indicating whether the task has finished or not.
	 *
	 * @return {@code true} if the task has finished, {@code false} otherwise
	 */
	public boolean isTaskFinished() {
		return taskFinished;
	}
	
	/**
	 * <p>
	 * Gets the {@code NetworkDevice} the programming task is updating.
	 * </p>
	 * 
	 * @return the {@code NetworkDevice} the programming task is updating
	 * 
	 * @see NetworkDevice
	 */
	public NetworkDevice getNetworkDevice() {
		return networkDevice;
	}
	
	/**
	 * Gets the programming task.
	 *
	 * @return the task
	 */
	public Task<Void> getTask() {
		if (task != null)
			return task;
		
		task = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				
				// Devices outside the manual route exclusion list get a route set before any
				// programming starts.
				if (!XBNAAddon.getDevicesWithoutManualRoute().contains(networkDevice))
					NetworkUtils.setZBRoute(networkDevice);
				
				networkDevice.statusProperty().set(ProgrammingStatus.IN_PROGRESS);
				// totalProgress is 0 for a fresh task, so the bar starts empty.
				ProgrammingTask.this.updateProgress((int) totalProgress);
				startElapsedTime();
				AppLogger.logInfo(String.format("[%s] Start programming module.", networkDevice.getMacAddress()), this.getClass());
				networkDevice.setBeingProgrammed(true);
				if (!programXBee()) {
					networkDevice.getNode().getXBeeDevice().disconnect();
					throw new ConfigurationException(errorMsg);
				}
				if (stopped) {
					networkDevice.getNode().getXBeeDevice().disconnect();
					throw new ConfigurationException("The configuration process has been stopped by the user.");
				}
				
				AppLogger.logInfo(String.format("[%s] Finished programming process.", networkDevice.getMacAddress()), this.getClass());
				
				boolean configured = false;
				int retries = DEFAULT_RETRIES;
				
				configured = loadSettings();
				// loadSettings has already run once, so with DEFAULT_RETRIES at 5 there are at
				// most 5 attempts in all. Each retry rewinds the bar to where the settings phase
				// began.
				while (!configured && retries > 1)
				{
					// Without flashing, the settings phase starts from zero. After flashing it
					// starts after the programming share: 75 for the local device, which includes
					// the reset share, or 80 for a remote device.
					if (!shouldProgram)
						totalProgress = 0.0;
					else
						totalProgress = networkDevice.isLocalDevice() ? 
											PROGRESS_PROGRAMMING + PROGRESS_RESET : 
											PROGRESS_PROGRAMMING_RMT;
					ProgrammingTask.this.updateProgress((int) totalProgress);

					try {
						Thread.sleep(5000L);
					} catch (InterruptedException e) {}

					configured = loadSettings();
					retries--;
				}
				
				if (!configured) {
					networkDevice.getNode().getXBeeDevice().disconnect();
					throw new ConfigurationException(errorMsg);
				}
				
				if (stopped) {
					networkDevice.getNode().getXBeeDevice().disconnect();
					throw new ConfigurationException("The configuration process has been stopped by the user.");
				}
				
				boolean updated = false;
				networkDevice.detailsProperty().set(XBNAAddon.getBundle().getString("prog.updating_device_data"));
				// Stop any filler still running from the settings phase before starting the device
				// data phase.
				fakeProgressFinished = true;

				double oldTotalProgress = totalProgress;
				// Fill the bar up to 99, leaving the last point for success. When more than 80
				// points are missing, the fill uses fast 100 ms steps; otherwise it uses slow 2000
				// ms steps so it does not reach the end well before updateDeviceData returns.
				double missingProgress = (double) PROGRESS_SETTINGS_NO_UPDATE - totalProgress;
				int waitTime = missingProgress > LIMIT_UPDATE_DEVICE_DATA ? TIME_UPDATE_DEVICE_DATA_FAST : TIME_UPDATE_DEVICE_DATA_SLOW;
				if (missingProgress > 0)
					addProgress(missingProgress, waitTime);

				updated = networkDevice.updateDeviceData(true);
				retries = DEFAULT_RETRIES_UPDATE_DEVICE_DATA;
				// As above, the first call counts as one attempt, so there are at most 5 attempts
				// in all. The loop ends without throwing even if every attempt fails.
				while (!updated && retries > 1)
				{
					try {
						Thread.sleep(1000L);
					} catch (InterruptedException e) {}
					
					fakeProgressFinished = true;
					// Rewind the bar so each device data attempt refills the same range.
					totalProgress = oldTotalProgress;
					ProgrammingTask.this.updateProgress((int) totalProgress);
					if (missingProgress > 0)
						addProgress(missingProgress, waitTime);
					
					updated = networkDevice.updateDeviceData(true);
					retries--;
				}
				fakeProgressFinished = true;
				
				networkDevice.getNode().getXBeeDevice().disconnect();
				if (stopped)
					throw new ConfigurationException("The configuration process has been stopped by the user.");
				networkDevice.setBeingProgrammed(false);
				return null;
			}
		};
		return task;
	}
	
	/**
	 * Lets the application know that the update process has finished
	 * successfully.
	 */
	public void setUpdateSuccess() {
		networkDevice.detailsProperty().set("");
		updateFinished(true);
		AppLogger.logInfo(String.format("[%s] Finished successfully.", networkDevice.getMacAddress()), this.getClass());
	}

	/**
	 * Lets the application know that the update process has finished with
	 * errors.
	 * 
	 * @param error the error message
	 */
	public void setUpdateError(String error) {
		networkDevice.detailsProperty().set(error != null ? error : XBNAAddon.getBundle().getString("error.updating_fw"));
		networkDevice.setBeingProgrammed(false);
		updateFinished(false);
		AppLogger.logError(String.format("[%s] Finished with error (%s).", networkDevice.getMacAddress(), error), this.getClass());
	}
	
	/**
	 * Does the real job programming the device.
	 * 
	 * @return {@code true} if the device was programmed successfully, 
	 * 		{@code false} if not.
	 */
	private boolean programXBee() {
		// This is reset on every call, so loadSettings and the retry loop see whether this run
		// actually flashed.
		shouldProgram = false;
		if (networkDevice.isLocalDevice()) {
			progressProgramming = PROGRESS_PROGRAMMING;
			progressDiscover = PROGRESS_DISCOVER;
			timeDiscover = TIME_DISCOVER;
			progressSettings = PROGRESS_SETTINGS;
			timeSettings = TIME_SETTINGS;
		} else {
			progressProgramming = PROGRESS_PROGRAMMING_RMT;
			progressDiscover = 0;
			timeDiscover = 0;
			progressSettings = PROGRESS_SETTINGS_RMT;
			timeSettings = TIME_SETTINGS_RMT;
		}
		
		boolean res = false;
		
		switch(configProfile.getProfile().getFlashRadioFirmwareAction()) {
		case FLASH_ALWAYS:
			AppLogger.logDebug(String.format("[%s] 'Flash always' option selected.", networkDevice.getMacAddress()), this.getClass());
			shouldProgram = true;
			shouldDiscoverLocal = true;
			res = updateXBee();
			break;
			
		case FLASH_DIFFERENT:
			AppLogger.logDebug(String.format("[%s] 'Flash if different' option selected.", networkDevice.getMacAddress()), this.getClass());
			// Firmware is treated as the same only when a firmware was resolved for the profile
			// and its version equals the version reported by the device. A null firmware always
			// takes the flashing path, which then fails in updateXBee.
			if (firmware != null && firmware.getFirmwareVersion().equals(networkDevice.getFwVersion())) {
				AppLogger.logDebug(String.format("[%s] Firmware is the same.", networkDevice.getMacAddress()), this.getClass());
				if (networkDevice.isLocalDevice()) {
					// Without a flash, the settings phase takes nearly the whole bar: 99 points
					// for both the local and the remote device.
					progressSettings = PROGRESS_SETTINGS_NO_UPDATE;
					timeSettings = TIME_SETTINGS_NO_UPDATE;
				}
				else {
					progressSettings = PROGRESS_SETTINGS_NO_UPDATE_RMT;
					timeSettings = TIME_SETTINGS_NO_UPDATE_RMT;
		        }
				res = true;
			}
			else {
				AppLogger.logDebug(String.format("[%s] Firmware is different.", networkDevice.getMacAddress()), this.getClass());
				shouldProgram = true;
				shouldDiscoverLocal = true;
				res = updateXBee();
			}
			break;
			
		case DONT_FLASH:
			AppLogger.logDebug(String.format("[%s] 'Do not flash' option selected.", networkDevice.getMacAddress()), this.getClass());
			if (networkDevice.isLocalDevice()) {
				progressSettings = PROGRESS_SETTINGS_NO_UPDATE;
				timeSettings = TIME_SETTINGS_NO_UPDATE;
			}
			else {
				progressSettings = PROGRESS_SETTINGS_NO_UPDATE_RMT;
				timeSettings = TIME_SETTINGS_NO_UPDATE_RMT;
	        }
			res = true;
			break;

		// For any other action, res stays false and the task fails with the current errorMsg.
		default:
			break;
		}
		return res;
	}
	
	/**
	 * Updates the node firmware.
	 *
	 * @return true, if the firmware was updated successfully
	 */
	private boolean updateXBee() {
		boolean success = false;
		
		// Without a profile firmware nothing can be flashed, so the run fails with a readable
		// message.
		if (firmware == null) {
			errorMsg = XBNAAddon.getBundle().getString("details.firmware_null");
			return success;
		}
		
		if (networkDevice.isLocalDevice()) {
			// The current readable settings are saved before flashing, so loadSettings can write
			// them back for commands the profile does not set. This is skipped when the profile
			// resets to defaults.
			if (!configProfile.getProfile().shouldResetSettings())
				saveCurrentLocalSettings();
			localUpdater = new FirmwareUpdater(localDevice, null, firmware, progressListener, getPreferencesListener());
		} else {
			XBeeDevice nodeXBeeDevice = networkDevice.getNode().getXBeeDevice();
			remoteUpdater = new RemoteFirmwareUpdater(localDevice, nodeXBeeDevice,
					null, remoteDevices, firmware, getPreferencesListener()
							.getRemoteFWUpdateTimeoutPreference(), progressListener);
		}
			
		int retries = DEFAULT_RETRIES;
		// There are at most DEFAULT_RETRIES flash attempts, and each one starts the bar again from
		// zero after a 5 second pause.
		while(!stopped && !success && retries > 0) {
			AppLogger.logDebug(String.format("[%s] Programming var conditions: stopped: %s | success: %s | retries: %s.",
					networkDevice.getMacAddress(), stopped, success, retries), this.getClass());
			retries--;
			AppLogger.logDebug(String.format("[%s] Start firmware update.", networkDevice.getMacAddress()), this.getClass());
			try {
				if (networkDevice.isLocalDevice())
					success = localUpdater.updateLocalFirmware(true);
				else {
					// The remote update borrows the local device under a process ID tied to the
					// remote address. On an exception, that same ID is used to release it.
					XBeeAddon.getXBeeConnectionsManager().connectDevice(localDevice, 
							String.format(REMOTE_FW_UPDATE_PROCESS_ID, networkDevice.getNode().getXBeeDevice().getAddressString()));
					success = remoteUpdater.updateRemoteFirmware();
				}
			} catch (Exception e) {
				if (!networkDevice.isLocalDevice())
					XBeeAddon.getXBeeConnectionsManager().disconnectDevice(localDevice,
							String.format(REMOTE_FW_UPDATE_PROCESS_ID, networkDevice.getNode().getXBeeDevice().getAddressString()), true);
				AppLogger.logError(e.getMessage(), e, this.getClass());
				networkDevice.detailsProperty().set(e.getMessage());
			}
			AppLogger.logDebug(String.format("[%s] Success FW update: %s.", networkDevice.getMacAddress(), success), this.getClass());
			fakeProgressFinished = true;
			if (stopped)
				break;
			if (!success) {
				try {Thread.sleep(5000L);} catch (InterruptedException e) {}
				totalProgress = 0.0;
				updateProgress((int)totalProgress);
			}
		}
		
		AppLogger.logInfo(String.format("[%s] Finished programming process.", networkDevice.getMacAddress()), this.getClass());
		
		if (!networkDevice.isLocalDevice() && success) {
			// Before purging, the remote version and mode are captured so they can be put back if
			// the purge fails and cleared them.
			HardwareVersion hwVer = networkDevice.getNode().getXBeeDevice().getHardwareVersion();
			String fwVer = networkDevice.getNode().getXBeeDevice().getFirmwareVersion();
			XBeeMode mode = networkDevice.getNode().getXBeeDevice().getMode();
			try {
				AppLogger.logInfo(String.format("[%s] Purging remote device.", networkDevice.getMacAddress()), this.getClass());
				networkDevice.getNode().getXBeeDevice().purgeConnection();
			} catch (XBeeException e) {
				networkDevice.getNode().getXBeeDevice().setFirmwareVersion(fwVer);
				networkDevice.getNode().getXBeeDevice().setHardwareVersion(hwVer);
				networkDevice.getNode().getXBeeDevice().setMode(mode);
				AppLogger.logError(e.getMessage(), e, this.getClass());
			}
		}
		return success;
	}
	
	/**
	 * Gets a preferences listener that returns fixed values and ignores any
	 * change of the preferences.
	 * 
	 * @return the preferences listener.
	 */
	private IPreferencesListener getPreferencesListener() {
		return new IPreferencesListener () {
			@Override
			public boolean getShowWarningModemFWUpdatePreference() {
				return false;
			}
			@Override
			public void setShowWarningModemFWUpdatePreference(boolean showWarning) {
				// Do nothing.
			}
			@Override
			public int getRemoteFWUpdateTimeoutPreference() {
				return REMOTE_FW_UPDATE_TIMEOUT;
			}
			@Override
			public void setRemoteFWUpdateTimeoutPreference(int timeout) {
				// Do nothing.
			}
			@Override
			public int getModemFWUpdateTimeoutPreference() {
				return 0;
			}
			@Override
			public void setModemFWUpdateTimeoutPreference(int timeout) {
				// Do nothing.
			}
			@Override
			public int getModemInitTimePreference() {
				return 0;
			}
			@Override
			public void setModemInitTimePreference(int initTime) {
				// Do nothing.
			}
			@Override
			public boolean getDefaultShowWarningModemFWUpdatePreference() {
				return false;
			}
			@Override
			public int getDefaultRemoteFWUpdateTimeoutPreference() {
				return REMOTE_FW_UPDATE_TIMEOUT;
			}
			@Override
			public int getDefaultModemFWUpdateTimeoutPreference() {
				return 0;
			}
			@Override
			public int getDefaultModemInitPreference() {
				return 0;
			}
		};
	}
	
	/**
	 * Loads the settings from the profile to the node.
	 *
	 * @return <code>true</code> if the settings where loaded successfully,
	 * <code>false</code> otherwise.
	 */
	private boolean loadSettings() {
		AppLogger.logInfo(String.format("[%s] Load profile settings.", networkDevice.getMacAddress()), this.getClass());
		ArrayList<AbstractXBeeSetting> profileSettings = new ArrayList<AbstractXBeeSetting>();
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<AbstractXBeeSetting>();
		try {
			profileSettings = XBeeProfile.getATSettingsFromProfile(configProfile.getProfile(), firmware);
			settings = new ArrayList<AbstractXBeeSetting>(profileSettings);
			
			// After a local flash the serial link may have changed, so the local device is found
			// again before settings are written.
			if (networkDevice.isLocalDevice() && shouldDiscoverLocal) {
				AppLogger.logInfo(String.format("[%s] Rediscover local device.", networkDevice.getMacAddress()), this.getClass());
				networkDevice.detailsProperty().set(XBNAAddon.getBundle().getString("prog.discovering_device"));
				addProgress(progressDiscover, timeDiscover);
				if (!rediscoverLocalDevice())
					return false;
			}
			if (stopped) return false;
			
			// Saved original settings are appended only for commands the profile does not set, so
			// profile values always win.
			if (originalSettings != null)
				for (AbstractXBeeSetting xbeeSetting: originalSettings)
					if (!settingExists(xbeeSetting.getATCommand(), profileSettings))
						settings.add(xbeeSetting);
			
			// RE is placed first so the defaults reset runs before every other write. It is added
			// only when the profile has settings; with an empty profile, no reset is sent.
			if (configProfile.getProfile().shouldResetSettings()) {
				if (profileSettings != null && profileSettings.size() > 0) {
					AppLogger.logDebug(String.format("[%s] Restoring defaults (%s).", networkDevice.getMacAddress(), RESET_DEFAULTS_CMD), this.getClass());
					XBeeSettingNoControl xbeeSetting = new XBeeSettingNoControl(RESET_DEFAULTS_CMD, "", "", "", null, null);
					xbeeSetting.setCurrentValue(" ");
					settings.add(0, xbeeSetting);
				}
			}
			networkDevice.detailsProperty().set(XBNAAddon.getBundle().getString("prog.loading_settings"));
			addProgress(progressSettings, timeSettings);
			AppLogger.logDebug(String.format("[%s] Writting settings.", networkDevice.getMacAddress()), this.getClass());
			errorMsg = XBeeConfiguration.writeSettings(networkDevice.getNode().getXBeeDevice(), settings, settingsListener);
		} catch (Exception e) {
			errorMsg = e.getMessage();
			AppLogger.logError(e.getMessage(), e, this.getClass());
			return false;
		} finally {
			// Whatever the outcome, stop the fake progress started for discovery or settings.
			fakeProgressFinished = true;
		}

		// Errors only in settings that are not part of the profile are ignored.
		if (errorMsg != null && errorMsg.contains("Error writing the following AT parameters:\n\n")) {
			String[] errors = errorMsg.replace("\n", "").split("-");
			for (int i = 1; i < errors.length; i++)
				if (settingExists(errors[i].trim().substring(0, errors[i].trim().indexOf(":")), profileSettings))
					return false;
		} else if (errorMsg != null)
			return false;
		
		// The profile may have changed the baud rate, so its BD value is added to the candidate
		// rates before discovering the device again. The 10 second pause after discovery gives the
		// device time to settle.
		if (networkDevice.isLocalDevice() && shouldDiscoverLocal) {
			networkDevice.detailsProperty().set(XBNAAddon.getBundle().getString("prog.discovering_device"));
			ArrayList<Integer> baudRates = (ArrayList<Integer>) ArrayUtils.intArrayToArrayList(DEFAULT_BAUD_RATES);
			for (AbstractXBeeSetting setting : profileSettings) {
				if (setting.getATCommand().equals(PARAM_BD)) {
					// BD holds an index into Baudrate, not the rate itself, so it is mapped to its
					// value before the lookup.
					int baudRate = Baudrate.getByIndex(Integer.parseInt(setting.getCurrentValue())).getValue();
					if (!baudRates.contains(baudRate))
						baudRates.add(baudRate);
					break;
				}
			}
			if (!rediscoverLocalDevice(baudRates))
				return false;
			try {
				Thread.sleep(REDISCOVER_LOCAL_TIMEOUT);
			} catch (InterruptedException e) {}
		}
		
		return true;
	}
	
	/**
	 * Add a fake progress to the task.
	 * 
	 * @param progress the total fake progress
	 * @param waitTime the time to wait every progress step
	 */
	private void addProgress(final double progress, final long waitTime) {
		// Signal any running fake progress thread to stop, then wait for it to exit. Only one
		// filler thread runs at a time, and it never increments totalProgress alongside a new one.
		fakeProgressFinished = true;
		
		while ((fakeProgressThread != null && fakeProgressThread.isAlive()))
			try {
				Thread.sleep(50L);
			} catch (InterruptedException e) {}

		// This flag must be cleared before the new thread starts, or its loop would end
		// immediately. Any later assignment of true, such as after a write or update attempt, cuts
		// the filler short.
		fakeProgressFinished = false;
		fakeProgressThread = new Thread(new Runnable() {
			@Override
			public void run() {
				// The bar advances one point per waitTime milliseconds, up to progress points. For
				// example, progress 14 with waitTime 200 fills about 2.8 seconds unless it is
				// stopped or finished first.
				for (int i = 0; i < progress && !stopped && !fakeProgressFinished; i++) {
					totalProgress++;
					updateProgress((int) totalProgress);
					try {
						Thread.sleep(waitTime);
					} catch (InterruptedException e) {}
				}
			}
		});
		fakeProgressThread.start();
	}
	
	/**
	 * Updates the node and task status when the update
	 * process has finished depending on whether the update
	 * was successful or not.
	 * 
	 * @param success {@code true} if the update process has 
	 * 		finished successfully, {@code false} otherwise.
	 */
	private void updateFinished(boolean success) {
		if (success) {
			networkDevice.statusProperty().set(ProgrammingStatus.SUCCESS);
			networkDevice.progressBarProperty().set(1.0 + PROGRESS_BAR_SUCCESS);
		}
		else {
			networkDevice.statusProperty().set(ProgrammingStatus.ERROR);
			// On error, the bar keeps the fraction already reached. For example, a totalProgress
			// of 42 gives "0.42#ERROR".
			networkDevice.progressBarProperty().set((totalProgress / (double)PROGRESS_TOTAL) + PROGRESS_BAR_ERROR);
		}
		
		stopElapsedTime();
		taskFinished = true;
	}
	
	/**
	 * Updates the node task progress.
	 * 
	 * @param progress the current progress
	 */
	private void updateProgress(int progress) {
		// Values above 100 are ignored, so fake progress overshooting the total never moves the
		// bar past full.
		if (progress <= PROGRESS_TOTAL)
			networkDevice.progressBarProperty().set((progress / (double)PROGRESS_TOTAL) + PROGRESS_BAR_PROGRESS);
	}
	
	/**
	 * Rediscovers the local device using the default baud rates.
	 * 
	 * @return {@code true} if the device was discovered again successfully,
	 *         {@code false} otherwise.
	 */
	private boolean rediscoverLocalDevice() {
		return rediscoverLocalDevice((ArrayList<Integer>) ArrayUtils.intArrayToArrayList(DEFAULT_BAUD_RATES));
	}

	/**
	 * Rediscovers the local device.
	 * 
	 * <p>
	 * The local device is disconnected and discovered again on the same port,
	 * trying first its current serial parameters and then the given baud
	 * rates and the default serial parameters, since new settings such as
	 * flow control may change the parameters needed to communicate with it.
	 * 
	 * <p>
	 * The discovered device becomes the new local device, and all the remote
	 * devices are updated to use it.
	 * 
	 * @param baudRates the available baud rates.
	 * 
	 * @return {@code true} if the device was discovered again successfully,
	 *         {@code false} otherwise.
	 * 
	 * @see #DEFAULT_BAUD_RATES
	 * @see #DEFAULT_DATA_BITS
	 * @see #DEFAULT_FLOW_CONTROLS
	 * @see #DEFAULT_PARITIES
	 * @see #DEFAULT_STOP_BITS
	 */
	private boolean rediscoverLocalDevice(ArrayList<Integer> baudRates) {
		
		localDevice.disconnect();
		XBeeSerialPortParameters parameters = ((XBeeSerialIOSerialPort) localDevice.getXBeeInterface()).getPortParameters();
		String port = ((XBeeSerialIOSerialPort) localDevice.getXBeeInterface()).getPort();
		ArrayList<Integer> dataBits = (ArrayList<Integer>) ArrayUtils.intArrayToArrayList(DEFAULT_DATA_BITS);
		ArrayList<Integer> parities = (ArrayList<Integer>) ArrayUtils.intArrayToArrayList(DEFAULT_PARITIES);
		ArrayList<Integer> stopBits = (ArrayList<Integer>) ArrayUtils.intArrayToArrayList(DEFAULT_STOP_BITS);
		ArrayList<Integer> flowControls = (ArrayList<Integer>) ArrayUtils.intArrayToArrayList(DEFAULT_FLOW_CONTROLS);
		
		// The current port parameters are inserted first, so they are tried before the defaults.
		// This mutates the baudRates list passed in by the caller.
		if (!baudRates.contains(parameters.baudrate))
			baudRates.add(0, parameters.baudrate);
		if (!dataBits.contains(parameters.dataBits))
			dataBits.add(0, parameters.dataBits);
		if (!parities.contains(parameters.parity))
			parities.add(0, parameters.parity);
		if (!stopBits.contains(parameters.stopBits))
			stopBits.add(0, parameters.stopBits);
		if (!flowControls.contains(parameters.flowControl))
			flowControls.add(0, parameters.flowControl);
		
		try {
			XBeeDevice newDevice = XBee.getXBeeDevice(port, ArrayUtils.arrayListToIntArray(baudRates), 
					ArrayUtils.arrayListToIntArray(dataBits), ArrayUtils.arrayListToIntArray(parities), 
					ArrayUtils.arrayListToIntArray(stopBits), ArrayUtils.arrayListToIntArray(flowControls));
			if (newDevice == null)
				return false;
			// The rediscovered device replaces the shared local XBee, and every remote device is
			// rebound to it. Stale handles to the old interface would no longer work after the
			// disconnect.
			localDevice = newDevice;
			XBNAAddon.updateLocalXBee(localDevice);
			List<NetworkDevice> networkDevices = XBNAAddon.getNetworkDevices();
			for (NetworkDevice networkDevice : networkDevices) {
				if (!networkDevice.isLocalDevice())
					networkDevice.getNode().getXBeeDevice().setXBeeInterface(localDevice);
			}
			// This networkDevice is the task field, not the loop variable, so only the device
			// being programmed gets a new Node.
			networkDevice.setNode(new Node(localDevice, network));
		} catch (XBeeException e) {
			AppLogger.logError(e.getMessage(), e, this.getClass());
			return false;
		}
		return true;
	}
	
	/**
	 * Saves the readable settings in the local node that are not in the
	 * profile for later restore the current configuration.
	 */
	private void saveCurrentLocalSettings() {
		originalSettings = new ArrayList<AbstractXBeeSetting>();
		// Only enabled, visible settings of types 0, 1 and 3 are saved.
		for (AbstractXBeeSetting setting : firmware.getAtSettings())
			if (setting.isEnabled() && setting.isVisible() && (setting.getType() == 0 
				|| setting.getType() == 1 || setting.getType() == 3))
				originalSettings.add(setting);
		
		if (originalSettings.isEmpty()) return;
		AppLogger.logDebug("Saving current settings of the local module.", this.getClass());
		networkDevice.detailsProperty().set(XBNAAddon.getBundle().getString("prog.reading_current_settings"));
		// Subtask names from the read are kept out of the details text while the current settings
		// are read back.
		showSettingsLog = false;
		XBeeConfiguration.readSettings(localDevice, originalSettings, settingsListener);
		showSettingsLog = true;
	}
	
	/**
	 * Indicates if the given AT, exists in the given list.
	 * 
	 * @param atCommand The AT command to check.
	 * @param settings The list of settings.
	 * 
	 * @return True if the AT exists in the given list, false otherwise.
	 * 
	 * @see AbstractXBeeSetting
	 */
	private boolean settingExists(final String atCommand, final ArrayList<AbstractXBeeSetting> settings) {
		for (AbstractXBeeSetting setting : settings)
			if (setting.getATCommand().equals(atCommand))
				return true;
		return false;
	}
	
	private IOperationProgressListener progressListener = new IOperationProgressListener() {
		private DeviceRecoverer deviceRecoverer;
		
		private int work = 0;
		private int totalWork = 0;
		
		@Override
		public void startProgress(String msg, boolean showCancel) {
			// Do nothing
		}
		
		@Override
		public void worked(int work) {
			if (stopped)
				return;
			this.work += work;
			// Progress is scaled so that the whole updater work maps onto progressProgramming
			// points. For example, with totalWork 200 and progressProgramming 70, a worked(20)
			// call adds 7. totalWork stays 0 until beginTask sees the radio firmware task, so
			// worked() before that divides a double by zero and pushes totalProgress to infinity,
			// which updateProgress then ignores.
			totalProgress += work * progressProgramming / totalWork;
			updateProgress((int)totalProgress);
			// The extra reset progress is added only when the reported work exactly reaches
			// totalWork, and only for the local device.
			if (this.work == totalWork && networkDevice.isLocalDevice()) {
				addProgress((double)PROGRESS_RESET, TIME_RESET);
			}
		}

		@Override
		public void startUpdate() {
			// Do nothing.
		}
		
		@Override
		public void finishUpdate() {
			// Do nothing.
		}

		@Override
		public void startAction(DeviceRecoverer recoverer, int type) {
			if (stopped) return;
			
			AppLogger.logDebug(String.format("[%s] Firmware update failed: Reset device.", networkDevice.getMacAddress()), this.getClass());
			
			deviceRecoverer = recoverer;
			
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					XBNAAddon.openResetModuleDialog();
				}
			});
		}
		
		@Override
		public void finishAction() {
			if (stopped) return;
			
			AppLogger.logDebug(String.format("[%s] Reset completed.", networkDevice.getMacAddress()), this.getClass());
			
			// deviceRecoverer is set only by startAction. finishAction assumes startAction ran
			// first.
			deviceRecoverer.finishRecovery();
			
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					XBNAAddon.closeResetModuleDialog();
				}
			});
		}
		
		@Override
		public void beginTask(String name, int totalWork) {
			if (stopped) return;
			AppLogger.logDebug(String.format("[%s] Begin task: %s.",
					networkDevice.getMacAddress(), name), this.getClass());
			networkDevice.detailsProperty().set(name.replace(".", ""));
			// Only the radio firmware task sets totalWork. A totalWork of -1 means unknown and is
			// ignored, so progress is never scaled by it.
			if (name.equals("Updating XBee radio firmware...")
					&& totalWork != -1) {
				this.totalWork = totalWork;
				this.work = 0;
				fakeProgressFinished = true;
			}
		}
		
		@Override
		public boolean isCanceled() {
			return XBNAAddon.isResetModuleDialogCanceled();
		}
		
		@Override
		public void finishProgress() {
			AppLogger.logDebug(String.format("[%s] Finish progress.", networkDevice.getMacAddress()), this.getClass());
		}
		
		@Override
		public void done() {
			// Do nothing.
		}

		@Override
		public void addLogText(String log) {
			// Ignore the logs.
		}

		@Override
		public void addLogLine(String log) {
			if (Pattern.matches("Using node '%%DEVICE%%' as updater.".replace("%%DEVICE%%", ".*"), log.trim()))
				AppLogger.logInfo(String.format("[%s] %s", networkDevice.getMacAddress(), log.trim()), this.getClass());
		}

		@Override
		public void subTask(String name) {
			if (stopped)
				return;
			
			// This yields "Programming module". Percentage subtasks are skipped, so the details
			// text does not change on every step.
			String programmingModuleText = "Programming module:    %%PERCENT%%%".split(":")[0].trim();
			if (name.startsWith(programmingModuleText))
				return;
			AppLogger.logDebug(String.format("[%s] Begin subtask: %s.", networkDevice.getMacAddress(), name), this.getClass());
			networkDevice.detailsProperty().set(name.split(":")[0].replace(".", ""));
		}
	};
	
	private IOperationProgressListener settingsListener = new IOperationProgressListener() {
		private DeviceRecoverer deviceRecoverer;
		
		@Override
		public void startProgress(String msg, boolean showCancel) {
			AppLogger.logDebug(String.format("[%s] Start configuration process.",
					networkDevice.getMacAddress()), this.getClass());
		}
		
		@Override
		public void worked(int work) {
			// Do nothing
		}

		@Override
		public void startUpdate() {
			// Do nothing.
		}
		
		@Override
		public void finishUpdate() {
			// Do nothing.
		}

		@Override
		public void startAction(DeviceRecoverer recoverer, int type) {
			AppLogger.logDebug(String.format("[%s] Configuration process failed: Reset device.",
					networkDevice.getMacAddress()), this.getClass());
			
			deviceRecoverer = recoverer;
			
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					XBNAAddon.openResetModuleDialog();
				}
			});
		}
		
		@Override
		public void finishAction() {
			AppLogger.logDebug(String.format("[%s] Reset completed.",
					networkDevice.getMacAddress()), this.getClass());
			
			deviceRecoverer.finishRecovery();
			
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					XBNAAddon.closeResetModuleDialog();
				}
			});
		}
		
		@Override
		public void beginTask(String name, int totalWork) {
			// Do nothing
		}

		@Override
		public void subTask(String name) {
			AppLogger.logDebug(String.format("[%s] Begin subtask: %s.",
					networkDevice.getMacAddress(), name), this.getClass());
			if (showSettingsLog)
				networkDevice.detailsProperty().set(name.replace(".", ""));
		}
		
		@Override
		public boolean isCanceled() {
			return XBNAAddon.isResetModuleDialogCanceled();
		}
		
		@Override
		public void finishProgress() {
			AppLogger.logDebug(String.format("[%s] Finish configuration process.",
					networkDevice.getMacAddress()), this.getClass());
		}
		
		@Override
		public void done() {
			// Do nothing.
		}

		@Override
		public void addLogText(String log) {
			// Ignore the logs.
		}

		@Override
		public void addLogLine(String log) {
			// Ignore the logs.
		}
	};
}
