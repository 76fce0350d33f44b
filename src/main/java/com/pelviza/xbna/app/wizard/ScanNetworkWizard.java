package com.pelviza.xbna.app.wizard;

import com.pelviza.efx.wizard.EFXWizard;
import com.pelviza.efx.wizard.EFXWizardPage;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbee.NetworkScan;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialIOSerialPort;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.NetworkBeacon;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.utils.ImagesBundle;
import com.pelviza.xbna.app.utils.NetworkLoader;
import com.pelviza.xbna.app.utils.NetworkUtils;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.image.Image;

import org.controlsfx.control.HyperlinkLabel;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class ScanNetworkWizard extends EFXWizard implements EventHandler {
	
	// CONSTANTS.
	
	public static final String WIZARD_ID = "com.pelviza.xbna.app.wizards.scanNetwork";
	
	public static final int NW_SOURCE_XBEE = 0;
	public static final int NW_SOURCE_SEARCH = 1;
	
	public static final String ID_PARAMETER = "ID";
	public static final String CH_PARAMETER = "CH";
	public static final String SC_PARAMETER = "SC";
	public static final String CM_PARAMETER = "CM";
	public static final String EE_PARAMETER = "EE";
	public static final String KY_PARAMETER = "KY";
	public static final String EO_PARAMETER = "EO";
	
	public static final String VALUE_ENABLED = "01";
	public static final String VALUE_DISABLED = "00";

	private static final String BD_PARAMETER = "BD";
	private static final String AP_PARAMETER = "AP";
	private static final String AI_PARAMETER = "AI";
	private static final String CE_PARAMETER = "CE";

	private static final int BAUDRATE_38400 = 38400;
	private static final int BAUDRATE_115200 = 115200;
	
	private static final int BAUDRATE_38400_INDEX = 5;
	private static final int BAUDRATE_115200_INDEX = 7;
	
	private static final int TIMEOUT_JOIN_NETWORK = 30000;

	private static final String XBEE_DOC_LINK = "https://www.pelviza.com/support/supporttype?type=documentation";
	
	// VARIABLES.
	
	private IEventBroker eventBroker;
	
	private XBeeDevice localXBeeDevice;
	
	/** Flag indicating whether the current devices should be cleared in discovery or not */
	private boolean clearDevices = true;
	
	private String errorParameter = null;
	
	private File networkFile = null;
	
	// Services.
	private Service<Void> discoverDeviceService;
	private Service<Void> optimizeService;
	private Service<Boolean> joinNetworkService;
	private Service<Boolean> configureNetworkService;
	
	/**
	 * Constructor.
	 * 
	 */
	public ScanNetworkWizard() {
		// Retrieve the broker.
		eventBroker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
		
		// Registered for the whole life of the wizard; handleOnClose unsubscribes.
		subscribeEvents();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizard#getImage()
	 */
	@Override
	public Image getImage() {
		return ImagesBundle.getImage("resources/graphics/wizard/discover_network.png");
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizard#handleFinishButtonPressed()
	 */
	@Override
	public void handleFinishButtonPressed() {
		EFXWizardPage currentPage = getCurrentPage();
		if (currentPage instanceof ConfigureNetworkWizardPage) {
			ConfigureNetworkWizardPage configurePage = (ConfigureNetworkWizardPage)currentPage;
			if (configurePage.useNewConfiguration()) {
				// Configure network.
				configureNetwork(configurePage, true);
			} else
				// Close and finish discovery.
				finishWizard();
		} else if (currentPage instanceof ScanNetworksWizardPage)
			// Join the selected network.
			joinNetwork((ScanNetworksWizardPage)currentPage, true);
		else if (currentPage instanceof LoadNetworkWizardPage) {
			// Load the selected network file.
			LoadNetworkWizardPage lnPage = (LoadNetworkWizardPage)currentPage;
			if (lnPage.getNetwork() != null) {
				// Discovery after loading a file keeps the devices that file loaded.
				clearDevices = false;
				// Compared case-insensitively by absolute path; reopening the already opened file
				// skips the reload.
				if (networkFile != null && networkFile.getAbsolutePath().equalsIgnoreCase(lnPage.getNetwork().getAbsolutePath()))
					// If the selected network file is the same as the opened one, 
					// do not load it again but finish the discovery process.
					finishWizard();
				else
					new NetworkLoader(stage).loadNetwork(lnPage.getNetwork(), false);
			} else 
				// Close and finish discovery.
				finishWizard();
		} else
			// Finish discovery.
			finishWizard();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizard#handleCancelButtonPressed()
	 */
	@Override
	public void handleCancelButtonPressed() {
		close();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizard#handleNextButtonPressed()
	 */
	@Override
	public void handleNextButtonPressed() {
		EFXWizardPage currentPage = getCurrentPage();
		if (currentPage instanceof SelectXBeeWizardPage) {
			// Get the local XBee device.
			SelectXBeeWizardPage selXBPage = (SelectXBeeWizardPage)currentPage;
			// Cleared first so a failed discovery on a custom port leaves no earlier device
			// behind.
			localXBeeDevice = null;
			if (selXBPage.isCustomPortSelected())
				discoverLocalXBeeDevice(selXBPage.getPortName(), selXBPage.getSerialPortConfiguration());
			else {
				localXBeeDevice = selXBPage.getSelectedXBeeDevice();
				// Optimize the device.
				if (!optimizeDevice())
					// The device does not need to be optimized, finish local device discovery.
					finishLocalDeviceDiscovery();
			}
		} else if (currentPage instanceof SelectNetworkSourceWizardPage) {
			// Select the next page in the path.
			SelectNetworkSourceWizardPage selNsPage = (SelectNetworkSourceWizardPage)currentPage;
			// Any source value other than the two constants leaves the wizard on the current page.
			switch(selNsPage.getNetworkSource()) {
			case NW_SOURCE_XBEE:
				super.handleNextButtonPressed();
				break;
			case NW_SOURCE_SEARCH:
				// A search source jumps to page index 3, which bypasses the page for configuring a
				// new network.
				super.navigateTo(3);
				break;
			}
		} else if (currentPage instanceof ConfigureNetworkWizardPage) {
			ConfigureNetworkWizardPage configurePage = (ConfigureNetworkWizardPage)currentPage;
			if (configurePage.useNewConfiguration()) {
				// Configure network.
				configureNetwork(configurePage, false);
			} else {
				// Go to the next step of the wizard.
				super.navigateTo(4);
			}
		} else if (currentPage instanceof ScanNetworksWizardPage) {
			// Join the selected network.
			joinNetwork((ScanNetworksWizardPage)currentPage, false);
		} else
			super.handleNextButtonPressed();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizard#handleBackButtonPressed()
	 */
	@Override
	public void handleBackButtonPressed() {
		super.handleBackButtonPressed();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizard#handleOnClose()
	 */
	@Override
	public void handleOnClose() {
		// Unsubscribe from events.
		eventBroker.unsubscribe(this);
		// Stop all services if they are running.
		if (discoverDeviceService != null && discoverDeviceService.isRunning())
			discoverDeviceService.cancel();
		if (optimizeService != null && optimizeService.isRunning())
			optimizeService.cancel();
		if (joinNetworkService != null && joinNetworkService.isRunning())
			joinNetworkService.cancel();
		if (configureNetworkService != null && configureNetworkService.isRunning())
			configureNetworkService.cancel();
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	@Override
	public void handleEvent(Event event) {
		switch(event.getTopic()) {
		// Sent after a network file is loaded, which is what completes the Finish path of the load
		// page.
		case "NETWORK_LOADED_DISCOVERY":
			finishWizard();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Link the ScanNetworkWizard to states in the XBNAAddon.
	 */
	private void subscribeEvents() {
		// Subscribe to events for the interaction with the addon.
		eventBroker.subscribe("NETWORK_LOADED_DISCOVERY", this);
	}
	
	public XBeeDevice getXBeeDevice() {
		return localXBeeDevice;
	}
	
	public void shouldClearDevices(boolean clearDevices) {
		this.clearDevices = clearDevices;
	}
	
	public void setNetworkFile(File networkFile) {
		this.networkFile = networkFile;
	}
	
	public File getNetworkFile() {
		return networkFile;
	}
	
	/**
	 * Connects to the XBee device connected to the given serial port parameters.
	 * 
	 * @param serialPort - The name of the serial port to which the node is connected.
	 * @param serialParameters - The parameters used to open the connection to the local device.
	 * 
	 * @see Task
	 */
	private void discoverLocalXBeeDevice(final String serialPort, final XBeeSerialPortParameters serialParameters) {
		discoverDeviceService = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// Discover the device.
						localXBeeDevice = XBee.getXBeeDevice(serialPort, serialParameters);
						return null;
					}
				};
			}
		};
		XBNAAddon.createProgressDialog(discoverDeviceService, 
				stage, 
				XBNAAddon.getBundle().getString("task.discover_xbee"), 
				XBNAAddon.getBundle().getString("task.discover_xbee"));
		discoverDeviceService.setOnSucceeded(new javafx.event.EventHandler<WorkerStateEvent>() {
			/*
			 * (non-Javadoc)
			 * @see javafx.event.EventHandler#handle(javafx.event.Event)
			 */
			@Override
			public void handle(final WorkerStateEvent event) {
				// A null device after success means nothing answered on that port, which is
				// reported as an error rather than a failure.
				if (localXBeeDevice == null) {
					// Could not discover the device in that port.
					XBNAAddon.openError(
							XBNAAddon.getBundle().getString("error.wizard.network.device_not_found.title"), 
							XBNAAddon.getBundle().getString("error.wizard.network.device_not_found.description"), 
							stage);
				} else {
					// Optimize the device.
					if (!optimizeDevice())
						// The device does not need to be optimized, finish local device discovery.
						finishLocalDeviceDiscovery();
				}
			}
		});
		discoverDeviceService.setOnFailed(new javafx.event.EventHandler<WorkerStateEvent>() {
			/*
			 * (non-Javadoc)
			 * @see javafx.event.EventHandler#handle(javafx.event.Event)
			 */
			@Override
			public void handle(final WorkerStateEvent event) {
				XBNAAddon.openError(
						XBNAAddon.getBundle().getString("error.wizard.network.discovering_device.title"), 
						MessageFormat.format(XBNAAddon.getBundle().getString("error.wizard.network.discovering_device.description"),
								event.getSource().getException().getMessage()), 
						stage);
			}
		});
		discoverDeviceService.start();
	}
	
	/**
	 * Verifies if the local device can be optimized or needs an optimization and asks the user 
	 * what to do.
	 * 
	 * @return {@code false} if no optimization is needed, {@code true} if a dialog was shown 
	 *         or the optimization was started.
	 */
	private boolean optimizeDevice() {
		// Check if the local device is a Coordinator with ZigBee hardware.
		if (localXBeeDevice.getDeviceType() == XBeeDeviceType.COORDINATOR && NetworkUtils.isZigBeeBased(localXBeeDevice)) {
			XBNAAddon.openDialog(
					XBNAAddon.getBundle().getString("error.wizard.network.change_coord.title"), 
					XBNAAddon.getBundle().getString("error.wizard.network.change_coord.description"), 
					Alert.AlertType.ERROR, 
					stage, 
					new ButtonType(XBNAAddon.getBundle().getString("general.close")));
			// A ZigBee-based coordinator is refused outright; the user can only close the dialog.
			return true;
		}
		
		if (NetworkUtils.isS2B(localXBeeDevice)) {
			// The XBee has S2B hardware.
			ButtonType continueButton = new ButtonType(XBNAAddon.getBundle().getString("general.continue_anyway"));
			ButtonType closeButton = new ButtonType(XBNAAddon.getBundle().getString("general.close"));
			Optional<ButtonType> result = XBNAAddon.openDialog(
					XBNAAddon.getBundle().getString("error.wizard.network.old_hardware.title"), 
					XBNAAddon.getBundle().getString("error.wizard.network.old_hardware.description"), 
					Alert.AlertType.WARNING, 
					stage, 
					continueButton,
					closeButton);
			// Closing the dialog without choosing counts as declining.
			if (!result.isPresent() || result.get() != continueButton)
				// Close the wizard.
				return true;
		}
		
		// Check if the XBee module needs an optimization.
		final AbstractXBeeSerialPort serialPort = (AbstractXBeeSerialPort)localXBeeDevice.getXBeeInterface();
		final XBeeSerialPortParameters portParameters = serialPort.getPortParameters();
		final int baudrate = portParameters.baudrate;
		final boolean isAT = localXBeeDevice.getMode() == XBeeMode.AT;
		final int targetBaudRate;
		final int targetBaudRateIndex;
		// Hardware versions XB24_AXX_XX and XBP24_AXX_XX are held to 38400 baud; every other
		// version targets 115200. The index is the value written to BD, not the rate itself.
		if (localXBeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XB24_AXX_XX.getValue()
				|| localXBeeDevice.getHardwareVersion().getValue() == HardwareVersionEnum.XBP24_AXX_XX.getValue()) {
			targetBaudRate = BAUDRATE_38400;
			targetBaudRateIndex = BAUDRATE_38400_INDEX;
		} else {
			targetBaudRate = BAUDRATE_115200;
			targetBaudRateIndex = BAUDRATE_115200_INDEX;
		}
		// Only a rate below the target counts as low; a device already at or above the target
		// keeps its rate.
		final boolean isBaudRateLow = baudrate < targetBaudRate;
		// Optimization is needed only when the device is in AT mode or below the target rate;
		// otherwise the caller proceeds straight to finishing local discovery.
		if (!isAT && !isBaudRateLow)
			// No optimization needed.
			return false;

		// The device cannot be optimized.
		final ButtonType closeButton = new ButtonType(XBNAAddon.getBundle().getString("general.close"));
		// An S2B device in AT mode gets an error instead of an offer to optimize, and the wizard
		// stays on the current page.
		if (isAT && NetworkUtils.isS2B(localXBeeDevice)) {
			XBNAAddon.openDialog(
					XBNAAddon.getBundle().getString("error.wizard.network.change_fw_api.title"), 
					XBNAAddon.getBundle().getString("error.wizard.network.change_fw_api.description"), 
					Alert.AlertType.ERROR, 
					stage, 
					closeButton);
			return true;
		}

		// Construct message for the dialog (in case it has to be shown).
		String tmpDescription = XBNAAddon.getBundle().getString("error.wizard.network.not_optimized.description.general");
		String buttonString = "";
		if (isBaudRateLow) {
			tmpDescription += "\n\t - " + MessageFormat.format(XBNAAddon.getBundle().getString("error.wizard.network.not_optimized.description.baud_rate"), String.valueOf(targetBaudRate));
			buttonString = XBNAAddon.getBundle().getString("task.optimize.button.baud_rate");
		}
		if (isAT) {
			tmpDescription += "\n\t - " + XBNAAddon.getBundle().getString("error.wizard.network.not_optimized.description.operating_mode");
			buttonString = XBNAAddon.getBundle().getString("task.optimize.button.operating_mode");
		}
		// When both changes apply, this overrides the button label chosen by either single case
		// above.
		if (isBaudRateLow && isAT) {
			buttonString = XBNAAddon.getBundle().getString("task.optimize.button");
		}
		final String description = tmpDescription + "\n\n" + XBNAAddon.getBundle().getString("error.wizard.network.not_optimized.description.final");
		
		// Offer the user the possibility of optimizing the device.
		final ButtonType optimizeButton = new ButtonType(buttonString);
		Optional<ButtonType> result = XBNAAddon.openDialog(
				XBNAAddon.getBundle().getString("error.wizard.network.not_optimized.title"), 
				description, 
				Alert.AlertType.INFORMATION, 
				stage, 
				optimizeButton,
				closeButton);
		// Closing the dialog or picking Close leaves the wizard on the current page, yet the
		// method still returns true so the caller does not continue.
		if (result.isPresent() && result.get() == optimizeButton) {
			// The user wants to optimize the device.
			optimizeService = new Service<Void>() {
				@Override
				protected Task<Void> createTask() {
					return new Task<Void>() {
						@Override
						protected Void call() throws Exception {
							// Optimize the baud rate.
							if (isBaudRateLow) {
								// BD receives the rate index in hex; for example, index 7 becomes
								// "7".
								if (XBeeConfiguration.setParameter(localXBeeDevice, BD_PARAMETER, 
										String.valueOf(Integer.toHexString(targetBaudRateIndex)), null) != ATCommandStatus.OK) {
									AppLogger.logError("Error optimizing baud rate of local device.", this.getClass());
									throw new XBeeException(13);
								}
								// The host port parameters are switched only after the device
								// accepted the new BD, so host and device keep talking at the same
								// rate.
								portParameters.baudrate = targetBaudRate;
								serialPort.setPortParameters(portParameters);
								AppLogger.logInfo("Optimized baud rate of local device.", this.getClass());
							}
							// Optimize the operating mode.
							if (isAT) {
								if (XBeeConfiguration.setParameter(localXBeeDevice, AP_PARAMETER, 
										String.valueOf(XBeeMode.API.getID()), null) != ATCommandStatus.OK) {
									AppLogger.logError("Error optimizing operating mode of local device.", this.getClass());
									throw new XBeeException(13);
								}
								localXBeeDevice.setMode(XBeeMode.API);
								AppLogger.logInfo("Optimized operating mode of local device.", this.getClass());
							}
							// Reconnects if the mode or rate change dropped the link, because
							// saveSettings needs an open connection.
							if (!localXBeeDevice.isConnected())
								localXBeeDevice.connect();
								
							// Saves the new settings on the device, after which the connection is
							// closed.
							localXBeeDevice.saveSettings();
							localXBeeDevice.disconnect();
							return null;
						}
					};
				}
			};
			XBNAAddon.createProgressDialog(optimizeService, 
					stage, 
					XBNAAddon.getBundle().getString("task.optimize"), 
					XBNAAddon.getBundle().getString("task.optimize"));
			optimizeService.setOnSucceeded(new javafx.event.EventHandler<WorkerStateEvent>() {
				/*
				 * (non-Javadoc)
				 * @see javafx.event.EventHandler#handle(javafx.event.Event)
				 */
				@Override
				public void handle(final WorkerStateEvent event) {
					finishLocalDeviceDiscovery();
				}
			});
			optimizeService.setOnFailed(new javafx.event.EventHandler<WorkerStateEvent>() {
				/*
				 * (non-Javadoc)
				 * @see javafx.event.EventHandler#handle(javafx.event.Event)
				 */
				@Override
				public void handle(final WorkerStateEvent event) {
					localXBeeDevice.disconnect();
					XBNAAddon.openError(
							XBNAAddon.getBundle().getString("error.wizard.network.optimizing.title"), 
							XBNAAddon.getBundle().getString("error.wizard.network.optimizing.description"), 
							stage);
				}
			});
			optimizeService.start();
		}
		// True also when the optimization was started, since its success handler calls
		// finishLocalDeviceDiscovery itself.
		return true;
	}
	
	/**
	 * Finish local device discovery process and continue with next pages
	 * according to the local device capabilities.
	 */
	private void finishLocalDeviceDiscovery() {
		// Update the serial port data.
		updateSerialPortData();
		// Devices without network scan skip the source selection page and go to page index 2.
		if (NetworkScan.supportsNetworkScan(localXBeeDevice))
			// Continue with network source configuration.
			super.handleNextButtonPressed();
		else
			// The device does not support network scan, skip the network source selection.
			super.navigateTo(2);
	}
	
	/**
	 * Finish network discovery process.
	 */
	private void finishWizard() {
		// Update the local XBee device variable.
		XBNAAddon.updateLocalXBee(localXBeeDevice);
		// Configure the local device if it is a router.
		if (localXBeeDevice != null && localXBeeDevice.getDeviceType() == XBeeDeviceType.ROUTER) {
			NetworkUtils.storeLocalARInitialValue(localXBeeDevice);
			// Set the local device as Aggregator.
			if (!NetworkUtils.isS2B(localXBeeDevice))
				NetworkUtils.configureLocalAsAggregator(true);
		}
		// Clear current routes.
		List<?> routes = XBNAAddon.getNetworkRoutes();
		// The list is used as the lock before the null check, so a null routes list fails on this
		// line.
		synchronized (routes) {
			if (routes != null && !routes.isEmpty()) {
				AppLogger.logDebug("Clearing the list of routes.", this.getClass());
				routes.clear();
			}
		}
		// Reset the network file.
		XBNAAddon.updateNetworkFile(null);
		// Send the devices clear and the start discovery events to the addon.
		Map<String, Object> map = new HashMap<String, Object>();
		// A file load sets this to false so START_DISCOVERY keeps the devices it loaded.
		map.put("CLEAR_DEVICES", clearDevices);
		eventBroker.send("START_DISCOVERY", map);
		// Close the wizard.
		close();
	}
	
	/**
	 * Updates the values of the local device serial port configuration in XBNAAddon.
	 */
	private void updateSerialPortData() {
		// Casts to XBeeSerialIOSerialPort, which is narrower than the AbstractXBeeSerialPort used
		// in optimizeDevice.
		XBeeSerialPortParameters serialParameters = ((XBeeSerialIOSerialPort)localXBeeDevice.getXBeeInterface()).getPortParameters();
		String portName = ((XBeeSerialIOSerialPort)localXBeeDevice.getXBeeInterface()).getPort();
		
		String serialInfo = MessageFormat.format(XBNAAddon.getBundle().getString("local.connection.description"),
		portName,
		String.valueOf(serialParameters.baudrate),
		serialParameters.dataBits,
		serialParameters.parity,
		serialParameters.stopBits,
		serialParameters.flowControl);
		
		XBNAAddon.updateSerialInformation(serialInfo);
	}
	
	/**
	 * Joins the selected network.
	 * 
	 * @param page - Scan networks wizard page.
	 * @param finish - {@code true} if the wizard should be closed at the end, 
	 * 					{@code false} otherwise.
	 */
	private void joinNetwork(final ScanNetworksWizardPage page, final boolean finish) {
		final NetworkBeacon network = page.getSelectedNetwork();
		final boolean requiresAuth = page.requiresAuth();
		final String encryptionKey = page.getEncryptionKey();
		final String encryptionOptions = page.getEncryptionOptions();
		
		// Compose the list of parameters that will be configured.
		final ArrayList<ATCommand> parameters = new ArrayList<ATCommand>();
		// The saved parameters cover ID, CE, EE and EO; KY is written below but is not part of the
		// restore list.
		parameters.add(new ATCommand(ID_PARAMETER));
		parameters.add(new ATCommand(CE_PARAMETER));
		parameters.add(new ATCommand(EE_PARAMETER));
		parameters.add(new ATCommand(EO_PARAMETER));

		joinNetworkService = new Service<Boolean>() {
			@Override
			protected Task<Boolean> createTask() {
				return new Task<Boolean>() {
					@Override
					protected Boolean call() throws Exception {
						// A parameter the device refuses, or a failure while setting them, restores
						// the old values and ends the join as failed, without waiting for association.
						try {
							// Backup old parameters.
							saveOldParameters(parameters);

							// Set the PAN ID of the selected network.
							if (XBeeConfiguration.setParameter(localXBeeDevice, ScanNetworkWizard.ID_PARAMETER, 
									HexUtils.byteArrayToHexString(network.getExtendedPan()), null) != ATCommandStatus.OK)
								throw new XBeeException(13);
							// Set Coordinator Enable to 0.
							if (XBeeConfiguration.setParameter(localXBeeDevice, CE_PARAMETER, VALUE_DISABLED, null) != ATCommandStatus.OK)
								throw new XBeeException(13);
							// Empty key or options strings are not sent, so the device keeps its
							// current values for them.
							if (requiresAuth) {
								if (!encryptionKey.isEmpty() && XBeeConfiguration.setParameter(localXBeeDevice, KY_PARAMETER, 
										encryptionKey, null) != ATCommandStatus.OK)
									throw new XBeeException(13);
								if (!encryptionOptions.isEmpty() && XBeeConfiguration.setParameter(localXBeeDevice, EO_PARAMETER, 
										encryptionOptions, null) != ATCommandStatus.OK)
									throw new XBeeException(13);
							}
							if (XBeeConfiguration.setParameter(localXBeeDevice, EE_PARAMETER, requiresAuth ? VALUE_ENABLED : VALUE_DISABLED, 
									null) != ATCommandStatus.OK)
								throw new XBeeException(13);
							
						} catch (final XBeeException e) {
							AppLogger.logError("Error setting parameters.", e);
							// Restore old parameters.
							restoreOldParameters(parameters);
							return false;
						}
						
						if (!waitForAssociation()) {
							// Restore old parameters.
							restoreOldParameters(parameters);
							return false;
						}
						
						// Success!
						return true;
					}
				};
			}
		};
		
		// Create the task to show the dialog progress.
		XBNAAddon.createProgressDialog(joinNetworkService, 
				stage, 
				XBNAAddon.getBundle().getString("task.join_network"), 
				XBNAAddon.getBundle().getString("task.join_network.description"));
		joinNetworkService.setOnSucceeded(event -> {
			// Check if local device has been correctly configured.
			if ((Boolean)event.getSource().getValue()) {
				if (finish)
					// If finish button was pressed, just finish discovery process.
					finishWizard();
				else
					// Go to the next step of the wizard.
					super.navigateTo(4);
			} else {
				// If not associated to the network, show an error message.
				XBNAAddon.openError(
						XBNAAddon.getBundle().getString("error.wizard.network.joining_network.title"), 
						MessageFormat.format(XBNAAddon.getBundle().getString("error.wizard.network.joining_network.description"), 
								HexUtils.byteArrayToHexString(network.getExtendedPan())), 
						stage);
			}
		});
		joinNetworkService.setOnFailed(event -> {
			AppLogger.logError("Error while joining the network", event.getSource().getException());
			
			// If not associated to the network, show an error message.
			XBNAAddon.openError(
					XBNAAddon.getBundle().getString("error.wizard.network.joining_network.title"), 
					MessageFormat.format(XBNAAddon.getBundle().getString("error.wizard.network.joining_network.description"), 
							HexUtils.byteArrayToHexString(network.getExtendedPan())), 
					stage);
		});
		joinNetworkService.start();
	}
	
	/**
	 * Configures the local device with the network parameters of the page and waits for association.
	 * 
	 * @param page - Configure network wizard page.
	 * @param finish - {@code true} if the wizard should be closed at the end, 
	 * 					{@code false} otherwise.
	 */
	private void configureNetwork(final ConfigureNetworkWizardPage page, final boolean finish) {
		final ArrayList<ATCommand> parameters = new ArrayList<ATCommand>();
		parameters.add(new ATCommand(ID_PARAMETER));
		// The channel command comes from the page, so it is saved and restored under whichever
		// command the page uses.
		parameters.add(new ATCommand(page.getChannelCommand()));
		parameters.add(new ATCommand(EE_PARAMETER));
		parameters.add(new ATCommand(EO_PARAMETER));

		configureNetworkService = new Service<Boolean>() {
			@Override
			protected Task<Boolean> createTask() {
				return new Task<Boolean>() {
					@Override
					protected Boolean call() throws Exception {
						try {
							// Backup old parameters.
							saveOldParameters(parameters);

							String param;
							String value;
							// Reset on every run so the success handler can tell a rejected
							// parameter (non-null) from a plain association failure (null) of this
							// attempt.
							errorParameter = null;
							// Set PAN ID.
							param = ID_PARAMETER;
							value = page.getPanId();
							if (XBeeConfiguration.setParameter(localXBeeDevice, param, value, null) != ATCommandStatus.OK) {
								// Restore old parameters.
								restoreOldParameters(parameters);
								errorParameter = param;
								page.setInvalidParameter(errorParameter);
								return false;
							}
							param = page.getChannelCommand();
							value = page.getChannel();
							if (XBeeConfiguration.setParameter(localXBeeDevice, param, value, null) != ATCommandStatus.OK) {
								// Restore old parameters.
								restoreOldParameters(parameters);
								errorParameter = param;
								page.setInvalidParameter(errorParameter);
								return false;
							}
							if (page.requiresAuth()) {
								if (!page.getEncryptionKey().isEmpty()) {
									param = KY_PARAMETER;
									value = page.getEncryptionKey();
									if (XBeeConfiguration.setParameter(localXBeeDevice, param, value, null) != ATCommandStatus.OK) {
										// Restore old parameters.
										restoreOldParameters(parameters);
										errorParameter = param;
										page.setInvalidParameter(errorParameter);
										return false;
									}
								}
								if (!page.getEncryptionOptions().isEmpty()) {
									param = EO_PARAMETER;
									value = page.getEncryptionOptions();
									if (XBeeConfiguration.setParameter(localXBeeDevice, param, value, null) != ATCommandStatus.OK) {
										// Restore old parameters.
										restoreOldParameters(parameters);
										errorParameter = param;
										page.setInvalidParameter(errorParameter);
										return false;
									}
								}
							}
							param = EE_PARAMETER;
							// EE is written last, after any key and options, and is set explicitly
							// to 01 or 00.
							value = page.requiresAuth() ? VALUE_ENABLED : VALUE_DISABLED;
							if (XBeeConfiguration.setParameter(localXBeeDevice, param, value, null) != ATCommandStatus.OK) {
								// Restore old parameters.
								restoreOldParameters(parameters);
								errorParameter = param;
								page.setInvalidParameter(errorParameter);
								return false;
							}
							
						} catch (final XBeeException e) {
							AppLogger.logError("Error setting parameters.", e);
							// Restore old parameters.
							restoreOldParameters(parameters);
							return false;
						}
						
						if (!waitForAssociation()) {
							// Restore old parameters.
							restoreOldParameters(parameters);
							return false;
						}
						
						// Success!
						return true;
					}
				};
			}
		};
		
		// Create the task to show the dialog progress.
		XBNAAddon.createProgressDialog(configureNetworkService,
				stage, 
				XBNAAddon.getBundle().getString("task.configure_network"), 
				XBNAAddon.getBundle().getString("task.configure_network"));
		configureNetworkService.setOnSucceeded(event -> {
			// Check if local device has been correctly configured.
			boolean associated = (Boolean)event.getSource().getValue();
			// A rejected parameter takes priority over the association result; while
			// errorParameter is set the wizard neither navigates nor finishes.
			if (errorParameter != null) {
				// If an error was found setting some parameters, show it to the user.
				HyperlinkLabel content = new HyperlinkLabel(
						MessageFormat.format(
								XBNAAddon.getBundle().getString("error.wizard.network.configuring_network.description"),
								errorParameter));
				content.setOnAction(actionEvent -> {
					if (Desktop.isDesktopSupported()) {
						try {
							// Failures to open the link are ignored, and nothing happens on
							// systems without Desktop support.
							Desktop.getDesktop().browse(new URI(XBEE_DOC_LINK));
						} catch (IOException | URISyntaxException e) {}
					}
				});
				XBNAAddon.openDialog(
				XBNAAddon.getBundle().getString("error.wizard.network.configuring_network.title"), 
				content, 
				Alert.AlertType.ERROR, "dialog-420-120",
				stage, 
				new ButtonType(XBNAAddon.getBundle().getString("general.ok"), ButtonBar.ButtonData.OK_DONE));
			}
			else if (associated) {
				if (finish)
					// If finish button was pressed, just finish discovery process.
					finishWizard();
				else
					// Go to the next step of the wizard.
					super.navigateTo(4);
			} else {
				// If not associated to the network, show an error message.
				XBNAAddon.openError(
						XBNAAddon.getBundle().getString("error.wizard.network.joining_network.title"), 
						XBNAAddon.getBundle().getString("error.wizard.network.joining_network_config.description"), 
						stage);
			}
		});
		configureNetworkService.setOnFailed(event -> {
			AppLogger.logError("Error while joining the network", event.getSource().getException());
			
			// If not associated to the network, show an error message.
			XBNAAddon.openError(
					XBNAAddon.getBundle().getString("error.wizard.network.joining_network.title"), 
					XBNAAddon.getBundle().getString("error.wizard.network.joining_network_config.description"), 
					stage);
		});
		configureNetworkService.start();
	}
	
	/**
	 * Stores each parameter's current device value into its ATCommand for a later restore. A read
	 * that throws leaves that entry without a value, and restoreOldParameters then skips it.
	 */
	private void saveOldParameters(final ArrayList<ATCommand> parameters) {
		String value;
		for (ATCommand parameter : parameters) {
			// Read parameter from the device.
			try {
				value = XBeeConfiguration.readParameter(localXBeeDevice, parameter.getCommand(), null);
				parameter.setParameter(value);
			} catch (final XBeeException ignore) {
				// Just ignore it.
			}
		}
	}
	
	/**
	 * Writes back only entries that hold a non-empty saved value; a write that throws is skipped
	 * and the remaining entries are still restored.
	 */
	private void restoreOldParameters(final ArrayList<ATCommand> parameters) {
		for (final ATCommand parameter : parameters) {
			if (parameter.getParameterString() != null && !parameter.getParameterString().isEmpty()) {
				try {
					XBeeConfiguration.setParameter(localXBeeDevice, parameter.getCommand(), parameter.getParameterString(), null);
				} catch (final XBeeException ignore) {
					// Just ignore it.
				}
			}
		}
	}
	
	/**
	 * Polls AI about once per second until it reads 0 or TIMEOUT_JOIN_NETWORK (30000 ms) has
	 * passed, so at most about 30 reads. A read failure leaves ai at -1 and is treated as not yet
	 * associated; an interrupt during the sleep (the wizard closed) ends the wait as not associated.
	 */
	private boolean waitForAssociation() {
		// Check if the local device is associated to a network.
		long startTime = System.currentTimeMillis();
		// Wait for association for TIMEOUT_JOIN_NETWORK milliseconds.
		while (System.currentTimeMillis() < (startTime + TIMEOUT_JOIN_NETWORK)) {
			// Starts at -1 so a failed or missing read can never be taken for the associated value
			// 0.
			int ai = -1;
			try {
				// Get the device's association indication value (AI).
				ai = Integer.parseInt(XBeeConfiguration.readParameter(localXBeeDevice, AI_PARAMETER, null), 16);
			} catch (XBeeException e) {
				AppLogger.logError("Could not read AI.", e);
			}
			// If 0, the device is associated.
			if (ai == 0)
				return true;
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizard#getIcon()
	 */
	@Override
	protected Image getIcon() {
		return ImagesBundle.getImage("resources/graphics/images/icon.png");
	}

}
