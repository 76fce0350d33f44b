package com.pelviza.xbna.app.view;

import com.pelviza.efx.update.UpdateActivator;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.NotificationData;
import com.pelviza.xbna.app.models.action.ConfigureNetworkAction;
import com.pelviza.xbna.app.models.action.ScanNetworkAction;
import com.pelviza.xbna.app.update.UpdateManager;
import com.pelviza.xbna.app.utils.TimeUtils;
import com.pelviza.xctung.firmware.utils.FileUtils;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.controlsfx.control.NotificationPane;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Main window controller. It loads the device table, map view and action controls, and reacts to
 * event broker topics that drive discovery, programming, notifications and the app update status.
 */
public class MainLayoutController implements Initializable, EventHandler {

	// Constants.
	private static final String FXML_DEVICES_TABLE = "/com/pelviza/xbna/app/view/DeviceTable.fxml";
	/**
	 * Classpath resource paths, resolved through getClass().getResource when the views load.
	 */
	private static final String FXML_MAP_VIEW = "/com/pelviza/xbna/app/view/MapView.fxml";
	private static final String FXML_ACTION_CONTROL = "/com/pelviza/xbna/app/view/ActionControlLayout.fxml";

	/**
	 * Used in milliseconds by Thread.sleep, so an auto hidden notification stays up for 6 seconds.
	 */
	private static final int NOTIFICATION_TIMEOUT = 6000;  // 6 seconds.

	// Variables.
	@FXML private BorderPane mainPane;
	@FXML private AnchorPane tableViewPane;
	@FXML private AnchorPane mapViewPane;
	@FXML private AnchorPane actionsPane;
	@FXML private HBox updateBox;
	@FXML private HBox scanBox;
	@FXML private ProgressIndicator scanIndicator;
	@FXML private ImageView scanPausedImageView;
	@FXML private Label updateStatusLabel;
	@FXML private Label statusLabel;
	@FXML private Label networkDescriptionLabel;
	@FXML private Label timeLabel;

	private NotificationPane notificationPane;
	private ImageView notificationImageView;
	/**
	 * Notifications that arrive while another is showing wait here, oldest first, and are shown
	 * one by one when the pane is hidden.
	 */
	private ArrayList<NotificationData> notificationList = new ArrayList<>();
	/**
	 * The notification last put in the pane, so that an auto-hide timer hides only its own one.
	 */
	private NotificationData shownNotification;

	private DeviceTableController devicesTable;
	/**
	 * Set when programming is requested during a running discovery, so that START_PROGRAMMING is
	 * sent again once the discovery has finished.
	 */
	private boolean startProgramming = false;

	private IEventBroker eventBroker;

	private ScanNetworkAction scanNetworkAction;
	private ConfigureNetworkAction configureNetworkAction;

	private Timer timer;
	/**
	 * Elapsed seconds of the current scan or programming task. The timer increments it and it is
	 * read on the JavaFX thread.
	 */
	private long taskTime = 0;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Load the devices table.
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_DEVICES_TABLE));
		loader.setResources(XBNAAddon.getBundle());
		try {
			// If loading fails, the error is only logged, so devicesTable may then be null and the
			// later table calls would throw.
			tableViewPane.getChildren().add(loader.load());
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}
		// Get the controller associated with the devices table.
		devicesTable = loader.getController();

		// Load the map view.
		FXMLLoader mapLoader = new FXMLLoader(getClass().getResource(FXML_MAP_VIEW), XBNAAddon.getBundle());
		try {
			mapViewPane.getChildren().add(mapLoader.load());
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
		}

		// Initialize the notification pane.
		initializeNotificationPane();
		// Initialize the network actions.
		initializeNetworkActions();

		// A null description shows the "network.description.empty" text until the first device
		// event arrives.
		updateCountersMessage(null);
	}

	@Override
	public void handleEvent(Event event) {
		switch(event.getTopic()) {
			case "START_DISCOVERY":
				// A missing CLEAR_DEVICES property counts as true, so a plain START_DISCOVERY
				// clears the old device list.
				Boolean clear = (Boolean) event.getProperty("CLEAR_DEVICES");
				// The clear argument may be null, check it.
				startNetworkDiscovery(clear == null || clear.booleanValue());
				break;
			case "STOP_DISCOVERY":
				stopNetworkDiscovery((Stage) event.getProperty("OWNER_STAGE"));
				break;
			case "RESUME_DISCOVERY":
				resumeNetworkDiscovery();
				break;
			case "DISCOVERY_FINISHED":
				networkDiscoveryFinished();
				break;
			case "START_PROGRAMMING":
				startProgramming();
				break;
			case "STOP_PROGRAMMING":
				stopProgramming((Stage) event.getProperty("OWNER_STAGE"));
				break;
			case "RESUME_PROGRAMMING":
				resumeProgramming();
				break;
			case "PROGRAMMING_PAUSED":
				programmingPaused();
				break;
			case "PROGRAMMING_FINISHED":
				programmingFinished();
				break;
			case "APP_UPDATE_SHOW":
				showAppUpdateStatus();
				break;
			case "APP_UPDATE_HIDE":
				hideAppUpdateStatus();
				break;
			case "APP_UPDATE_PROGRESS":
				changeAppUpdateStatus((String) event.getProperty("MSG"));
				break;
			case "NETWORK_LOADED":
				networkLoaded();
				break;
			case "SHOW_NOTIFICATION":
				showNotification((NotificationData) event.getProperty("NOTIFICATION_DATA"));
				break;
			case "HIDE_NOTIFICATION":
				hideNotification();
				break;
			case "NETWORK_DEVICE_ADDED":
				// The flag is set before the table refresh, so the table already sees the new
				// state when it updates.
				if (XBNAAddon.getNetworkDevices() != null && XBNAAddon.getNetworkDevices().size() > 0)
					XBNAAddon.setHasNetworkListDevices(true);
				refreshNetworkDeviceList((NetworkDevice) event.getProperty("NETWORK_DEVICE"), true);
				break;
			case "NETWORK_DEVICE_REMOVED":
				// If devices list is empty/null flag that is does not have devices.
				if (XBNAAddon.getNetworkDevices() == null || XBNAAddon.getNetworkDevices().size() == 0)
					XBNAAddon.setHasNetworkListDevices(false);
				refreshNetworkDeviceList((NetworkDevice) event.getProperty("NETWORK_DEVICE"), false);
				break;
			case "NETWORK_CLEARED":
				updateCountersMessage(null);
				break;
			case "CLOSE_APP":
				clearTempDirs();
				break;
			case "SCAN_COUNTER_UPDATED":
				updateScanningMessage((Integer) event.getProperty("SCAN_COUNTER"));
				break;
		}
	}

	/**
	 * Must run before any event is expected. eventBroker is null until this method is called, and
	 * networkDiscoveryFinished sends through it.
	 */
	public void configureServices(IEclipseContext context) {
		// Get the event broker.
		eventBroker = context.get(IEventBroker.class);
		eventBroker.subscribe("START_DISCOVERY", this);
		eventBroker.subscribe("STOP_DISCOVERY", this);
		eventBroker.subscribe("RESUME_DISCOVERY", this);
		eventBroker.subscribe("DISCOVERY_FINISHED", this);
		eventBroker.subscribe("START_PROGRAMMING", this);
		eventBroker.subscribe("STOP_PROGRAMMING", this);
		eventBroker.subscribe("RESUME_PROGRAMMING", this);
		eventBroker.subscribe("PROGRAMMING_PAUSED", this);
		eventBroker.subscribe("PROGRAMMING_FINISHED", this);
		eventBroker.subscribe("APP_UPDATE_SHOW", this);
		eventBroker.subscribe("APP_UPDATE_HIDE", this);
		eventBroker.subscribe("APP_UPDATE_PROGRESS", this);
		eventBroker.subscribe("SHOW_NOTIFICATION", this);
		eventBroker.subscribe("HIDE_NOTIFICATION", this);
		eventBroker.subscribe("NETWORK_DEVICE_ADDED", this);
		eventBroker.subscribe("NETWORK_DEVICE_REMOVED", this);
		eventBroker.subscribe("NETWORK_CLEARED", this);
		eventBroker.subscribe("NETWORK_LOADED", this);
		eventBroker.subscribe("CLOSE_APP", this);
		eventBroker.subscribe("SCAN_COUNTER_UPDATED", this);

		// Initialize the Update Activator.
		UpdateActivator.init(context);

		// Get the preference store.
		XBNAAddon.getPreferenceStore();
	}

	/**
	 * Starts the discovery process.
	 * <p>This method sets up the environment for Discovery service to start.
	 *
	 * @param clearDevices {@code true} to clear the previously fetched devices when starting the new
	 *   search, {@code false} to leave them untouched.
	 */
	private void startNetworkDiscovery(boolean clearDevices) {
		// Start the timer and show the discovery status.
		startTimer();
		// The scan box only ever becomes visible here. Nothing in this class hides it again.
		showCurrentTaskStatus();
		// This runs before discovery is flagged as in progress, so it shows the scanning text with
		// counter 1 rather than the pausing text.
		updateScanStatusMessage();
		// Clear the network devices before the new scan.
		if (clearDevices)
			XBNAAddon.clearNetworkDevices();
		// Perform the action.
		scanNetworkAction.startAction();
		// Discovery is in progress.
		XBNAAddon.setDiscoveryInProgress(true);
	}

	/**
	 * Resumes the discovery process.
	 * <p>This method is used to resume a discovery after the scanning has been paused.</p>
	 */
	private void resumeNetworkDiscovery() {
		// Resume the timer and show the discovery status.
		resumeTimer();
		showCurrentTaskStatus();
		updateScanStatusMessage();
		// Resume action scan network action.
		scanNetworkAction.resumeAction();
		// Discovery is in progress.
		XBNAAddon.setDiscoveryInProgress(true);
	}

	/**
	 * Stops the discovery process.
	 *
	 * @param ownerStage The owner stage passed to the pause action.
	 */
	private void stopNetworkDiscovery(Stage ownerStage) {
		// Shown while the flag is still set, so this shows the pausing text.
		updateScanStatusMessage();
		// Discovery is not in progress anymore.
		XBNAAddon.setDiscoveryInProgress(false);
		// Perform the action to stop the discovery.
		scanNetworkAction.pauseAction(ownerStage);
	}

	/**
	 * Called when the discovery process finishes.
	 */
	private void networkDiscoveryFinished() {
		// Stop the timer.
		stopTimer();
		// Show the paused image and hide the progress indicator.
		scanPausedImageView.setVisible(true);
		scanIndicator.setVisible(false);
		statusLabel.setText(XBNAAddon.getBundle().getString("status.scan.paused"));

		// If the discovery finish because the start of the programming process was initialized,
		// then start the programming now that the discovery has stopped.
		if (startProgramming) {
			// Reset programming flag.
			startProgramming = false;
			// This sends START_PROGRAMMING synchronously back into handleEvent. The flag is reset
			// first so the second pass does not loop.
			eventBroker.send("START_PROGRAMMING", null);
		}
	}

	/**
	 * Starts the configuration of the network.
	 */
	private void startProgramming() {
		// Start the timer and show the programming status.
		startTimer();
		// The timer and status start even when programming is deferred behind a discovery stop.
		// The resent event restarts them later.
		showCurrentTaskStatus();
		updateProgrammingStatusMessage(false);
		// Stop any running discovery before starting the programming.
		if (XBNAAddon.isDiscoveryInProgress()) {
			// Set the programming flag.
			startProgramming = true;
			// Stop any running scan.
			stopNetworkDiscovery(null);
		} else {
			// Only reached when no discovery is running, either directly or on the second
			// START_PROGRAMMING sent after the discovery has finished.
			XBNAAddon.initDevicesConfigurationProperties();
			devicesTable.displayProgrammingDetails();
			XBNAAddon.setProgrammingInProgress(true);
			// Prepare and start the update process.
			configureNetworkAction.prepareUpdateProcess();
		}
	}

	/**
	 * Resumes the network programming process.
	 * <p>This method is used to resume the programming process after it has been paused.</p>
	 */
	private void resumeProgramming() {
		// Resume the timer and show the programming status.
		resumeTimer();
		showCurrentTaskStatus();
		updateProgrammingStatusMessage(false);
		devicesTable.displayProgrammingDetails();
		XBNAAddon.setProgrammingInProgress(true);
		configureNetworkAction.resumeAction();
	}

	/**
	 * Stops the network programming process.
	 *
	 * @param ownerStage The owner stage passed to the pause action.
	 */
	private void stopProgramming(Stage ownerStage) {
		// Only asks the action to pause. The timer and flags change when PROGRAMMING_PAUSED
		// arrives.
		configureNetworkAction.pauseAction(ownerStage);
	}

	/**
	 * Called when the program process is paused.
	 */
	private void programmingPaused() {
		// Stop the timer.
		stopTimer();
		// Called while programming is still flagged, so this shows the paused text. The flag is
		// cleared right after.
		updateProgrammingStatusMessage(true);
		XBNAAddon.setProgrammingInProgress(false);
	}

	/**
	 * Called when the programming process finishes.
	 */
	private void programmingFinished() {
		// Stop the timer.
		stopTimer();
		// Called while programming is still flagged, so this shows the "finished" text.
		updateProgrammingStatusMessage(false);
		XBNAAddon.setProgrammingInProgress(false);
	}

	/**
	 * Initializes the notification pane.
	 */
	private void initializeNotificationPane() {
		// Wraps the current centre node so notifications slide over it. It must run after the FXML
		// injects mainPane.
		notificationPane = new NotificationPane(mainPane.getCenter());
		mainPane.setCenter(notificationPane);
		notificationPane.setShowFromTop(false);

		// Add the graphic for the icon of the notification.
		notificationImageView = new ImageView();
		notificationImageView.setPreserveRatio(true);
		notificationPane.setGraphic(notificationImageView);

		// When the notification pane is hidden, check if there is another notification to be shown.
		notificationPane.setOnHidden(new javafx.event.EventHandler<javafx.event.Event>() {
			@Override
			public void handle(javafx.event.Event event) {
				// Each hide shows only one queued notification, and that one queues the next hide
				// in turn.
				if (!notificationList.isEmpty()) {
					NotificationData data = notificationList.remove(0);
					showNotification(data);
				}
			}
		});
	}

	/**
	 * Shows a notification with the data provided.
	 *
	 * @param notificationData The notification object with the data to display. This method will
	 *   display the notification according to the notification data properties.
	 */
	private void showNotification(NotificationData notificationData) {
		// Set the focus to the main pane.
		mainPane.requestFocus();
		// If a notification is already being showed, wait.
		if (notificationPane.isShowing()) {
			// Queued without changing the pane. The onHidden handler shows it later.
			notificationList.add(notificationData);
			return;
		}
		// Parse the data into temporary variables.
		final String text = notificationData.getText();
		Image image = notificationData.getImage();
		final boolean autoHide = notificationData.isAutoHidden();
		boolean closable = notificationData.isCloseVisible();
		List actions = notificationData.getActions();
		// Set the values in the notification pane.
		if (text == null)
			notificationPane.setText("");
		else
			notificationPane.setText(text);
		// A null image clears the graphic. The fit width is only set when there is an image.
		notificationImageView.setImage(image);
		if (image != null)
			notificationImageView.setFitWidth(image.getWidth());

		// Clears the actions from the previous notification, so they do not carry over when the
		// new one has none.
		notificationPane.getActions().clear();
		if (actions != null)
			notificationPane.getActions().addAll(actions);
		notificationPane.setCloseButtonVisible(closable);
		shownNotification = notificationData;
		// Shown at once, so that a notification arriving right after this one finds it showing and waits.
		notificationPane.show();

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// If the notification is auto hidden, hide it after the timeout.
				if (autoHide) {
					// The wait runs on a separate thread so it does not block the FX thread. The
					// hide then runs on the FX thread, and only while this notification is the shown one.
					new Thread() {
						@Override
						public void run() {
							try {
								Thread.sleep(NOTIFICATION_TIMEOUT);
							} catch (InterruptedException e) {
								// Ignore.
							}
							Platform.runLater(() -> {
								if (shownNotification == notificationData)
									notificationPane.hide();
							});
						}
					}.start();
				}
			}
		});
	}

	/**
	 * Hide the notification if it is visible.
	 */
	private void hideNotification() {
		if (notificationPane != null && notificationPane.isShowing())
			notificationPane.hide();
	}

	/**
	 * Opens the update progress dialog.
	 */
	@FXML
	private void handleOpenUpdateDialog() {
		UpdateManager.openProgressDialog();
	}

	/**
	 * Shows the current task status.
	 */
	private void showCurrentTaskStatus() {
		if (scanBox.isVisible())
			return;
		scanBox.setVisible(true);
	}

	/**
	 * Updates the scanning status message.
	 */
	private void updateScanStatusMessage() {
		scanPausedImageView.setVisible(false);
		scanIndicator.setVisible(true);
		// This reads the flag before it changes. While discovery is running the call comes from a
		// stop, so it shows "pausing". Otherwise it shows the first scan text.
		if (XBNAAddon.isDiscoveryInProgress())
			statusLabel.setText(XBNAAddon.getBundle().getString("status.scan.pausing"));
		else
			updateScanningMessage(1);
	}

	/**
	 * Updates the scanning status message.
	 *
	 * @param counter The counter value to show.
	 */
	private void updateScanningMessage(int counter) {
		statusLabel.setText(MessageFormat.format(XBNAAddon.getBundle().getString("status.scan.scanning"), counter));
	}

	/**
	 * Updates the programming status message.
	 *
	 * @param paused {@code true} if the programming process has been stopped, {@code false} otherwise.
	 */
	private void updateProgrammingStatusMessage(boolean paused) {
		// This also reads the flag before it changes. A true value means the call comes from a
		// pause or finish, and a false value means programming is starting.
		if (XBNAAddon.isProgrammingInProgress()) {
			scanIndicator.setVisible(false);
			if (paused) {
				scanPausedImageView.setVisible(true);
				statusLabel.setText(XBNAAddon.getBundle().getString("status.program.paused"));
			} else {
				scanPausedImageView.setVisible(false);
				statusLabel.setText(XBNAAddon.getBundle().getString("status.program.finished"));
			}
		} else {
			scanPausedImageView.setVisible(false);
			scanIndicator.setVisible(true);
			statusLabel.setText(XBNAAddon.getBundle().getString("status.program.programming"));
		}
	}

	/**
	 * Shows the app update status in the bottom panel.
	 */
	private void showAppUpdateStatus() {
		updateBox.setVisible(true);
	}

	/**
	 * Hides the app update status from the bottom panel.
	 */
	private void hideAppUpdateStatus() {
		updateBox.setVisible(false);
	}

	/**
	 * Changes the update process status shown in the status label.
	 *
	 * @param status The new status to show.
	 */
	private void changeAppUpdateStatus(String status) {
		updateStatusLabel.setText(status);
	}

	/**
	 * Reset the main panel after fetching the devices in the network.
	 */
	private void networkLoaded() {
		scanPausedImageView.setVisible(false);
		scanIndicator.setVisible(false);
		statusLabel.setText("");
		timeLabel.setText("");
	}

	/**
	 * Refresh the devices table.
	 *
	 * @param device The device to be added or removed from the table.
	 * @param isAddOperation Indicates if the operation is to add or to remove.
	 */
	private void refreshNetworkDeviceList(NetworkDevice device, boolean isAddOperation) {
		devicesTable.refreshNetworkDeviceList(device, isAddOperation);
		updateCountersMessage(devicesTable.getNetworkDescriptionText());
	}

	/**
	 * Updates the information on the amount of devices in the network.
	 * 
	 * @param networkDescriptionText Text with the network description summary.
	 */
	private void updateCountersMessage(final String networkDescriptionText) {
		// Posted to the FX thread because device events may come from other threads.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (networkDescriptionText == null)
					networkDescriptionLabel.setText(XBNAAddon.getBundle().getString("network.description.empty"));
				else
					networkDescriptionLabel.setText(networkDescriptionText);
			}
		});
	}

	/**
	 * Loads the action controls and initializes the network actions.
	 */
	private void initializeNetworkActions() {
		FXMLLoader loader = new FXMLLoader(getClass().getResource(FXML_ACTION_CONTROL));
		loader.setResources(XBNAAddon.getBundle());
		AnchorPane pane = null;
		try {
			// If loading fails, the method returns before the actions are created, and later
			// discovery or programming calls would then hit null.
			pane = loader.load();
		} catch (IOException e) {
			AppLogger.logError(e.getMessage(), e, getClass());
			return;
		}
		actionsPane.getChildren().add(pane);
		AnchorPane.setBottomAnchor(pane, 0d);
		AnchorPane.setRightAnchor(pane, 0d);
		AnchorPane.setTopAnchor(pane, 0d);
		// Created only once, so the same action objects are used through every start, pause and
		// resume.
		if (scanNetworkAction == null)
			scanNetworkAction = new ScanNetworkAction();
		if (configureNetworkAction == null)
			configureNetworkAction = new ConfigureNetworkAction();
	}

	/**
	 * Clears temporary directories, if they exists, before closing the application.
	 */
	private void clearTempDirs() {
		FileUtils.delete(XBNAAddon.PROFILE_TEMP_DIR);
		FileUtils.delete(XBNAAddon.NETWORK_TEMP_DIR);
	}

	/**
	 * Starts the internal timer from zero that counts the time which the program is either scanning
	 * or programming the network.
	 */
	private void startTimer() {
		// Reset the task time.
		taskTime = 0;
		// Resuming keeps taskTime, so the displayed time continues from where it stopped.
		resumeTimer();
	}

	/**
	 * Starts or resumes the internal timer that counts the time which the program is either scanning
	 * or programming the network.
	 */
	private void resumeTimer() {
		// Cancels any previous timer first, so two tasks never increment taskTime together.
		stopTimer();
		// A daemon timer, so it does not keep the JVM alive on exit.
		timer = new Timer(true);
		// Loop and update the time scanning value every second.
		timer.schedule(new TimerTask() {
			public void run() {
				Platform.runLater(() -> {
					// The label shows the current value and then it increments, so the first tick
					// shows 0.
					timeLabel.setText(TimeUtils.formatTime(taskTime, true));
					taskTime++;
				});
			}
		}, 0, 1000);
	}

	/**
	 * Stops the running timer.
	 */
	private void stopTimer() {
		// A cancelled timer cannot be reused, which is why resumeTimer always creates a new one.
		if (timer != null)
			timer.cancel();
	}
}
