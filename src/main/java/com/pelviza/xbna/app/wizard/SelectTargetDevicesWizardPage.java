/*
 * Lets the user choose which network devices a firmware profile targets: every device, devices by
 * role group, or hand-picked devices in a check box table. initialize wires the table columns,
 * cell and row factories, radio toggle group and check box listeners, then selects the "all" radio
 * button and shows the shared XBNAAddon device list. The selection lives in each NetworkDevice's
 * selected property. The radio and group listeners rewrite it through selectTargetGroups,
 * selectGroupsDevices and selectDevices, while table check boxes edit it directly. validatePage
 * reads it through getSelectedDevices, along with the profile from the enclosing AddProfileWizard,
 * and marks the page complete or shows an error.
 */
package com.pelviza.xbna.app.wizard;

import com.pelviza.efx.wizard.EFXWizardPage;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.DeviceRole;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.TargetGroup;
import com.pelviza.xbna.app.utils.ImagesBundle;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.xbee.operations.RemoteFirmwareUpdater;
import javafx.scene.control.skin.TableHeaderRow;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.util.Callback;

/**
 * Wizard page with the needed UI to provide the target device(s) of the
 * Firmware Profile.
 *
 */
public class SelectTargetDevicesWizardPage extends EFXWizardPage {

	// Constants.
	private static final int COLUMN_WIDTH_CHECKBOX = 7;
	/**
	 * Widths are percentages of the table width and, with the check box's 7, add up to 100; at a
	 * 500 px wide table the MAC column is capped at 28% = 140 px.
	 */
	private static final int COLUMN_WIDTH_MAC = 28;
	private static final int COLUMN_WIDTH_ID = 21;
	private static final int COLUMN_WIDTH_ROLE = 8;
	private static final int COLUMN_WIDTH_FW = 18;
	private static final int COLUMN_WIDTH_HW = 18;

	// Variables.
	@FXML
	private RadioButton targetAllRadioButton;
	@FXML
	private RadioButton targetGroupsRadioButton;
	@FXML
	private RadioButton targetDevicesRadioButton;

	@FXML
	private CheckBox groupsCoordinatorCheckBox;
	@FXML
	private CheckBox groupsRoutersCheckBox;
	@FXML
	private CheckBox groupsEndDevicesCheckBox;

	@FXML
	private TableView<NetworkDevice> devicesTableView;
	@FXML
	private TableColumn<NetworkDevice, Boolean> checkBoxTableColumn;
	@FXML
	private TableColumn<NetworkDevice, String> macTableColumn;
	@FXML
	private TableColumn<NetworkDevice, String> nodeIdTableColumn;
	@FXML
	private TableColumn<NetworkDevice, DeviceRole> roleTableColumn;
	@FXML
	private TableColumn<NetworkDevice, String> fwTableColumn;
	@FXML
	private TableColumn<NetworkDevice, String> hwTableColumn;

	/**
	 * Makes the three radio buttons mutually exclusive; it is created in initialize and is null
	 * before that.
	 */
	private ToggleGroup targetsGroup;

	/**
	 * Becomes true only at the end of initialize, so validatePage reports the page invalid while
	 * setup is still firing listeners.
	 */
	private boolean initialized = false;

	/**
	 * Shared by all three group check boxes: rebuilds the selection from the ticked groups, then
	 * revalidates.
	 */
	private ChangeListener<Boolean> groupsChangeListener = new ChangeListener<Boolean>() {

		@Override
		public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

			selectGroupsDevices();

			validatePage();
		}
	};

	/**
	 * Public constructor.
	 */
	public SelectTargetDevicesWizardPage() {}

	/**
	 * Factories and listeners are installed before the first toggle selection and before the items
	 * are set, so the initial "all" selection already runs through the listeners.
	 */
	@Override
	public void initialize() {

		// Set column widths depending on the table's width.
		checkBoxTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_CHECKBOX / 100.0));
		// Dividing by 100.0 keeps the factor fractional; the integer division 28 / 100 would give
		// 0 and collapse the column.
		macTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_MAC / 100.0));
		nodeIdTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_ID / 100.0));
		roleTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_ROLE / 100.0));
		fwTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_FW / 100.0));
		hwTableColumn.maxWidthProperty().bind(devicesTableView.widthProperty().multiply(COLUMN_WIDTH_HW / 100.0));

		// Prevent the table columns from being reordered.
		devicesTableView.skinProperty().addListener((observable, oldSkin, newSkin) -> {
			// The header row exists only once a skin is installed, which is why the lookup runs
			// inside the skin listener; the cast assumes the lookup finds a TableHeaderRow.
			TableHeaderRow header = (TableHeaderRow) devicesTableView.lookup("TableHeaderRow");
			// Each time a column drag sets reordering to true, it is reset to false at once, so
			// columns cannot be reordered.
			header.reorderingProperty().addListener((observable2, oldValue, newValue) -> header.setReordering(false));
		});

		// Configure table view columns.
		checkBoxTableColumn.setCellValueFactory(features -> features.getValue().selectedProperty());
		// Cells bind to the device's own properties, so a later change, such as selectDevices
		// setting selected, refreshes the table.
		macTableColumn.setCellValueFactory(features -> features.getValue().macAddressProperty());
		nodeIdTableColumn.setCellValueFactory(features -> features.getValue().nodeIdProperty());
		roleTableColumn.setCellValueFactory(features -> features.getValue().roleProperty());
		fwTableColumn.setCellValueFactory(features -> features.getValue().fwVersionProperty());
		hwTableColumn.setCellValueFactory(features -> features.getValue().hwVersionProperty());

		configureRoleColumnDisplay();

		configureCheckBoxColumn();

		// Configure devices list view.
		configurePreparedNodeRowDisplay();

		// The toggle group is created here, so selectTargetGroups and the listener below must not
		// run before initialize.
		targetsGroup = new ToggleGroup();
		targetAllRadioButton.setToggleGroup(targetsGroup);
		targetGroupsRadioButton.setToggleGroup(targetsGroup);
		targetDevicesRadioButton.setToggleGroup(targetsGroup);

		// Any radio change rebuilds the device selection for the new mode and then revalidates.
		targetsGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

			@Override
			public void changed(ObservableValue<? extends Toggle> observable, Toggle oldValue, Toggle newValue) {

				selectTargetGroups();
				validatePage();
			}
		});

		// The group check boxes are enabled only in group mode; their ticks persist while disabled
		// and are read again when group mode returns.
		groupsCoordinatorCheckBox.disableProperty().bind(targetGroupsRadioButton.selectedProperty().not());
		groupsCoordinatorCheckBox.selectedProperty().addListener(groupsChangeListener);
		groupsRoutersCheckBox.disableProperty().bind(targetGroupsRadioButton.selectedProperty().not());
		groupsRoutersCheckBox.selectedProperty().addListener(groupsChangeListener);
		groupsEndDevicesCheckBox.disableProperty().bind(targetGroupsRadioButton.selectedProperty().not());
		groupsEndDevicesCheckBox.selectedProperty().addListener(groupsChangeListener);

		// No toggle is selected yet, so this fires the listener above and marks the eligible
		// devices selected; validatePage returns false here because initialized is still false.
		targetsGroup.selectToggle(targetAllRadioButton);

		// The table shows the same list that selectDevices, clearSelectedDevices and
		// getSelectedDevices iterate.
		devicesTableView.setItems(XBNAAddon.getNetworkDevices());

		initialized = true;
	}

	@Override
	public boolean validatePage() {

		// Guards calls made before FXML injection or setup; in that case no error message is set.
		if (targetAllRadioButton == null || !initialized)
			return false;

		String message = null;

		// The page must sit inside an AddProfileWizard or this cast fails.
		XBeeProfile xbeeProfile = ((AddProfileWizard)getWizard()).getXBeeProfile();

		// Check for empty selected devices list.
		if (getSelectedDevices().size() == 0)
			message = XBNAAddon.getBundle().getString("error.wizard.add_profile.empty_list");
		else if (xbeeProfile != null) {
			// Check if all the selected devices support remote firmware update if the Firmware update for the profile is
			// selected.
			boolean foundNotSupported = false;
			// The firmware check applies only when the profile flashes always or when different;
			// with any other action, every selected device passes. The loop stops at the first
			// unsupported device.
			for (NetworkDevice device : getSelectedDevices()) {
				// Check remote firmware update is supported.
				if (xbeeProfile.getFlashRadioFirmwareAction() == FlashFirmwareAction.FLASH_ALWAYS
						|| xbeeProfile.getFlashRadioFirmwareAction() == FlashFirmwareAction.FLASH_DIFFERENT) {
					if (!RemoteFirmwareUpdater.isFirmwareUpdateSupported(XBNAAddon.getLocalXBee(), device.getNode().getXBeeDevice())) {
						foundNotSupported = true;
						break;
					}
				}
			}
			if (foundNotSupported)
				message = XBNAAddon.getBundle().getString("error.wizard.add_profile.update_not_supported_selected");
		} else {
			// With no profile chosen, a non-empty selection still fails validation.
			message = XBNAAddon.getBundle().getString("error.wizard.add_profile.profile_not_selected");
		}
		// A null message clears any earlier error.
		setErrorMessage(message);

		// If message is not null it means that there is an error.
		if (message != null) {
			setPageComplete(false);
			return false;
		}

		setPageComplete(true);
		return true;
	}

	/**
	 * Finishing is allowed regardless of what validatePage last reported.
	 */
	@Override
	public boolean canFinish() {

		return true;
	}

	/**
	 * Configures the role table column of this wizard to show graphics associated
	 * to the node's role.
	 */
	private void configureRoleColumnDisplay() {

		roleTableColumn.setCellFactory(new Callback<TableColumn<NetworkDevice, DeviceRole>, TableCell<NetworkDevice, DeviceRole>>() {

			@Override
			public TableCell<NetworkDevice, DeviceRole> call(TableColumn<NetworkDevice, DeviceRole> param) {

				// One 16×16 ImageView per cell, reused across updateItem calls when the cell is
				// recycled.
				final ImageView icon = new ImageView();
				icon.setFitHeight(16);
				icon.setFitWidth(16);

				return new TableCell<NetworkDevice, DeviceRole>() {

					@Override
					public void updateItem(DeviceRole role, boolean empty) {

						super.updateItem(role, empty);

						setAlignment(Pos.CENTER);

						// Recycled cells may have shown another row, so empty ones drop their
						// graphic to avoid a stale icon.
						if (empty) {
							setText(null);
							setGraphic(null);
						} else {
							// A non-empty cell is expected to hold a non-null role, whose image
							// path is resolved through ImagesBundle.
							icon.setImage(ImagesBundle.getImage(role.getImagePath()));
							icon.setVisible(true);
							setGraphic(icon);
							setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
						}
					}
				};
			}
		});
	}

	/**
	 * Configures the table row factory to allow only prepared nodes to be selectable
	 * in the table view.
	 */
	private void configurePreparedNodeRowDisplay() {

		// Disable the not prepared rows.
		devicesTableView.setRowFactory(new Callback<TableView<NetworkDevice>, TableRow<NetworkDevice>>() {

			@Override
			public TableRow<NetworkDevice> call(TableView<NetworkDevice> param) {

				return new TableRow<NetworkDevice>() {

					@Override
					protected void updateItem(NetworkDevice device, boolean empty) {

						super.updateItem(device, empty);

						// Binding again when the row is reused replaces the previous device's
						// binding, so the row tracks the prepared state of its current device.
						if (!empty) {
							// Disable not prepared rows.
							disableProperty().bind(device.preparedProperty().not());

							// Deselect not prepared elements.
							if (!device.isPrepared())
								device.setSelected(false);
						}
					};
				};
			}
		});
	}

	/**
	 * Selects or deselects the corresponding list items depending on the radio buttons
	 * selection.
	 */
	private void selectTargetGroups() {

		// ALL clears and then selects, group mode clears inside selectGroupsDevices, and
		// SPECIFIC_DEVICES deselects everything, so every mode starts from an empty selection.
		if (targetsGroup.getSelectedToggle() == targetAllRadioButton) {
			clearSelectedDevices();
			selectDevices(TargetGroup.ALL);
		} else if (targetsGroup.getSelectedToggle() == targetGroupsRadioButton) {
			selectGroupsDevices();
		} else { // Select Specific Devices radio button.
			// Specific mode starts with nothing ticked; the user then ticks devices in the
			// now-enabled check boxes.
			selectDevices(TargetGroup.SPECIFIC_DEVICES);
		}
	}

	/**
	 * Selects the corresponding list items depending on the checkbox selection.
	 */
	private void selectGroupsDevices() {

		// Clearing first lets unticking a group drop its devices; the result is the union of the
		// ticked groups, e.g. coordinator plus routers.
		clearSelectedDevices();

		if (groupsCoordinatorCheckBox.isSelected()) {
			selectDevices(TargetGroup.COORDINATOR);
		}

		if (groupsRoutersCheckBox.isSelected()) {
			selectDevices(TargetGroup.ROUTERS);
		}

		if (groupsEndDevicesCheckBox.isSelected()) {
			selectDevices(TargetGroup.END_DEVICES);
		}
	}

	/**
	 * Configures the selection check box column of this wizard.
	 */
	public void configureCheckBoxColumn() {

		checkBoxTableColumn.setCellFactory(new Callback<TableColumn<NetworkDevice,Boolean>, TableCell<NetworkDevice,Boolean>>() {

			@Override
			public TableCell<NetworkDevice, Boolean> call(TableColumn<NetworkDevice, Boolean> column) {

				return new TableCell<NetworkDevice, Boolean>() {
					// Set only by a primary-button press, so validatePage runs for user clicks but
					// not when selectDevices changes the bound property programmatically.
					private boolean mouseClicked = false;

					@Override
					public void updateItem(Boolean checked, boolean empty) {

						super.updateItem(checked, empty);

						if (!empty) {
							// Cells may be updated before they are attached to a row.
							if (getTableRow() == null) return;
							NetworkDevice device = getTableRow().getItem();

							// Nothing to do if the row has no device.
							if (device == null) return;

							// A new check box is created on every update and bound both ways to
							// the device, so ticking it changes the device's selected state
							// directly.
							CheckBox checkBox = new CheckBox();
							checkBox.selectedProperty().bindBidirectional(device.selectedProperty());
							checkBox.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {

								@Override
								public void handle(MouseEvent event) {

									if (event.isPrimaryButtonDown())
										mouseClicked = true;
								}
							});
							checkBox.selectedProperty().addListener(new ChangeListener<Boolean>() {

								@Override
								public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {

									// The flag is reset after one change, so the next programmatic
									// update will not validate.
									if (mouseClicked) {
										validatePage();
										mouseClicked  = false;
									}
								}
							});
							// Check boxes are editable only in specific-devices mode; in the other
							// modes the radio logic owns the selection.
							checkBox.disableProperty().bind(targetDevicesRadioButton.selectedProperty().not());
							setGraphic(checkBox);
							setAlignment(Pos.CENTER);
						} else {
							setText(null);
							setGraphic(null);
						}
					}
				};
			}
		});
	}

	/**
	 * Selects the devices of the list that belong to the given group. If the
	 * group is {@link TargetGroup#SPECIFIC_DEVICES} then all list devices will be
	 * deselected.
	 *
	 * @param group Group of target devices to select.
	 */
	private void selectDevices(TargetGroup group) {

		// The local XBee and the profile are read once per call and used for every device in the
		// loop.
		XBeeDevice localDevice = XBNAAddon.getLocalXBee();
		XBeeProfile xBeeProfile = ((AddProfileWizard)getWizard()).getXBeeProfile();

		// Check if radio firmware must be updated.
		boolean mustCheckFirmwareUpdateSupport = xBeeProfile != null && (
				xBeeProfile.getFlashRadioFirmwareAction() == FlashFirmwareAction.FLASH_ALWAYS ||
				xBeeProfile.getFlashRadioFirmwareAction() == FlashFirmwareAction.FLASH_DIFFERENT);

		// Only the SPECIFIC_DEVICES case deselects; the others only add to the selection, so
		// callers clear first.
		switch (group) {
		case ALL:
			// Only prepared devices are taken. When the profile flashes firmware, devices that
			// cannot be updated remotely are skipped and left unselected.
			for (NetworkDevice device : XBNAAddon.getNetworkDevices()) {
				if (device.isPrepared()) {
					XBeeDevice xBeeDevice = device.getNode().getXBeeDevice();
					// Check if device supports remote firmware update if needed.
					if (mustCheckFirmwareUpdateSupport &&
							!RemoteFirmwareUpdater.isFirmwareUpdateSupported(localDevice, xBeeDevice))
						continue;
					device.selectedProperty().set(true);
				}
			}
			break;
		case COORDINATOR:
			for (NetworkDevice device : XBNAAddon.getNetworkDevices()) {
				if (device.isPrepared()) {
					XBeeDevice xBeeDevice = device.getNode().getXBeeDevice();
					// The role comes from the device's XBee device type, not from the role column.
					if (xBeeDevice.getDeviceType() == XBeeDeviceType.COORDINATOR) {
						// Check if device supports remote firmware update if needed.
						if (mustCheckFirmwareUpdateSupport &&
								!RemoteFirmwareUpdater.isFirmwareUpdateSupported(localDevice, xBeeDevice))
							continue;
						device.selectedProperty().set(true);
					}
				}
			}
			break;
		case ROUTERS:
			for (NetworkDevice device : XBNAAddon.getNetworkDevices()) {
				if (device.isPrepared()) {
					XBeeDevice xBeeDevice = device.getNode().getXBeeDevice();
					if (xBeeDevice.getDeviceType() == XBeeDeviceType.ROUTER) {
						// Check if device supports remote firmware update if needed.
						if (mustCheckFirmwareUpdateSupport &&
								!RemoteFirmwareUpdater.isFirmwareUpdateSupported(localDevice, xBeeDevice))
							continue;
						device.selectedProperty().set(true);
					}
				}
			}
			break;
		case END_DEVICES:
			for (NetworkDevice device : XBNAAddon.getNetworkDevices()) {
				if (device.isPrepared()) {
					XBeeDevice xBeeDevice = device.getNode().getXBeeDevice();
					if (xBeeDevice.getDeviceType() == XBeeDeviceType.END_DEVICE) {
						// Check if device supports remote firmware update if needed.
						if (mustCheckFirmwareUpdateSupport &&
								!RemoteFirmwareUpdater.isFirmwareUpdateSupported(localDevice, xBeeDevice))
							continue;
						device.selectedProperty().set(true);
					}
				}
			}
			break;
		case SPECIFIC_DEVICES:
			// Deselects every device, prepared or not.
			for (NetworkDevice device : XBNAAddon.getNetworkDevices()) {
				device.selectedProperty().set(false);
			}
		}
	}

	/**
	 * Returns the list of devices selected.
	 *
	 * @return List of selected devices.
	 */
	public List<NetworkDevice> getSelectedDevices() {

		// Returns a new list on each call, in list order; a selected but unprepared device is left
		// out.
		List<NetworkDevice> selectedDevices = new ArrayList<NetworkDevice>();
		for (NetworkDevice device: XBNAAddon.getNetworkDevices()) {
			if (device.isSelected() && device.isPrepared())
				selectedDevices.add(device);
		}

		return selectedDevices;
	}

	/**
	 * Returns the selected target groups.
	 *
	 * @return The selected target groups.
	 */
	public List<TargetGroup> getSelectedTargetGroups() {

		// Built from the widgets, not from device state; in group mode with no box ticked, the
		// list is empty.
		List<TargetGroup> targetGroups = new ArrayList<TargetGroup>();

		if (targetAllRadioButton.isSelected()) {
			targetGroups.add(TargetGroup.ALL);
		} else if (targetGroupsRadioButton.isSelected()) {
			if (groupsCoordinatorCheckBox.isSelected())
				targetGroups.add(TargetGroup.COORDINATOR);
			if (groupsRoutersCheckBox.isSelected())
				targetGroups.add(TargetGroup.ROUTERS);
			if (groupsEndDevicesCheckBox.isSelected())
				targetGroups.add(TargetGroup.END_DEVICES);
		} else {
			targetGroups.add(TargetGroup.SPECIFIC_DEVICES);
		}

		return targetGroups;
	}

	/**
	 * Deselects all available devices.
	 */
	private void clearSelectedDevices() {

		// Resets every device, including unprepared ones that rows never display as selected.
		for (NetworkDevice device: XBNAAddon.getNetworkDevices()) {
			device.selectedProperty().set(false);
		}
	}
}
