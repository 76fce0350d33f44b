package com.pelviza.xbna.app.wizard;

import com.pelviza.efx.wizard.EFXWizardPage;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBee.PortInfo;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.serial.Baudrate;
import com.pelviza.xbna.app.models.serial.DataBits;
import com.pelviza.xbna.app.models.serial.FlowControl;
import com.pelviza.xbna.app.models.serial.Parity;
import com.pelviza.xbna.app.models.serial.StopBits;
import com.pelviza.xbna.app.view.DiscoveredDeviceController;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery;
import com.pelviza.xctung.xbee.operations.XBeeDeviceDiscovery.IDeviceDiscoveryListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Accordion;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * Wizard page that allows selecting a device via a XBee device discover or
 * selecting custom communication parameters.
 */
public class SelectXBeeWizardPage extends EFXWizardPage {
	
	// Constant values.
	private final static Baudrate DEFAULT_BAUDRATE = Baudrate.BD_9600;
	private final static DataBits DEFAULT_DATA_BITS = DataBits.DATA_8;
	private final static Parity DEFAULT_PARITY = Parity.NONE;
	private final static StopBits DEFAULT_STOP_BITS = StopBits.SB_1;
	private final static FlowControl DEFAULT_FLOW_CONTROL = FlowControl.NONE;
	
	/**
	 * Discovery tries only these three baud rates, each with 8 data bits, no parity, one stop bit
	 * and no flow control. Devices set up any other way can only be reached through the manual
	 * serial port settings.
	 */
	private final static int[] DISCOVER_BAUD_RATES_LIST = {Baudrate.BD_9600.getValue(), Baudrate.BD_38400.getValue(), Baudrate.BD_115200.getValue()};
	private final static int[] DISCOVER_DATA_BITS_LIST = {DataBits.DATA_8.getValue()};
	private final static int[] DISCOVER_PARITIES_LIST = {Parity.NONE.getValue()};
	private final static int[] DISCOVER_STOP_BITS_LIST = {StopBits.SB_1.getValue()};
	private final static int[] DISCOVER_FLOW_CONTROLS_LIST = {FlowControl.NONE.getValue()};
	
	/**
	 * The fixed row height in pixels applied to every discovered device cell.
	 */
	private final static int DISCOVERED_DEVICE_ROW_HEIGHT = 95;	
	
	// Variables.
	@FXML
	private ComboBox<XBee.PortInfo> portCombo;
	@FXML
	private ComboBox<Baudrate> baudrateCombo;
	@FXML
	private ComboBox<DataBits> dataBitsCombo;
	@FXML
	private ComboBox<Parity> parityCombo;
	@FXML
	private ComboBox<StopBits> stopBitsCombo;
	@FXML
	private ComboBox<FlowControl> flowControlCombo;
	@FXML
	private ListView<XBeeDevice> deviceList;
	@FXML
	private RadioButton devicesRadioButton;
	@FXML
	private RadioButton serialPortRadioButton;
	@FXML
	private TitledPane devicesTitledPane;
	@FXML
	private TitledPane serialPortTitledPane;
	@FXML
	private Accordion deviceSourceAccordion;
	@FXML
	private VBox progressVBox;
	@FXML
	private AnchorPane devicesHeaderPane;
	@FXML
	private HBox progressTitleBox;
	@FXML
	private Label findNodesLabelTitle;
	@FXML
	private Label findNodesLabelBody;
	@FXML
	private ProgressIndicator progressTitle;
	@FXML
	private ProgressIndicator progressBody;
	
	private ObservableList<PortInfo> serialPorts;
	
	private ToggleGroup deviceSourceGroup;
	
	private XBeeDeviceDiscovery devicesDiscoverer;
	
	private XBeeDevice selectedXBeeDevice;
	private ObservableList<XBeeDevice> discoveredDevices;
	
	/**
	 * Boxed Booleans, always set in the constructor, so unboxing never sees null.
	 */
	private Boolean arePortsInitialized;
	private Boolean isDiscoveryRunning;
	
	/**
	 * Constructor.
	 */
	public SelectXBeeWizardPage() {
		super();
		
		serialPorts = FXCollections.observableArrayList();
		discoveredDevices = FXCollections.observableArrayList();
		
		arePortsInitialized = false;
		isDiscoveryRunning = false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#initialize()
	 */
	@Override
	public void initialize() {
		
		// Toggle group for the device source.
		deviceSourceGroup = new ToggleGroup();
		
		// Assign the radio buttons to the toggle group.
		devicesRadioButton.setToggleGroup(deviceSourceGroup);
		serialPortRadioButton.setToggleGroup(deviceSourceGroup);
		
		// Configure listener
		devicesRadioButton.selectedProperty().addListener((value, oldValue, newValue) -> {
			// The panes are made collapsible only long enough to expand the chosen one, then
			// locked. This keeps the user from collapsing the accordion, so the visible pane
			// always matches the selected radio button.
			if(newValue) {
				devicesTitledPane.setCollapsible(true);
				serialPortTitledPane.setCollapsible(true);
				devicesTitledPane.setExpanded(true);
				devicesTitledPane.setCollapsible(false);
				serialPortTitledPane.setCollapsible(false);
				
				// Offers manual configuration when the user returns to the device source after a
				// finished discovery that found nothing. It stays quiet before the ports are
				// loaded or while discovery is still running.
				if (arePortsInitialized && !isDiscoveryRunning && discoveredDevices.size() == 0)
					showChangeConfigurationPopUp();
				validatePage();
			}
		});
		
		serialPortRadioButton.selectedProperty().addListener((value, oldValue, newValue) -> {
			if(newValue) {
				// Same expand-then-lock sequence as the devices listener, applied to the serial
				// port pane.
				devicesTitledPane.setCollapsible(true);
				serialPortTitledPane.setCollapsible(true);
				serialPortTitledPane.setExpanded(true);
				devicesTitledPane.setCollapsible(false);
				serialPortTitledPane.setCollapsible(false);
				validatePage();
			}
		});
		
		// Keeps the header 40 pixels narrower than its titled pane as the pane resizes.
		devicesHeaderPane.prefWidthProperty().bind(devicesTitledPane.widthProperty().subtract(40));
		
		// Configure the data source.
		initValues();
		
		// Configure the device list.
		deviceList.setFixedCellSize(DISCOVERED_DEVICE_ROW_HEIGHT);
		// Each device row is drawn by a DiscoveredDeviceController graphic. Empty cells are
		// cleared because cells are reused when scrolling.
		deviceList.setCellFactory(view -> {
			return new ListCell<XBeeDevice>() {
				@Override
				protected void updateItem(XBeeDevice device, boolean empty) {
					super.updateItem(device, empty);
					if (empty || device == null) {
						setText(null);
						setGraphic(null);
					} else {
						setGraphic(new DiscoveredDeviceController(device).getGraphic());
					}
				}
			};
		});
		// The selected device is tracked in this field, which validatePage uses in device mode.
		deviceList.getSelectionModel().selectedItemProperty().addListener((value, oldDevice, newDevice) -> {
            selectedXBeeDevice = newDevice;
            validatePage();
         });
		
		// A primary double click on a selected device moves the wizard forward, the same as
		// pressing Next.
		deviceList.setOnMouseClicked((event) -> {
			if (event.getButton().equals(MouseButton.PRIMARY)) {
				if (event.getClickCount() == 2 && getSelectedXBeeDevice() != null) 
			        wizard.handleNextButtonPressed();
			}
		});
		
		discoveredDevices.addListener(new ListChangeListener<XBeeDevice>() {

			@Override
			public void onChanged(ListChangeListener.Change<? extends XBeeDevice> change) {
				// An empty list, whether from clear() or at start, shows the progress area and
				// forgets the selection so the page cannot complete with a stale device.
				if (discoveredDevices.size() == 0){
					progressVBox.setVisible(true);
					selectedXBeeDevice = null;
		            validatePage();
				} else {
					progressVBox.setVisible(false);
				}
			}
			
		});
		
		// Configure combos.
		baudrateCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Baudrate>() {
			@Override
			public void changed(ObservableValue<? extends Baudrate> value, 
					Baudrate oldBaudrate, Baudrate newBaudrate) {
				validatePage();
			}
		});		
		
		dataBitsCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<DataBits>() {
			@Override
			public void changed(ObservableValue<? extends DataBits> value, 
					DataBits oldBits, DataBits newBits) {
				validatePage();
			}
		});
		
		parityCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Parity>() {
			@Override
			public void changed(ObservableValue<? extends Parity> value, 
					Parity oldParity, Parity newParity) {
				validatePage();
			}
		});
		
		stopBitsCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<StopBits>() {
			@Override
			public void changed(ObservableValue<? extends StopBits> value, 
					StopBits oldBits, StopBits newBits) {
				validatePage();
			}
		});
		
		flowControlCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<FlowControl>() {
			@Override
			public void changed(ObservableValue<? extends FlowControl> value, 
					FlowControl oldControl, FlowControl newControl) {
				validatePage();
			}
		});
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#validatePage()
	 */
	@Override
	public boolean validatePage() {
		// Validation may be triggered by listeners while the page is still being built, before the
		// page is attached to a wizard. It reports invalid until then.
		if (wizard == null)
			return false;
		
		// Check the fields.
		String errorMessage = null;
		// In serial port mode the fields are checked in order, and only the first missing one is
		// reported. Device mode requires only a selected device.
		if (isCustomPortSelected()) {
			if (portCombo.getSelectionModel().getSelectedIndex() == -1) {
				// Port not specified.
				errorMessage = XBNAAddon.getBundle().getString("error.wizard.network.invalid_port");
			} else if (baudrateCombo.getSelectionModel().getSelectedIndex() == -1) {
				// Baudrate not specified.
				errorMessage = XBNAAddon.getBundle().getString("error.wizard.network.invalid_baudrate");
			} else if (dataBitsCombo.getSelectionModel().getSelectedIndex() == -1) {
				// Data bits value not specified.
				errorMessage = XBNAAddon.getBundle().getString("error.wizard.network.invalid_data_bits");
			} else if (parityCombo.getSelectionModel().getSelectedIndex() == -1) {
				// Parity value not specified.
				errorMessage = XBNAAddon.getBundle().getString("error.wizard.network.invalid_parity");
			} else if (stopBitsCombo.getSelectionModel().getSelectedIndex() == -1) {
				// Stop bits value not specified.
				errorMessage = XBNAAddon.getBundle().getString("error.wizard.network.invalid_stop_bits");
			} else if (flowControlCombo.getSelectionModel().getSelectedIndex() == -1) {
				// Flow control value not specified.
				errorMessage = XBNAAddon.getBundle().getString("error.wizard.network.invalid_flow_control");
			}
		} else if (getSelectedXBeeDevice() == null) {
			// Device not selected.
			errorMessage = XBNAAddon.getBundle().getString("error.wizard.network.select_device");
		}
		
		if (errorMessage != null) {
			// There is an error, update the error message and the page complete condition.
			setErrorMessage(errorMessage);
			setPageComplete(false);
			return false;
		} else {
			// No errors are present, clear the error message and set the page complete condition.
			setErrorMessage(null);
			setPageComplete(true);
			return true;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#canFinish()
	 */
	@Override
	public boolean canFinish() {
		// This page never finishes the wizard; the user must continue to the next page.
		return false;
	}
	
	/**
	 * Sets the initial values for the setting combos.
	 */
	private void initValues() {
		portCombo.setItems(serialPorts);
		baudrateCombo.setItems(FXCollections.observableArrayList(Baudrate.values()));
		dataBitsCombo.setItems(FXCollections.observableArrayList(DataBits.values()));
		parityCombo.setItems(FXCollections.observableArrayList(Parity.values()));
		stopBitsCombo.setItems(FXCollections.observableArrayList(StopBits.values()));
		flowControlCombo.setItems(FXCollections.observableArrayList(FlowControl.values()));
		deviceList.setItems(discoveredDevices);
		// Defaults come before refreshPorts so the devices source is selected when discovery later
		// finishes.
		loadDefaultValues();
		refreshPorts();
	}
	
	/**
	 * Loads the default serial port communication settings in the setting combos.
	 */
	@FXML
	private void loadDefaultValues() {
		devicesRadioButton.setSelected(true);
		deviceSourceAccordion.setExpandedPane(devicesTitledPane);
		// At this point the port list is usually still empty, because the refresh has not run yet.
		// The first port is selected again once the refresh succeeds.
		if (portCombo.getItems().size() > 0)
			portCombo.getSelectionModel().select(0);
		baudrateCombo.getSelectionModel().select(DEFAULT_BAUDRATE);
		dataBitsCombo.getSelectionModel().select(DEFAULT_DATA_BITS);
		parityCombo.getSelectionModel().select(DEFAULT_PARITY);
		stopBitsCombo.getSelectionModel().select(DEFAULT_STOP_BITS);
		flowControlCombo.getSelectionModel().select(DEFAULT_FLOW_CONTROL);
	}
	
	/**
	 * Refreshes the currently available serial ports on the system.
	 */
	@FXML
	private void refreshPorts() {
		serialPorts.clear();
		Service<Void> service = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override   
					protected Void call() throws Exception { 
						List<PortInfo> ports;
						if(XBNAAddon.isLinux()) {
							// On Linux the ports come from XBeeAddon instead of
							// XBee.listSerialPortsInfo.
							ports = XBeeAddon.getLinuxPorts();
						} else {
							ports = XBee.listSerialPortsInfo();
						}
						// The ports are read on the worker thread, but the list the combo box
						// shows is filled on the JavaFX thread, before the success handler runs.
						Platform.runLater(() -> serialPorts.addAll(ports));
						return null;
					}
				};
			}
		};
		XBNAAddon.createProgressDialog(service, XBNAAddon.getMainStage(), XBNAAddon.getBundle().getString("task.list_ports") , XBNAAddon.getBundle().getString("task.list_ports"));
		service.start();
		// This handler is registered after start(); it still runs because Service state changes
		// are delivered on the FX thread after this method returns. The port selection listener is
		// added only here, so the automatic select(0) above does not trigger validation first. A
		// second successful refresh adds another listener.
		service.setOnSucceeded(event -> {
			if (portCombo.getItems().size() > 0)
				portCombo.getSelectionModel().select(0);
			portCombo.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<PortInfo>() {
				@Override
				public void changed(ObservableValue<? extends PortInfo> value, 
						PortInfo oldInfo, PortInfo newInfo) {
					validatePage();
				}
			});
			startDevicesDiscovery();
			// Set after discovery starts, so pageVisible and the devices radio listener only act
			// once the port list has been filled at least once.
			arePortsInitialized = true;
		});
	}
	
	/**
	 * Returns the selected local port name, {@code null} if the contents are 
	 * not valid.
	 * 
	 * @return The selected local port name.
	 * 
	 */
	public String getPortName() {
		// Validation also updates the page error state. A null result means the page is
		// incomplete, and in serial port mode it also ensures a port is selected before it is
		// read.
		if (!validatePage())
			return null;
		
		return portCombo.getSelectionModel().getSelectedItem().getPortName();
	}
	
	/**
	 * Returns the user-selected local communication parameters, {@code null} if 
	 * the contents are not valid.
	 * 
	 * @return The selected local communication parameters.
	 */
	public XBeeSerialPortParameters getSerialPortConfiguration() {
		// After validation passes in serial port mode, none of the five combos is empty, so the
		// getValue calls below have an item to read.
		if (!validatePage())
			return null;
		
		return new XBeeSerialPortParameters(
				baudrateCombo.getSelectionModel().getSelectedItem().getValue(),
				dataBitsCombo.getSelectionModel().getSelectedItem().getValue(),
				stopBitsCombo.getSelectionModel().getSelectedItem().getValue(),
				parityCombo.getSelectionModel().getSelectedItem().getValue(),
				flowControlCombo.getSelectionModel().getSelectedItem().getValue());
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#pageVisible()
	 */
	@Override
	protected void pageVisible() {
		super.pageVisible();
		
		// Discovery restarts on every visit, but only once ports are known; the first start comes
		// from refreshPorts.
		if (arePortsInitialized)
			startDevicesDiscovery();
	}
	
	/* 
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#pageHidden()
	 */
	@Override
	protected void pageHidden() {
		super.pageHidden();
		
		// Leaving the page does not cancel discovery. It shows a progress dialog while waiting for
		// the running discovery to end.
		stopDevicesDiscovery();
	}
	
	/**
	 * Perform discovery of devices in the network
	 */
	private void startDevicesDiscovery() {
		handleStartedDiscovery();
		
		ArrayList<String> ports = new ArrayList<>();
		
		for (PortInfo port : serialPorts)
			ports.add(port.getPortName());
		
		// Discovery is skipped when there are no ports or a previous run is still active.
		// handleFinishedDiscovery still runs so the running flag and progress widgets are reset,
		// and an empty device list then offers manual configuration.
		if (ports.size() == 0 || (devicesDiscoverer != null && devicesDiscoverer.isRunning())) {
			handleFinishedDiscovery();
			return;
		}

		// Clearing the list fires the list listener below, which shows the progress box, drops the
		// selected device and revalidates, so no device from a former run stays selected.
		discoveredDevices.clear();
		progressTitleBox.setVisible(true);
		
		devicesDiscoverer = new XBeeDeviceDiscovery(ports, DISCOVER_BAUD_RATES_LIST,
				DISCOVER_DATA_BITS_LIST, DISCOVER_PARITIES_LIST, DISCOVER_STOP_BITS_LIST,
				DISCOVER_FLOW_CONTROLS_LIST, null); 
		
		devicesDiscoverer.discoverDevices(new IDeviceDiscoveryListener () {
			
			@Override
			public void discoveryFinished() {
				// Queued after the devices reported before, so they are in the list when it runs.
				Platform.runLater(() -> handleFinishedDiscovery());
			}
			
			@Override
			public void discoveryError(String error) {
			}
			
			@Override
			public void deviceDiscovered(XBeeDevice xbeeDevice) {	
				// Listener callbacks may arrive off the FX thread, so the observable list
				// bound to the ListView is only read and changed through runLater.
				Platform.runLater(() -> {
					boolean found = false;
					
					// The same device can be reported more than once, for example on several baud
					// rates. Devices are matched by address string so each one appears only once.
					for (XBeeDevice device : discoveredDevices) {
						if (device.getAddressString().equals(xbeeDevice.getAddressString())) {
							found = true;
							break;
						}
					}
					
					if (!found)
						discoveredDevices.add(xbeeDevice);
				});
			}
		});
	}
	
	/**
	 * Method to handle the initial state when searching for devices on the network
	 */
	private void handleStartedDiscovery() {
		isDiscoveryRunning = true;
		progressTitleBox.setVisible(true);
		progressVBox.setVisible(true);
		progressTitle.setVisible(true);
		progressBody.setVisible(true);
		// Label text is set through runLater because this method can run off the FX thread.
		Platform.runLater(new Runnable() {
			@Override
            public void run() {
				findNodesLabelTitle.setText(XBNAAddon.getBundle().getString("wizard.network.finding_devices"));
				findNodesLabelBody.setText(XBNAAddon.getBundle().getString("wizard.network.finding_devices"));
			}
		});
	}
	
	/**
	 * Method to handle the final state when searching for devices on the network
	 */
	private void handleFinishedDiscovery() {
		// Called on the FX thread from startDevicesDiscovery and, through runLater, from the
		// discovery listener.
		try {
			// Short pause before updating the discovery state.
			Thread.sleep(100);
		} catch (InterruptedException e) {
			// Nothing to do here
		}
		
		isDiscoveryRunning = false;
		
		// An empty result hides the spinners, shows the not-found text, and offers manual
		// configuration only while the devices source is chosen. Otherwise the title progress bar
		// is hidden.
		if (discoveredDevices.size() == 0) {
			progressTitle.setVisible(false);
			progressBody.setVisible(false);
			Platform.runLater(new Runnable() {
				@Override
	            public void run() {
					findNodesLabelTitle.setText(XBNAAddon.getBundle().getString("wizard.network.no_devices_found"));
					findNodesLabelBody.setText(XBNAAddon.getBundle().getString("wizard.network.no_devices_found"));
				}
			});
			// Display a popup asking if the user want to manually set configuration
			if (devicesRadioButton.isSelected())
				showChangeConfigurationPopUp();
		} else {
			progressTitleBox.setVisible(false);
		}
	}
	
	/**
	 * Shows a popup asking the user whether to switch to the manual serial 
	 * port configuration.
	 */
	private void showChangeConfigurationPopUp() {
		ButtonType yesButton = new ButtonType(XBNAAddon.getBundle().getString("general.yes"));
		ButtonType noButton = new ButtonType(XBNAAddon.getBundle().getString("general.no"));
		
		// The dialog is shown through runLater, so it waits for the FX thread and needs the
		// accordion to be in a window at that point. Choosing yes selects the serial port source,
		// and its radio listener switches the pane.
		Platform.runLater(new Runnable() {
			@Override
            public void run() {
				Optional<ButtonType> result = XBNAAddon.openDialog(
						XBNAAddon.getBundle().getString("wizard.network.no_devices_found"),
						XBNAAddon.getBundle().getString("wizard.network.no_devices_found.question"),
						Alert.AlertType.INFORMATION, (Stage)deviceSourceAccordion.getScene().getWindow(), yesButton, noButton);
				if ( result.isPresent() && result.get() == yesButton)
					serialPortRadioButton.setSelected(true);
			}
		});
	}
	
	/**
	 * Called when we leave page, waits for the running discovery to finish.
	 */
	private void stopDevicesDiscovery() {
		if (devicesDiscoverer != null && devicesDiscoverer.isRunning()) {
			Service<Void> service = new Service<Void>() {
				@Override
				protected Task<Void> createTask() {
					return new Task<Void>() {
						@Override   
						protected Void call() throws Exception { 
							// Wait until the discovery process finishes.
							while (devicesDiscoverer.isRunning())
								Thread.sleep(200);
							return null;
						}
					};
				}
			};
			XBNAAddon.createProgressDialog(service, (Stage)deviceSourceAccordion.getScene().getWindow(), 
					XBNAAddon.getBundle().getString("wizard.network.stop_discovery.title"), 
					XBNAAddon.getBundle().getString("wizard.network.stop_discovery.message"));
			service.start();
		}
	}
	
	/**
	 * Returns the selected device.
	 * 
	 * @return The selected device
	 */
	public XBeeDevice getSelectedXBeeDevice() {
		return selectedXBeeDevice;
	}
	
	/**
	 * Returns if the user wants to create a custom XBee device using the
	 * specified port parameters.
	 * 
	 * @return {@code true} if user wants to create a custom XBee device, 
	 *         {@code false} otherwise.
	 */
	public boolean isCustomPortSelected() {
		return serialPortRadioButton.isSelected();
	}
}
