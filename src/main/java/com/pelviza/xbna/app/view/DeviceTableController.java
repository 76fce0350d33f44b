package com.pelviza.xbna.app.view;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.DeviceRole;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.ProgrammingStatus;
import com.pelviza.xbna.app.models.SearchFilter;
import com.pelviza.xbna.app.utils.FilterUtils;
import com.pelviza.xbna.app.utils.ImagesBundle;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.util.Callback;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * The DeviceTableController handles all the logic inside the XBNA table view.
 */
public class DeviceTableController implements EventHandler {
	
	// Constants.
	private static final int COLUMN_WIDTH_MAC = 10;
	private static final int COLUMN_WIDTH_NWK = 4;
	private static final int COLUMN_WIDTH_ID = 10;
	private static final int COLUMN_WIDTH_ROLE = 7;
	private static final int COLUMN_WIDTH_FW = 7;
	private static final int COLUMN_WIDTH_HW = 7;
	private static final int COLUMN_WIDTH_ELAPSED = 7;
	private static final int COLUMN_WIDTH_STATUS = 14;
	private static final int COLUMN_WIDTH_PROGRESS = 14;
	private static final int COLUMN_WIDTH_DETAILS = 20;
	
	private static final double SCROLL_MAX_VALUE = 1;
	private static final double ONE_MIN_BEFORE_MIDNIGHT = 0.99999999999;
	
	private static final String SEARCH_BASIC_PATTERN_STRING = "(.*:){1}(.*)";
	
	private static final Pattern SEARCH_BASIC_PATTERN = Pattern.compile(SEARCH_BASIC_PATTERN_STRING, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
	private static final Pattern SEARCH_PREFIX_PATTERN = SearchFilter.getSearchPrefixPattern();
	
	/**
	 * Leaves "ERROR", the status text after the '#' in progress items.
	 */
	private static final String PROGRESS_BAR_ERROR = "#ERROR".substring(1);
	/**
	 * Leaves "SUCCESS", the status text after the '#' in progress items.
	 */
	private static final String PROGRESS_BAR_SUCCESS = "#SUCCESS".substring(1);
	
	private static final String PROGRESS_BAR_OK_STYLE = "task-progress-bar";
	private static final String PROGRESS_BAR_ERROR_STYLE = "task-progress-bar-error";

	// View components.
	@FXML private Tooltip scanTooltip;

	@FXML private Button clearDiscoveredButton; // The button to clear all devices from the table.
	@FXML private Button showProgrammingButton; // The button to show only the modules in programming table.
	
	@FXML private ImageView showProgrammingImageView; // The showProgramming icon.
	@FXML private Tooltip showProgrammingTooltip; // The showProgramming tool tip.
	
	@FXML private ImageView lockImageView; // The lock icon.
	@FXML private Tooltip lockTooltip; // The lock tooltip.
	
	@FXML private TextField searchTextField; // The search text field in the upper right part of the view.
	
	@FXML private TableView<NetworkDevice> devicesTableView; // The table view containing all the discovered devices.
	
	@FXML private TableColumn<NetworkDevice, Image>  statusIconTableColumn; // The column containing the module status icon.
	@FXML private TableColumn<NetworkDevice, DeviceRole> roleTableColumn; // The column containing the module role.
	@FXML private TableColumn<NetworkDevice, String> nodeIdTableColumn; // The column containing the Node Identifier.
	@FXML private TableColumn<NetworkDevice, String> macTableColumn; // The column containing the MAC address.
	@FXML private TableColumn<NetworkDevice, String> nwkTableColumn;  // The column containing the network address.
	@FXML private TableColumn<NetworkDevice, String> fwVersionTableColumn; // The column containing the Firmware Version.
	@FXML private TableColumn<NetworkDevice, String> hwVersionTableColumn; // The column containing the Hardware Version.
	
	@FXML private TableColumn<NetworkDevice, String> elapsedTableColumn; // The column containing the elapsed programming time.
	@FXML private TableColumn<NetworkDevice, ProgrammingStatus> statusTableColumn; // The column containing the programming status.
	@FXML private TableColumn<NetworkDevice, String> progressTableColumn; // The column containing the programming progress bar.
	@FXML private TableColumn<NetworkDevice, String> detailsTableColumn; // The column containing the programming details.

	@FXML private AnchorPane tablePane;
	
	// State attributes.
	private SimpleBooleanProperty anyDeviceDiscovered = new SimpleBooleanProperty(false);
	private SimpleBooleanProperty scrollLocked = new SimpleBooleanProperty(false);
	private SimpleBooleanProperty showingAllDevices = new SimpleBooleanProperty(true);
	private SimpleBooleanProperty isProgrammingStarted = new SimpleBooleanProperty(false);
	
	// Helper attributes.
	private ScrollBar vScrollBar; // Used to lock/unlock the scroll bar in modules table each time a device is discovered.
	
	/**
	 * All filtered lists wrap this one shared device list from XBNAAddon, so any change to it
	 * re-runs every filter.
	 */
	private ObservableList<NetworkDevice> observableData = XBNAAddon.getNetworkDevices();
	private FilteredList<NetworkDevice> buttonFilteredData = new FilteredList<NetworkDevice>(observableData, (x) -> true);
	private FilteredList<NetworkDevice> searchTextFilteredData = new FilteredList<NetworkDevice>(observableData, (x) -> true);
	// Declared after the two lists its predicate reads, so that they see a change first.
	private FilteredList<NetworkDevice> finalObservableData = new FilteredList<NetworkDevice>(observableData, (x) -> true);

	private int numDevices = 0;
	private int numCoordinators = 0;
	private int numRouters = 0;
	private int numEndDevices = 0;
	
	/**
	 * Initialization method that fills the tables with appropriate information.
	 */
	@SuppressWarnings("unchecked")
	@FXML private void initialize() {
		// Window anchors.
		AnchorPane.setBottomAnchor(tablePane, 0.0);
		AnchorPane.setTopAnchor(tablePane, 0.0);
		AnchorPane.setLeftAnchor(tablePane, 0.0);
		AnchorPane.setRightAnchor(tablePane, 0.0);

		// Set column maximum widths.
		roleTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_ROLE));
		nodeIdTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_ID));
		macTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_MAC));
		nwkTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_NWK));
		fwVersionTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_FW));
		hwVersionTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_HW));
		
		elapsedTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_ELAPSED));
		statusTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_STATUS));
		progressTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_PROGRESS));
		detailsTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_DETAILS));
		devicesTableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

		statusIconTableColumn.setCellValueFactory(x -> x.getValue().statusIconImageProperty());
		roleTableColumn.setCellValueFactory(x -> x.getValue().roleProperty());
		nodeIdTableColumn.setCellValueFactory(x -> x.getValue().nodeIdProperty());
		macTableColumn.setCellValueFactory(x -> x.getValue().macAddressProperty());
		nwkTableColumn.setCellValueFactory(x -> x.getValue().nwkAddressProperty());
		fwVersionTableColumn.setCellValueFactory(x -> x.getValue().fwVersionProperty());
		hwVersionTableColumn.setCellValueFactory(x -> x.getValue().hwVersionProperty());
		
		elapsedTableColumn.setCellValueFactory(x -> x.getValue().elapsedProperty());
		statusTableColumn.setCellValueFactory(x -> x.getValue().statusProperty());
		progressTableColumn.setCellValueFactory(x -> x.getValue().progressBarProperty());
		detailsTableColumn.setCellValueFactory(x -> x.getValue().detailsProperty());
		
		configureStatusIconColumnDisplay();
		configureRoleColumnDisplay();
		configureElapsedColumnDisplay();
		configureStatusColumnDisplay();		
		configureProgressColumnDisplay();
		configurePreparedNodeRowDisplay();
		
		statusTableColumn.setComparator(new StatusComparator());
		elapsedTableColumn.setComparator(new ElapsedComparator());

		clearDiscoveredButton.disableProperty().bind(anyDeviceDiscovered.not());
		showProgrammingButton.disableProperty().bind(isProgrammingStarted.not());
		
		bindFiltersToItems();
		

		// Look up the vertical scroll bar of the table later on the JavaFX thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// The vertical scroll bar is looked up here because it exists only once the table
				// skin has been built; until this runs, vScrollBar stays null.
				vScrollBar = (ScrollBar) (devicesTableView.lookupAll(".scroll-bar:vertical").iterator().next()); 	
			}
		});
		subscribeEvents();
	}
	
	private void subscribeEvents() {
		// The broker comes from the Eclipse context held by XBNAAddon; this controller is the
		// handler for all four topics.
		IEventBroker eventBroker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
		eventBroker.subscribe("START_DISCOVERY", this);
		eventBroker.subscribe("RESUME_DISCOVERY", this);
		eventBroker.subscribe("NETWORK_CLEARED", this);
		eventBroker.subscribe("START_PROGRAMMING", this);
	}
	
	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case "START_DISCOVERY":
			hideProgrammingDetails();
			// A null CLEAR_DEVICES property, or true, clears the network; only an explicit false
			// keeps the devices found so far.
			Boolean clearDevices = (Boolean) event.getProperty("CLEAR_DEVICES");
			// If this field is null, the network should be always cleared.
			if (clearDevices == null || clearDevices == true)
				XBNAAddon.clearNetworkDevices();
			break;
		case "RESUME_DISCOVERY":
			hideProgrammingDetails();
			break;
		case "NETWORK_CLEARED":
			// This controller's counters and flag are reset here; the device list is cleared
			// through XBNAAddon and the status bar by MainLayoutController.
			clearNetworkDevices();
			break;
		case "START_PROGRAMMING":
			// The flag is set only once, and only while the table shows at least one row; nothing
			// in this class clears it again, so the show-programming button stays enabled
			// afterwards.
			if (!isProgrammingStarted.get() && devicesTableView.getItems().size() > 0) {
				isProgrammingStarted.set(true);
			}
			break;
		}		
	}
	
	/**
	 * Sets column display when showing device status icon.
	 */
	private void configureStatusIconColumnDisplay() {
		statusIconTableColumn.setCellFactory(new Callback<TableColumn<NetworkDevice, Image>, TableCell<NetworkDevice, Image>>() {
			@Override
            public TableCell<NetworkDevice, Image> call(TableColumn<NetworkDevice, Image> param) {
				final ImageView icon = new ImageView();
				icon.setFitHeight(16);
				icon.setFitWidth(16);
				TableCell<NetworkDevice, Image> cell = new TableCell<NetworkDevice, Image>() {
                	@Override
                    public void updateItem(Image item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty) {
                        	setTooltip(null);
							setText(null);
                        	setGraphic(null);
                        } else {
                        	setPadding(new Insets(0, 5, 0, 0));
							icon.setImage(item);
		                    icon.setVisible(true);
		                    NetworkDevice device = this.getTableRow().getItem();
		                    if (item != null && device != null) {
		                    	// The local device shows the serial information, and every other
		                    	// device shows the unreachable-node text. The tooltip does not
		                    	// auto-hide, so it stays open until the pointer leaves.
		                    	String tooltipMessage = device.isLocalDevice() ? XBNAAddon.getSerialInformation(): XBNAAddon.getBundle().getString("tooltip.unreachable_node");
		                    	Tooltip tooltip = new Tooltip(tooltipMessage);
		                    	tooltip.setAutoHide(false);
		                    	setTooltip(tooltip);
		                    }
		                    setGraphic(icon);
		                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        }
                    }
					
                };
				return cell;
			}
		});
	}
	
	/**
	 * Sets column display when showing device role.
	 */
	private void configureRoleColumnDisplay() {
		roleTableColumn.setCellFactory(new Callback<TableColumn<NetworkDevice, DeviceRole>, TableCell<NetworkDevice, DeviceRole>>() {
			@Override
            public TableCell<NetworkDevice, DeviceRole> call(TableColumn<NetworkDevice, DeviceRole> param) {
				final ImageView icon = new ImageView();
				final Text roleText = new Text();
				final HBox hBox = new HBox();
				icon.setFitHeight(16);
				icon.setFitWidth(16);
				hBox.setSpacing(5);
				hBox.getChildren().add(icon);
				hBox.getChildren().add(roleText);
				hBox.setAlignment(Pos.CENTER_LEFT);
				hBox.setPrefWidth(90);
				// Shifts the fixed 90 px box to the middle of the column; with a 150 px column the
				// offset is (150 - 90) / 2 = 30.
				hBox.translateXProperty().bind(Bindings.createIntegerBinding(
	                    () -> (int) ((roleTableColumn.widthProperty().get() - hBox.prefWidthProperty().get()) / 2), roleTableColumn.widthProperty(), hBox.prefWidthProperty()
				));
				TableCell<NetworkDevice, DeviceRole> cell = new TableCell<NetworkDevice, DeviceRole>() {
                    @Override
                    public void updateItem(DeviceRole item, boolean empty) {
                        super.updateItem(item, empty);
						setAlignment(Pos.CENTER);
						if (empty) {
							setText(null);
							setGraphic(null);
						} else {
							icon.setImage(ImagesBundle.getImage(item.getImagePath()));
							roleText.setText(item.getName());
							icon.setVisible(true);
							setGraphic(hBox);
							setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						}
                    }
					
                };
				return cell;
			}
		});
	}

	/**
	 * Sets column display when showing the elapsed programming time.
	 */
	private void configureElapsedColumnDisplay() {
		elapsedTableColumn.setCellFactory(new Callback<TableColumn<NetworkDevice, String>, TableCell<NetworkDevice, String>>() {
			@Override
            public TableCell<NetworkDevice, String> call(TableColumn<NetworkDevice, String> param) {
				return new TableCell<NetworkDevice, String>() {
		            @Override
		            public void updateItem(String item, boolean empty) {
		                super.updateItem(item, empty);
		                setAlignment(Pos.CENTER);
		                // "-1" means no elapsed time yet, so the cell stays blank.
		                if (empty || item.equals("-1")) {
		                    setText(null);
	                	} else {
	                		setText(item);
	                	}
		                setContentDisplay(ContentDisplay.TEXT_ONLY);
		            }
		        };
			}
		});
	}
	
	/**
	 * Sets column display when showing the programming status.
	 */
	private void configureStatusColumnDisplay() {
		statusTableColumn.setCellFactory(new Callback<TableColumn<NetworkDevice, ProgrammingStatus>, TableCell<NetworkDevice, ProgrammingStatus>>() {
			@Override
            public TableCell<NetworkDevice, ProgrammingStatus> call(TableColumn<NetworkDevice, ProgrammingStatus> param) {
				final ImageView icon = new ImageView();
				final Text statusText = new Text();
				final HBox hBox = new HBox();
				icon.setFitHeight(16);
				icon.setFitWidth(16);
				hBox.setSpacing(5);
				hBox.getChildren().add(icon);
				hBox.getChildren().add(statusText);
				hBox.setAlignment(Pos.CENTER_LEFT);
				hBox.setPrefWidth(90);
				// Centers the 90 px box the same way as the role column; a 200 px column gives an
				// offset of 55.
				hBox.translateXProperty().bind(Bindings.createIntegerBinding(
	                    () -> (int) ((statusTableColumn.widthProperty().get() - hBox.prefWidthProperty().get()) / 2), statusTableColumn.widthProperty(), hBox.prefWidthProperty()
				));
				TableCell<NetworkDevice, ProgrammingStatus> cell = new TableCell<NetworkDevice, ProgrammingStatus>() {
                    @Override
                    public void updateItem(ProgrammingStatus item, boolean empty) {
                        super.updateItem(item, empty);
                        setAlignment(Pos.CENTER);
                        // Idle devices show an empty status cell.
                        if (empty || item == ProgrammingStatus.IDLE) {
                        	setText(null);
                        	setGraphic(null);
                        } else {
                        	icon.setImage(ImagesBundle.getImage(item.getImagePath()));
                        	statusText.setText(item.getDescription());
                        	icon.setVisible(true);
                        	setGraphic(hBox);
                	        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        }
                    }
                };
                
				return cell;
			}
		});
	}
	
	/**
	 * Sets column display when showing the programming progress bar.
	 */
	private void configureProgressColumnDisplay() {
		progressTableColumn.setCellFactory(new Callback<TableColumn<NetworkDevice, String>, TableCell<NetworkDevice, String>>() {
			@Override
            public TableCell<NetworkDevice, String> call(TableColumn<NetworkDevice, String> param) {
				final ProgressBar progressBar = new ProgressBar();
				final Text progressText = new Text();
				final HBox hBox = new HBox();
				hBox.setSpacing(5);
				hBox.setPadding(new Insets(2, 0, 0, 2));
				hBox.getChildren().add(progressBar);
				hBox.getChildren().add(progressText);
				progressBar.getStylesheets().add("css/default.css");
				// Fifty pixels of the column are left for the percentage text beside the bar.
				progressBar.prefWidthProperty().bind(progressTableColumn.widthProperty().subtract(50));

                return new TableCell<NetworkDevice, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (empty || item.equals("0#NOT_STARTED")) {
                        	setText(null);
                        	setGraphic(null);
                        } else {
                        	// Items have the form "progress#STATUS", for example "0.42#RUNNING",
                        	// which gives progress 0.42, status "RUNNING" and 42%. Every non-empty
                        	// item other than "0#NOT_STARTED" must contain '#' and a number before
                        	// it, or the parsing throws.
                        	double progress = Double.parseDouble(item.substring(0, item.indexOf("#")));
                        	String status = item.substring(item.indexOf("#") + 1);
                        	int percentage = (int)(progress*100);
                        	// A SUCCESS status always shows a full bar at 100%, whatever fraction
                        	// came before the '#'.
                        	if (status.equals(PROGRESS_BAR_SUCCESS)) {
                        		progress = 1.0;
                        		percentage = 100;
                        	}
                        	// Cells are reused across rows, so one style class is removed before
                        	// the other is added; otherwise a reused cell could keep the red style
                        	// of an earlier failed row.
                        	if (status.equals(PROGRESS_BAR_ERROR)) {
                        		progressBar.getStyleClass().remove(PROGRESS_BAR_OK_STYLE);
                        		if (!progressBar.getStyleClass().contains(PROGRESS_BAR_ERROR_STYLE)) {
                        			progressBar.getStyleClass().add(PROGRESS_BAR_ERROR_STYLE);
                        		}
                        	} else {
                        		progressBar.getStyleClass().remove(PROGRESS_BAR_ERROR_STYLE);
                        		if (!progressBar.getStyleClass().contains(PROGRESS_BAR_OK_STYLE)) {
                        			progressBar.getStyleClass().add(PROGRESS_BAR_OK_STYLE);
                        		}
                        	}
                        	progressBar.setProgress(progress);
                        	progressText.setText(percentage + "%");
                        	setGraphic(hBox);
                	        setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                        }
                    }
                };
			}
		});
	}
	
	/**
	 * Disables the rows of the devices that are not prepared.
	 */
	private void configurePreparedNodeRowDisplay() {
		devicesTableView.setRowFactory(new Callback<TableView<NetworkDevice>, TableRow<NetworkDevice>>() {
			@Override  
            public TableRow<NetworkDevice> call(TableView<NetworkDevice> table) { 
                return new TableRow<NetworkDevice>() { 
					@Override
                    protected void updateItem(NetworkDevice device, boolean empty) {
                        super.updateItem(device, empty);
                        if (!empty) {
    	            		// Rows of devices that are not prepared are disabled; the binding
    	            		// follows the device, so the row re-enables as soon as it becomes
    	            		// prepared.
    	            		disableProperty().bind(device.preparedProperty().not());
                        }
                    }
                };
			}
		});
	}
	
    /**
     * Updates the discovered state, the scroll position and the role counters after the given device
     * has been added or removed depending on the value of the variable <code>added</code>.
     * 
     * @param device Network device that was added/removed.
     * @param added {@code true} if module was added, {@code false} otherwise.
     */
	public void refreshNetworkDeviceList(NetworkDevice device, boolean added) {
		AppLogger.logDebug("Set scroll position to almost the maximum value.", getClass());
		// Only when the lock is on and the bar sits exactly at its maximum of 1 is it moved just
		// below that maximum, so the view no longer rests on the bottom edge as rows are added.
		if (scrollLocked.get() && vScrollBar.getValue() == SCROLL_MAX_VALUE) {
			vScrollBar.setValue(ONE_MIN_BEFORE_MIDNIGHT);
		}
		synchronized (anyDeviceDiscovered) {
			if (!added) {
				// The discovered flag drops only after a removal leaves the device list empty.
				if (anyDeviceDiscovered.get() && observableData.size() == 0) {
					anyDeviceDiscovered.set(false);
				}
			} else {
				anyDeviceDiscovered.set(true);
			}
		}
		if (!scrollLocked.get())
			devicesTableView.scrollTo(devicesTableView.getItems().size() - 1);
		
		synchronized (observableData) {			
			// The total counts every device, as the role counters below do.
			numDevices = observableData.size();
			// Devices with any other role change only the total, never a role counter.
			if (device.getRole() == DeviceRole.COORDINATOR) {
				if (added) {
					numCoordinators++;
				}
				else {
					numCoordinators--;
				}
			}
			else if (device.getRole() == DeviceRole.ROUTER) {
				if (added) {
					numRouters++;
				}
				else {
					numRouters--;
				}
			}
			else if (device.getRole() == DeviceRole.END_DEVICE) {
				if (added) {
					numEndDevices++;
				}
				else {
					numEndDevices--;
				}
			}
		}
	}
	
	/**
	 * Sets visible all the columns related with programming.
	 */
	public void displayProgrammingDetails() {
		elapsedTableColumn.setVisible(true);
 		statusTableColumn.setVisible(true);
 		progressTableColumn.setVisible(true);
 		detailsTableColumn.setVisible(true);
	}
	
	/**
	 * Hides the columns related with programming.
	 */
	public void hideProgrammingDetails() {
		elapsedTableColumn.setVisible(false);
 		statusTableColumn.setVisible(false);
 		progressTableColumn.setVisible(false);
 		detailsTableColumn.setVisible(false);
	}
	
	/**
	 * Gets the description of the network to show it at the top of the table.
	 * 
	 * @return A complete description of the module network.
	 */
	public String getNetworkDescriptionText() {
		if (observableData.size() == 0) {
			return XBNAAddon.getBundle().getString("network.description.empty");
		}
		else {
			XBeeProtocol protocol = XBNAAddon.getProtocol();
			// The protocol name falls back to the generic text when no protocol is known; the
			// total shown is numDevices.
			String desc = MessageFormat.format(XBNAAddon.getBundle().getString("network.description.xbee_network"), protocol != null ? protocol.getDescription() : XBNAAddon.getBundle().getString("general.xbee"), numDevices);
			
			String temp = "";
			// Only non-zero role counts are shown, separated by single spaces.
			if (numCoordinators > 0)
				temp += MessageFormat.format(XBNAAddon.getBundle().getString("network.description.n_coordinators"), numCoordinators);
			if (numRouters > 0) {
				if (!temp.equals(""))
					temp += " ";
				temp += MessageFormat.format(XBNAAddon.getBundle().getString("network.description.n_routers"), numRouters);
			}
			if (numEndDevices > 0) {
				if (!temp.equals(""))
					temp += " ";
				temp += MessageFormat.format(XBNAAddon.getBundle().getString("network.description.n_end_devices"), numEndDevices);
			}
			
			return MessageFormat.format(XBNAAddon.getBundle().getString("network.description"), desc, temp);
		}
	}
		
	/**
	 * Returns the Observable list which contains all the devices that are discovered.
	 * 
	 * @return Observable list of discovered devices.
	 */
	public ObservableList<NetworkDevice> getNetworkDevicesList() {
		return observableData;
	}
	
	/**
	 * Method called when clear button is clicked.
	 */
	@FXML private void handleClearDiscovered() {
		boolean result = XBNAAddon.openQuestion(XBNAAddon.getBundle().getString("question.clear_discovered_devices_title"),
				XBNAAddon.getBundle().getString("question.clear_discovered_devices_message"));
		// Devices are cleared only when the user confirms.
		if (result)
			XBNAAddon.clearNetworkDevices();
	}
	
	/**
	 * Clears all the network devices.
	 */
	public void clearNetworkDevices() {
		// Counters are reset only when something was discovered; if the flag is already false they
		// keep their values.
		if (anyDeviceDiscovered.get()) {
			synchronized (anyDeviceDiscovered) {
				anyDeviceDiscovered.set(false);
				numDevices = 0;
				numCoordinators = 0;
				numRouters = 0;
				numEndDevices = 0;
			}
			AppLogger.logDebug("Cleared Network devices.", getClass());
		}
	}

	/**
	 * Method called when the lock button is clicked.
	 */
	@FXML public void handleLock() {
		if (scrollLocked.get()) {
			lockImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/lock.png"));
			lockTooltip.setText(XBNAAddon.getBundle().getString("tooltip.lock"));
			scrollLocked.set(false);
			AppLogger.logDebug("Scroll unlocked.", getClass());
		} else {
			lockImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/unlock.png"));
			lockTooltip.setText(XBNAAddon.getBundle().getString("tooltip.unlock"));
			scrollLocked.set(true);
			AppLogger.logDebug("Scroll locked.", getClass());
		}
	}
	
	/**
	 * Method called when the show programming button is clicked.
	 */
	@FXML public void handleShowProgramming() {
		if (showingAllDevices.get()) {
			showProgrammingImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/show_all.png"));
			showProgrammingTooltip.setText(XBNAAddon.getBundle().getString("tooltip.show_all"));
			showingAllDevices.set(false);
			AppLogger.logDebug("Showing only the modules being programmed.", getClass());
		} else {
			showProgrammingImageView.setImage(ImagesBundle.getImage("resources/graphics/obj16/show_programming.png"));
			showProgrammingTooltip.setText(XBNAAddon.getBundle().getString("tooltip.show_programming_only"));
			showingAllDevices.set(true);
			AppLogger.logDebug("Showing all the devices.", getClass());
		}
	}
	
	/**
	 * Creates all the filters and binds them to the items filter predicate.
	 */
	private void bindFiltersToItems() {
		// The text and toggle filters are separate lists over the same data. Each change rebuilds
		// its own predicate and then the final one, so the final one always reads the current
		// state of both.
		searchTextField.textProperty().addListener((observable, oldValue, newValue) -> {
			searchTextFilteredData.setPredicate((x) -> deviceMatchesTextPredicate(x, newValue));
			finalObservableData.setPredicate((x) -> deviceFromListMatchesPredicate(x));
		});
		
		// Fires on both press and release, so the toggle predicate is rebuilt twice per click,
		// each time from the current value of showingAllDevices.
		showProgrammingButton.pressedProperty().addListener((observable, oldValue, newValue) -> {
			buttonFilteredData.setPredicate((x) -> deviceMatchesTogglePredicate(x));
			finalObservableData.setPredicate((x) -> deviceFromListMatchesPredicate(x));
		});
		
		// The sorted list follows the table's sort comparator, so header clicks sort only the rows
		// that passed both filters.
		FilteredList<NetworkDevice> filteredData = new FilteredList<NetworkDevice>(finalObservableData, (x) -> true);
		SortedList<NetworkDevice> sortedData = new SortedList<NetworkDevice>(filteredData);
		sortedData.comparatorProperty().bind(devicesTableView.comparatorProperty());
		devicesTableView.setItems(sortedData);
	}
	
	/**
	 * Returns {@code true} if the given device matches the search text predicate and be present in the buttons predicate
	 * 
	 * @param device Network device to check.
	 * @return {@code true} if the device matches with the conditions, {@code false} otherwise.
	 */
	private boolean deviceFromListMatchesPredicate(NetworkDevice device) {
		// A device passes only if it is in both filtered lists. An empty list rejects every
		// device, and each contains call walks the whole list.
		if (buttonFilteredData.isEmpty()) return false;
		
		if (searchTextFilteredData.isEmpty()) return false;
		
		if (buttonFilteredData.contains(device) && searchTextFilteredData.contains(device)){
			return true;
		}
		
		return false;
	}
	
	/**
	 * Returns {@code false} if all devices are being shown and the given device has the idle status,
	 * {@code true} otherwise.
	 * 
	 * @param device Network device to check.
	 * @return {@code true} if the device matches the predicate, {@code false} otherwise.
	 */
	private boolean deviceMatchesTogglePredicate(NetworkDevice device) {
		// Check if showing all devices toggle button is enabled.
		if (showingAllDevices.get()) {
			String searchText = ProgrammingStatus.IDLE.getDescription();
			// The status prefix followed by the idle description is checked against the
			// prefix:value form before it is used.
			String unparsedText = SearchFilter.STATUS.getPrefix() + searchText;		
			// Check if the text matches the basic pattern (prefix:value).
			Matcher unparsedMatcher = SEARCH_BASIC_PATTERN.matcher(unparsedText);
			if (!unparsedMatcher.matches()) {
				return false;
			} else {		
				SearchFilter attributeToSearch = SearchFilter.STATUS;
				Pattern searchPattern = FilterUtils.createPattern(searchText, false, attributeToSearch.isCaseSensitive(), false);
				if (filterDeviceWithPattern(searchPattern, device, attributeToSearch)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Returns {@code true} if the given device matches the search text predicate, {@code false} otherwise.
	 * 
	 * @param device Network device to check.
	 * @param filterText Text to be used as a predicate, optionally with an attribute prefix.
	 * @return {@code true} if the device matches the predicate, {@code false} otherwise.
	 */
	private boolean deviceMatchesTextPredicate(NetworkDevice device, String filterText) {
		// No searchText means all modules are displayed.
        if (filterText == null || filterText.isEmpty()) {
            return true;
        }
        
        // Group 1 is greedy and runs up to the last colon, so in "a:b:c" the prefix is "a:b:" and
        // the value is "c".
        Matcher matcher = SEARCH_BASIC_PATTERN.matcher(filterText);
        if (!matcher.matches()) {
        	// Text that has no prefix is treated as a MAC search by putting the MAC prefix in
        	// front of it.
        	matcher = SEARCH_BASIC_PATTERN.matcher(SearchFilter.MAC.getPrefix() + filterText);
        	if (!matcher.matches())
        		return false;
		}
         
		String prefix = "";
		String value = "";
        if (matcher.groupCount() > 0)
        	prefix = matcher.group(1);
        if (matcher.groupCount() > 1)
        	value = matcher.group(2);

		if (prefix.toUpperCase().equals(SearchFilter.STATUS.getPrefix())) {
			// Status searches always get a trailing wildcard.
			value += "*";
		}
        
        Matcher prefixMatcher = SEARCH_PREFIX_PATTERN.matcher(prefix);
        SearchFilter attributeToSearch = getAttributeToSearch(prefix);
        boolean attributeMatched = prefixMatcher.matches();
        // An unknown prefix or an empty value never matches, so "mac:" alone hides every device.
        attributeMatched = attributeMatched && attributeToSearch != SearchFilter.UNKNOWN && !value.isEmpty();
        if (attributeMatched) {
        	Pattern searchPattern = FilterUtils.createPattern(value, false, attributeToSearch.isCaseSensitive(), false);
        	if (filterDeviceWithPattern(searchPattern, device, attributeToSearch)) {
        		return true;
        	}
        }
        
        return false;
	}

	/**
	 * Gets the module search filter to be used to filter for a certain module attribute.
	 * 
	 * @param prefix String prefix obtained from the complete text filter.
	 * @return The module attribute to search for.
	 */
	private SearchFilter getAttributeToSearch(String prefix) {
		for (SearchFilter searchFilter : SearchFilter.values()) {
	        // Case does not matter in prefixes; the first enum constant whose prefix matches wins.
	        if (prefix.equalsIgnoreCase(searchFilter.getPrefix())) {
	        	return searchFilter;
	        }
		}
		return SearchFilter.UNKNOWN;
	}
	
	/**
	 * Returns the string to be looked for according to the given filter.
	 * 
	 * @param device Network device to get the attribute from.
	 * @param filter Module attribute to be searched.
	 * @return The attribute string according to the given filter.
	 */
	private String getSearchString(NetworkDevice device, SearchFilter filter) {
		// Filters that are not listed below give the empty string.
		String searchString = "";
        switch (filter) {
        	case ROLE:
        		searchString = device.getRole().getName();
        		break;
        	case NODE_ID:
        		searchString = device.getNodeId();
        		break;
        	case MAC:
        		searchString = device.getMacAddress();
        		break;
        	case NET:
        		searchString = device.getNwkAddress();
        		break;
        	case FW_VERSION:
        		searchString = device.getFwVersion();
        		break;
        	case HW_VERSION:
        		searchString = device.getHwVersion();
        		break;
        	case STATUS:
        		searchString = device.getStatus().getDescription();
        		break;
		default:
			break;
        }
        return searchString;
	}
	
	/**
	 * Indicates whether the given device matches the given pattern according to the specified filter.
	 * 
	 * @param pattern Pattern to be compared with the attributes.
	 * @param device Network device whose attribute will be compared.
	 * @param filter Module attribute to be searched.
	 * @return <code>true</code> if the pattern and the attribute match, <code>false</code> otherwise.
	 */
	private boolean filterDeviceWithPattern(Pattern pattern, NetworkDevice device,  SearchFilter filter) {				
		 if (filter.stringMatches(getSearchString(device, filter), pattern)){
			 return true;
		 }
		return false;
	}
	
	/**
	 * Class which provides specific comparator method for status column.
	 */
	public class StatusComparator implements Comparator<ProgrammingStatus> {
		@Override
		public int compare(ProgrammingStatus p1, ProgrammingStatus p2) {
			// A null on either side counts as equal, which leaves such rows in place.
			if (p1 == null || p2 == null)
				return 0;
			
			// Statuses are ordered by their numeric ID, not by their description.
			if (p1.getStatusID() < p2.getStatusID())
				return -1;
			if (p1.getStatusID() > p2.getStatusID())
				return 1;
			else
				return 0;
		}
	}
	
	/**
	 * Class which provides specific comparator method for elapsed column.
	 */
	public class ElapsedComparator implements Comparator<String> {
		@Override
		public int compare(String p1, String p2) {
			if (p1 == null || p2 == null)
				return 0;
			
			// Elapsed values are "minutes:seconds"; "2:05" becomes 125 seconds. Anything without
			// exactly one colon counts as equal to every other value, as does a part that is not a
			// number, which is also logged.
			String[] s1 = p1.split(":");
			String[] s2 = p2.split(":");
			int i1 = 0;
			int i2 = 0;
			
			if (s1.length != 2 || s2.length != 2)
				return 0;
			try {
				i1 = Integer.parseInt(s1[0])*60 + Integer.parseInt(s1[1]);
				i2 = Integer.parseInt(s2[0])*60 + Integer.parseInt(s2[1]);
			} catch (NumberFormatException e) {
				AppLogger.logError(e.getMessage(), e, getClass());
				return 0;
			}
			
			if (i1 < i2)
				return -1;
			if (i1 > i2)
				return 1;
			else
				return 0;
		}
	}
}
