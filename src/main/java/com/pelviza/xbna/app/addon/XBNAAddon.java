package com.pelviza.xbna.app.addon;

import com.pelviza.efx.preferences.EFXPreferenceStore;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbna.app.models.CloseAppResult;
import com.pelviza.xbna.app.models.ConfigurationProfile;
import com.pelviza.xbna.app.models.Location;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.NetworkRoute;
import com.pelviza.xbna.app.models.StaticMap;
import com.pelviza.xbna.app.models.action.AbstractNetworkAction;
import com.pelviza.xbna.app.models.action.ConfigureNetworkAction;
import com.pelviza.xbna.app.preferences.GeneralPreferencesManager;
import com.pelviza.xbna.app.preferences.NetworkPreferencesManager;
import com.pelviza.xbna.app.utils.ImagesBundle;
import com.pelviza.xbna.app.utils.NetworkUtils;
import com.pelviza.xbna.app.view.CloseAppDialogController;
import com.pelviza.xbna.host.Platform;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.network.NetworkAddon;
import com.pelviza.xctung.network.core.QualityRange;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Network;
import com.pelviza.xctung.network.preferences.INetworkPreferences;
import com.pelviza.xctung.xbee.XBeeAddon;
import com.pelviza.xctung.xbee.listeners.IDialogListener;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.function.Consumer;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.fxml.FXMLLoader;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Text;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.controlsfx.dialog.ProgressDialog;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.impl.WindowImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.e4.ui.workbench.modeling.IWindowCloseHandler;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
* This class is used as an API to manipulate the process of loading and
* configuration of required components when the application is initialized.
* <p>
* It also performs the initialization of the context variables of the
* application and provides methods to manage the information contained in
* those variables, such as the information about the local {@code XBee} device,
* the network and the network devices.
* <p>
* It is also used to obtain resources used across the application, such as
* Strings, icons, images, etc.
*/
public class XBNAAddon {

	// Constants.

	/**
	 * The key in the context for the {@link XBeeDevice} that represents the
	 * local XBee of the application.
	 */
	public static final String PROPERTY_LOCAL_XBEE = "LOCAL_XBEE";

	/**
	 * The key in the context for the {@link NetworkDevice} that represents the
	 * local XBee of the application.
	 */
	public static final String PROPERTY_LOCAL_NETWORK_DEVICE = "LOCAL_NETWORK_DEVICE";

	/**
	 * The key in the context for the {@link Network} that represents the
	 * network of XBee devices discovered by the local XBee of the application.
	 */
	public static final String PROPERTY_NETWORK = "NETWORK";

	/**
	 * The key in the context for the information about the XBee serial
	 * communication interface of the local XBee of the computer.
	 */
	public static final String PROPERTY_SERIAL_INFO = "SERIAL_INFO";

	/**
	 * The key in the context mapped to the network devices list.
	 */
	public static final String PROPERTY_NETWORK_DEVICES = "NETWORK_DEVICES";

	/**
	 * The key in the context mapped to the list of devices being initialized.
	 */
	public static final String PROPERTY_NETWORK_INIT_DEVICES = "NETWORK_INIT_DEVICES";

	/**
	 * The key in the context mapped to the network routes list.
	 */
	public static final String PROPERTY_NETWORK_ROUTES = "NETWORK_ROUTES";

	/**
	 * The key in the context mapped to the network route devices list.
	 */
	public static final String PROPERTY_NETWORK_ROUTE_DEVICES = "NETWORK_ROUTE_DEVICES";

	/**
	 * The key in the context for the boolean that is {@code false} if the list
	 * of network devices is empty, {@code true} otherwise.
	 */
	public static final String PROPERTY_HAS_NETWORK_DEVICES = "HAS_NETWORK_DEVICES";

	/**
	 * The key in the context for the boolean that indicates whether the network
	 * discovery process is in progress or not.
	 */
	public static final String PROPERTY_DISCOVERY_IN_PROGRESS = "DISCOVERY_IN_PROGRESS";

	/**
	 * The key in the context for the boolean that indicates whether the
	 * firmware update process is in progress or not.
	 */
	public static final String PROPERTY_PROGRAMMING_IN_PROGRESS = "PROGRAMMING_IN_PROGRESS";

	/**
	 * The key in the context for the configuration profiles created in the
	 * application.
	 */
	public static final String PROPERTY_CONFIGURATION_PROFILES = "CONFIGURATION_PROFILES";

	/**
	 * The key in the context for the current network action that is being
	 * executed.
	 */
	public static final String PROPERTY_NETWORK_ACTION = "NETWORK_ACTION";

	/**
	 * The key in the context for the type of map selected to perform the
	 * discovery operation.
	 */
	public static final String PROPERTY_MAP_TYPE = "MAP_TYPE";

	/**
	 * The key in the context for the list of connections retrieved during a
	 * scan operation.
	 */
	public static final String PROPERTY_CONNECTIONS = "CONNECTIONS";

	/**
	 * The key in the context for the list of static map files.
	 */
	public static final String PROPERTY_STATIC_MAPS = "STATIC_MAPS";

	/**
	 * The key in the context for the location of the dynamic map.
	 */
	public static final String PROPERTY_DYNAMIC_MAP_LOCATION = "DYNAMIC_MAP_LOCATION";

	/**
	 * The key in the context for the zoom value of the dynamic map.
	 */
	public static final String PROPERTY_DYNAMIC_MAP_ZOOM = "DYNAMIC_MAP_ZOOM";

	/**
	 * The key in the context for the network file.
	 */
	public static final String PROPERTY_NETWORK_FILE = "NETWORK_FILE";

	/**
	 * The key in the context for the coordinator route.
	 */
	public static final String PROPERTY_COORDINATOR_ROUTE = "COORDINATOR_ROUTE";

	/**
	 * The key in the context for the protocol to retrieve or set.
	 */
	public static final String PROPERTY_PROTOCOL = "PROTOCOL";

	private static final String BUNDLE = "bundles.localization";
	private static final String BUNDLE_VERSION = "bundles.version";
	public static final String PLUGIN_ID = "com.pelviza.xbna.app";
	public static final String CONTRIBUTOR_URI = String.format("platform:/plugin/%s", PLUGIN_ID);
	public static final File PROFILE_TEMP_DIR = new File(System.getProperty("java.io.tmpdir"), ("xbna/profile_" + XBeeProfile.DATE_SUFFIX));
	public static final File NETWORK_TEMP_DIR = new File(System.getProperty("java.io.tmpdir"), ("xbna/network_" + XBeeProfile.DATE_SUFFIX));
	public static final String DEFAULT_STYLESHEET = "css/default.css";

	private static final String FXML_RESET_MODULE_DIALOG = "/com/pelviza/xbna/app/view/ResetModuleDialog.fxml";
	private static final String FXML_CLOSE_DIALOG_LAYOUT = "/com/pelviza/xbna/app/view/CloseAppDialogLayout.fxml";

	private static final String PROPERTY_OS_NAME = "os.name";
	private static final String PLATFORM_LINUX = "linux";

	private static final int PROGRESS_DIALOG_MIN_HEIGHT = 110;
	
	private static final int MIN_NUM_CHARS_TO_WRAP = 47;
	private static final int GROWTH_PER_WRAP = 18;

	// Variables

	@Inject
	private static IEclipseContext eclipseContext;

	private static Window window;

	private static Stage mainStage;

	private static ResourceBundle bundle;
	private static ResourceBundle bundleVersion;

	private static IEventBroker xbnaEventBroker;

	private static EFXPreferenceStore preferenceStore;

	private static Alert resetModuleDialog;

	@PostConstruct
	public void init(IEventBroker eventBroker, EModelService service, MApplication application) {	
		xbnaEventBroker = eventBroker;
		
		eventBroker.subscribe("org/eclipse/e4/ui/model/ui/UIElement/widget/*", new EventHandler() {

			public void handleEvent(Event event) {
				// Only window widget changes matter; the first window whose widget is set provides
				// the main stage and the owner used by every dialog in this class.
				Object source = event.getProperty("ChangedElement");
				if(!(source instanceof WindowImpl))
					return;

				MWindow changedWindow = (MWindow)source;
				WWindow widget = (WWindow)changedWindow.getWidget();

				// The event also fires when a widget is removed, and then no stage exists to take.
				if (widget == null) {
					return;
				}
				mainStage = (Stage) widget.getWidget();
				window = mainStage.getScene().getWindow();

				changedWindow.getContext().set(IWindowCloseHandler.class, new IWindowCloseHandler() {

					@Override
					public boolean close(MWindow window) {
						
						if (!canCloseApplication())
							return false;
						
						// With no action, or a configure action that the user chose to exit, the
						// stage is closed here; the wait services below still start afterwards.
						if (getCurrentNetworkAction() == null 
								|| getCurrentNetworkAction() instanceof ConfigureNetworkAction)
							mainStage.close();
						
						// Both loops skip the wait when no action is set; the stage has then
						// already been closed above.
						Service<Void> waitService = new Service<Void>() {
					        protected Task<Void> createTask() {
					            return new Task<Void>() {
									@Override
									protected Void call() throws Exception {
										// Polls every 500 ms until the running action stops;
										// canCloseApplication has already asked it to pause, or
										// the user chose to exit a running configure action.
										while(getCurrentNetworkAction() != null && getCurrentNetworkAction().isRunning()) {
											Thread.sleep(500);
										}
										return null;
									}
					            };
					        }
					    };
					    
					    waitService.setOnSucceeded(event -> {
							Service<Void> restoreService = new Service<Void>() {
						        protected Task<Void> createTask() {
						            return new Task<Void>() {
										@Override
										protected Void call() throws Exception {
											
											// Polls a second time because the restore task runs in
											// its own service, shown through a progress dialog, so
											// it waits again before touching the local XBee.
											while(getCurrentNetworkAction() != null && getCurrentNetworkAction().isRunning()) {
												Thread.sleep(500);
											}
											
											XBeeDevice localXBee = getLocalXBee();
											// A local XBee left as a router is switched back
											// before the CLOSE_APP event is sent, so the change
											// happens before listeners react to the close.
											if (localXBee != null && localXBee.getDeviceType() == XBeeDeviceType.ROUTER) {
												NetworkUtils.configureLocalAsAggregator(false);
											}
											eventBroker.send("CLOSE_APP", null);
											return null;
										}
						            };
						        }
						    };
							
							createProgressDialog(restoreService, mainStage, bundle.getString("task.restoring_network"),bundle.getString("task.restoring_network.description"));
							
							// The stage closes only when the restore task succeeds; if it fails or
							// is cancelled the window stays open.
							restoreService.setOnSucceeded(restoreEvent -> mainStage.close());
							
							restoreService.start();
	                    });
						
						waitService.start();
						
						// False stops the framework from closing the window now; the services
						// above close it later.
						return false;
					}
				});
			}
		});

		// Set serial interface by default.
		XBee.setDefaultInterfaceSerialIO();
		// Makes the local XBee discoverable in its role before any network operation starts.
		XBee.setRoleDiscoverable(true);

		// Configure context variables.
		configureContextVariables();

		// Register the network preferences in the public API class.
		NetworkAddon.setNetworkPreferences(networkPreferences);

		// Listener for communicating with the XBee addon
		XBeeAddon.setDialogListener(new IDialogListener() {

			@Override
			public boolean showQuestion(String title, String message) {
				// Only the packet retry warning from the XBee addon is answered yes without
				// asking; any other question is answered no.
				if (message.contains(" This may cause the firmware update process to be slower "
						+ "because more retries will be required for each packet.\n\nDo you want to continue?"))
					return true;

				return false;
			}

			@Override
			public void showInformation(String title, String message) {
				// Not implemented.
			}

			@Override
			public void showError(String title, String message) {
				AppLogger.logError(String.format("XBee Addon error: %s", message), XBNAAddon.class);
			}

			@Override
			public boolean[] showDontShowAgainQuestion(String title, String message) {
				// Null is returned because no don't-show-again answer is collected here.
				return null;
			}
		});
	}

	/**
	 * Opens an error window with the given title and description taking the main
	 * application's window as the owner.
	 * <p>
	 * The way to close or confirm the window is using the confirm button.
	 *
	 * @param title
	 *            The error title.
	 * @param description
	 *            The error description.
	 *
	 * @see Alert
	 */
	public static void openError(String title, String description) {
		openError(title, description, window);
	}

	/**
	 * Opens an error window with the given title and description taking the
	 * provided window as the owner.
	 * <p>
	 * The way to close or confirm the window is using the confirm button.
	 *
	 * @param title
	 *            The error title.
	 * @param description
	 *            The error description.
	 * @param window
	 *            The owner window.
	 *
	 * @see Alert
	 */
	public static void openError(String title, String description, Window window) {
		AppLogger.logDebug(String.format("Open error dialog: '%s'.", title), XBNAAddon.class);
		Alert alert = new Alert(AlertType.ERROR);
		alert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
		// A null owner falls back to the main window, which is itself null until the first window
		// widget event has arrived.
		alert.initOwner(window == null ? XBNAAddon.window : window);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(description);
		alert.showAndWait();
	}

	/**
	 * Opens an information window with the given title and description taking
	 * the main application's window as owner.
	 * <p>
	 * The way to close or confirm the window is using the confirm button.
	 *
	 * @param title
	 *            The information title.
	 * @param description
	 *            The information description.
	 *
	 * @see Alert
	 */
	public static void openInformation(String title, String description) {
		openInformation(title, description, window);
	}

	/**
	 * Opens an information window with the given title and description taking
	 * the provided window as the owner.
	 * <p>
	 * The way to close or confirm the window is using the confirm button.
	 *
	 * @param title
	 *            The information title.
	 * @param description
	 *            The information description.
	 * @param window
	 *            The owner window.
	 *
	 * @see Alert
	 */
	public static void openInformation(String title, String description, Window window) {
		AppLogger.logDebug(String.format("Open information dialog: '%s'.", title), XBNAAddon.class);
		Alert alert = new Alert(AlertType.INFORMATION);
		alert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
		alert.initOwner(window == null ? XBNAAddon.window : window);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(description);
		alert.showAndWait();
	}

	/**
	 * Opens a question window with the given title and description taking the
	 * main application's window as the owner.
	 * <p>
	 * The way to close or confirm the window is clicking one of the two buttons
	 * available ("YES" and "NO").
	 *
	 * @param title
	 *            The question title.
	 * @param description
	 *            The question description.
	 *
	 * @return {@code true} if "YES" is clicked, {@code false} in other case.
	 *
	 * @see Alert
	 */
	public static boolean openQuestion(String title, String description) {
		return openQuestion(title, description, window);
	}

	/**
	 * Opens a question window with the given title and description taking the
	 * provided window as the owner.
	 * <p>
	 * The way to close or confirm the window is clicking one of the two buttons
	 * available ("YES" and "NO").
	 *
	 * @param title
	 *            The question title.
	 * @param description
	 *            The question description.
	 * @param window
	 *            The owner window.
	 *
	 * @return {@code true} if "YES" is clicked, {@code false} in other case.
	 *
	 * @see Alert
	 */
	public static boolean openQuestion(String title, String description, Window window) {
		AppLogger.logDebug(String.format("Open question dialog: '%s'.", title), XBNAAddon.class);
		Alert alert = new Alert(AlertType.CONFIRMATION, description, ButtonType.YES, ButtonType.NO);
		alert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
		alert.initOwner(window == null ? XBNAAddon.window : window);
		alert.setTitle(title);
		alert.setHeaderText(null);
		Optional<ButtonType> result = alert.showAndWait();

		if (result.isPresent() && result.get() == ButtonType.YES) {
			return true;
		}

		return false;
	}

	/**
	 * Opens a dialog with the given title, text, alert type and buttons types
	 * taking the provided window as the owner.
	 * <p>
	 * The way to close or confirm the window is clicking one of the buttons
	 * available.
	 *
	 * @param title
	 *            The dialog title.
	 * @param text
	 *            The dialog text.
	 * @param alertType
	 *            The dialog alert type.
	 * @param window
	 *            The owner window.
	 * @param buttons
	 *            The dialog buttons.
	 *
	 * @return {@code Optional<ButtonType>} Return the button clicked.
	 *
	 * @see ButtonType
	 * @see AlertType
	 * @see Alert
	 */
	public static Optional<ButtonType> openDialog(String title, String text, AlertType alertType, Window window,
			ButtonType... buttons) {
		return openDialog(title, new Label(text), alertType, null, window, buttons);
	}

	/**
	 * Opens a dialog with the given title, text, alert type and buttons types
	 * given a provided window as the owner.
	 * <p>
	 * The way to close or confirm the window is clicking one of the buttons
	 * available.
	 *
	 * @param title
	 *            The dialog title.
	 * @param node
	 *            The dialog content.
	 * @param alertType
	 *            The dialog alert type.
	 * @param styleClass
	 *            The first custom style class to apply to the {@code DialogPane}.
	 * @param window
	 *            The owner window.
	 * @param buttons
	 *            The dialog buttons.
	 *
	 * @return {@code Optional<ButtonType>} Return the button clicked.
	 *
	 * @see ButtonType
	 * @see AlertType
	 * @see Alert
	 */
	public static Optional<ButtonType> openDialog(String title, Node node, AlertType alertType, String styleClass,
			Window window, ButtonType... buttons) {
		AppLogger.logDebug(String.format("Open dialog: '%s'.", title), XBNAAddon.class);
		Alert alert = new Alert(alertType);

		alert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);

		if (styleClass != null) {
			alert.getDialogPane().getStyleClass().add(styleClass);
		}

		// CSS is applied before the content is set so the style class already affects the dialog
		// pane's layout.
		alert.getDialogPane().applyCss();

		alert.initOwner(window == null ? XBNAAddon.window : window);
		alert.setTitle(title);
		alert.setHeaderText(null);

		// Label and Text nodes are turned into plain content text so they wrap like normal alert
		// text; any other node is placed as is.
		if (node instanceof Label) {
			alert.getDialogPane().setContentText(((Label) node).getText());
		} else if (node instanceof Text) {
			alert.getDialogPane().setContentText(((Text) node).getText());
		} else {
			alert.getDialogPane().setContent(node);
		}

		// setAll replaces the buttons of the alert type; an empty varargs leaves the dialog with
		// no buttons.
		alert.getButtonTypes().setAll(buttons);

		return alert.showAndWait();
	}

	/**
	 * Opens the non blocking reset module dialog, creating it the first time
	 * it is requested.
	 */
	public static void openResetModuleDialog() {
		// The dialog is built on the first open after a normal close and reused after a cancel; if
		// the FXML fails to load it stays null, and the next call tries again.
		if (resetModuleDialog == null) {
			resetModuleDialog = new Alert(AlertType.NONE);
			resetModuleDialog.setTitle(bundle.getString("dialog.reset_module_title"));
			resetModuleDialog.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
			resetModuleDialog.initOwner(window);
			FXMLLoader loader = null;
			try {
				loader = new FXMLLoader(XBNAAddon.class.getResource(FXML_RESET_MODULE_DIALOG), bundle);
				resetModuleDialog.setDialogPane(loader.load());
			} catch (IOException e) {
				AppLogger.logError("Error loading dialog FXML.", e, XBNAAddon.class);
				return;
			}
		}
		// show() does not block, so the caller keeps running while the dialog is open.
		if (!resetModuleDialog.isShowing()) {
			resetModuleDialog.show();
		}
	}

	/**
	 * Closes the reset module dialog if it was opened.
	 */
	public static void closeResetModuleDialog() {
		if (resetModuleDialog != null && resetModuleDialog.isShowing()) {
			resetModuleDialog.close();
		}
		// Dropped so that a dialog closed here does not read as canceled afterwards.
		resetModuleDialog = null;
	}

	/**
	 * Returns whether the reset module dialog was opened and later canceled.
	 *
	 * @return {@code true} if the dialog was canceled, {@code false} otherwise.
	 */
	public static boolean isResetModuleDialogCanceled() {
		// Only a dialog the user closed is left hidden; closeResetModuleDialog drops it.
		if (resetModuleDialog != null && !resetModuleDialog.isShowing()) {
			return true;
		}

		return false;
	}

	/**
	 * Create a progress dialog that follows the progress of a task
	 * 
	 * @param worker
	 *            The task that will be followed up
	 * @param stage
	 *            Task master window
	 * @param title
	 *            Progress dialog title
	 * @param text
	 *            Progress dialog description text
	 * @return The progress dialog
	 */
	public static ProgressDialog createProgressDialog(Worker<?> worker, Stage stage, String title, String text) {
		// Height is computed before the text is set because the pane's preferred height does not
		// follow the content.
		int dialogHeight = calculateDialogHeight(text);
		ProgressDialog dialog = new ProgressDialog(worker);
		dialog.setTitle(title);
		// Window modal blocks only the owner stage, not other windows.
		dialog.initModality(Modality.WINDOW_MODAL);
		dialog.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
		dialog.initOwner(stage);
		dialog.setHeaderText(null);
		dialog.getDialogPane().setPrefHeight(dialogHeight);
		dialog.setContentText(text);
		
		return dialog;
	}

	/**
	 * Calculate the minimum ProgressDialog height that can be set to not hide
	 * any message
	 * 
	 * @param text
	 * 
	 *            String with the message that will be shown in the dialog
	 * @return The calculated height, expressed in int
	 */
	private static int calculateDialogHeight(String text) {
		// Adds one step of 18 for each whole 47 characters and one more per newline; for 100 chars
		// with 1 newline: 110 + 2*18 + 1*18 = 164.
		int dialogHeight = PROGRESS_DIALOG_MIN_HEIGHT;
		double wraps = text.length() / (MIN_NUM_CHARS_TO_WRAP * 1.0);
		// Truncation happens after the division, so text shorter than 47 characters adds nothing
		// from this part.
		if (wraps > 0)
			dialogHeight += (int) wraps * GROWTH_PER_WRAP;
		
		String subString = "\n";
		int count = 0;
		int idx = 0;
		
		// Counts non-overlapping newline characters; an empty text gives the minimum height of
		// 110.
		while ((idx = text.indexOf(subString, idx)) != -1)
		{
			count++;
			idx += subString.length();
		}
		dialogHeight += count * GROWTH_PER_WRAP;
		return dialogHeight;
	}

	/**
	 * Opens an info dialog with a "don't show again" check box in the
	 * expandable area with the given title and body text and using 'OK' as the
	 * only button.
	 * <p>
	 * The way to close the window is clicking the only button available ('OK').
	 *
	 * @param title
	 *            The info title.
	 * @param body
	 *            The info body text.
	 * @param action
	 *            The action associated to the box when the checkbox is
	 *            activated.
	 */
	public static void openDontShowAgainInfo(String title, String body, Consumer<Boolean> action) {
		openDontShowAgainInfo(title, new Text(body), null, action);
	}

	/**
	 * Opens an info dialog with a "don't show again" check box in the
	 * expandable area with the given title and body node and using 'OK' as the
	 * only button.
	 * <p>
	 * The way to close the window is clicking the only button available ('OK').
	 *
	 * @param title
	 *            The info title.
	 * @param node
	 *            The info body node.
	 * @param styleClass
	 *            The first custom style class to apply to the {@code DialogPane}.
	 * @param action
	 *            The action associated to the box when the checkbox is
	 *            activated.
	 */
	public static void openDontShowAgainInfo(String title, Node node, String styleClass, Consumer<Boolean> action) {
		AppLogger.logDebug(String.format("Open don't show again info dialog: '%s'.", title), XBNAAddon.class);

		final Alert bulletinAlert = new Alert(AlertType.INFORMATION);

		bulletinAlert.getDialogPane().getStylesheets().add(DEFAULT_STYLESHEET);
		bulletinAlert.getDialogPane().applyCss();
		// The default graphic is read before the pane is replaced, and set again below, because
		// the new pane has none.
		Node graphic = bulletinAlert.getDialogPane().getGraphic();

		// Set bulletin pane.
		bulletinAlert.setDialogPane(new DialogPane() {
			@Override
			protected Node createDetailsButton() {
				CheckBox dontShowAgainCheckBox = new CheckBox();
				dontShowAgainCheckBox.setText(getBundle().getString("general.do_not_show_again"));
				if (action != null)
					dontShowAgainCheckBox.setOnAction(e -> action.accept(dontShowAgainCheckBox.isSelected()));
				return dontShowAgainCheckBox;
			}
		});

		if (styleClass != null) {
			bulletinAlert.getDialogPane().getStyleClass().add(styleClass);
		}

		// Only OK button.
		bulletinAlert.getDialogPane().getButtonTypes().addAll(ButtonType.OK);

		// Set content.
		if (node instanceof Label) {
			bulletinAlert.getDialogPane().setContentText(((Label) node).getText());
		} else if (node instanceof Text) {
			bulletinAlert.getDialogPane().setContentText(((Text) node).getText());
		} else {
			bulletinAlert.getDialogPane().setContent(node);
		}

		// Expand the details area so the check box is displayed.
		bulletinAlert.getDialogPane().setExpandableContent(new Group());
		bulletinAlert.getDialogPane().setExpanded(true);

		bulletinAlert.getDialogPane().setGraphic(graphic);

		bulletinAlert.initOwner(window);
		bulletinAlert.setTitle(title);
		bulletinAlert.setHeaderText(null);
		bulletinAlert.setResizable(false);
		bulletinAlert.showAndWait();
	}

	/**
	 * Returns the eclipse context of the application.
	 *
	 * @return The eclipse context of the application.
	 */
	public static IEclipseContext getEclipseContext() {
		return eclipseContext;
	}

	/**
	 * Returns the bundle of localization used in the application.
	 *
	 * @return The bundle of localization used in the application.
	 */
	public static ResourceBundle getBundle() {
		// Loaded lazily with the default locale; the first call fixes the locale for the rest of
		// the run.
		if (bundle == null) {
			bundle = ResourceBundle.getBundle(BUNDLE, Locale.getDefault());
		}

		return bundle;
	}

	/**
	 * Returns the version of the application.
	 *
	 * @return The version of the application.
	 */
	public static String getVersion() {
		if (bundleVersion == null) {
			bundleVersion = ResourceBundle.getBundle(BUNDLE_VERSION);
		}

		return bundleVersion.getString("version");
	}

	/**
	 * Returns the build ID of the application.
	 *
	 * @return The application's build ID.
	 */
	public static String getBuildID() {
		if (bundleVersion == null) {
			bundleVersion = ResourceBundle.getBundle(BUNDLE_VERSION);
		}

		return bundleVersion.getString("build_id");
	}

	/**
	 * Returns the main stage of the e4 UI.
	 *
	 * @return The main stage of the e4 UI.
	 */
	public static Stage getMainStage() {
		return mainStage;
	}

	/**
	 * Returns the list of XBee devices discovered in the network.
	 *
	 * @return The list of XBee devices discovered in the network.
	 */
	public static ObservableList<NetworkDevice> getNetworkDevices() {
		return (ObservableList<NetworkDevice>) eclipseContext.get(PROPERTY_NETWORK_DEVICES);
	}

	/**
	 * Replaces the network devices with the given ones and fires a
	 * "NETWORK_DEVICE_ADDED" event in the broker for each added device.
	 *
	 * @param newList
	 *            New list of network device's information in the network
	 */
	public static void updateNetworkDevices(ObservableList<NetworkDevice> newList) {
		if (newList == null) {
			return;
		}

		// Reference taken before clearing so the same observable list is refilled, keeping
		// bindings to it.
		ObservableList<NetworkDevice> currentList = (ObservableList<NetworkDevice>) eclipseContext
				.get(PROPERTY_NETWORK_DEVICES);

		// Clear network devices before adding them.
		clearNetworkDevices();

		// One NETWORK_DEVICE_ADDED event is sent per device, synchronously, after the
		// NETWORK_CLEARED event sent while clearing.
		for (NetworkDevice networkDevice : newList) {
			currentList.add(networkDevice);
			HashMap<String, Object> properties = new HashMap<String, Object>();
			properties.put("NETWORK_DEVICE", networkDevice);
			xbnaEventBroker.send("NETWORK_DEVICE_ADDED", properties);
		}

	}

	/**
	 * Clears all the network devices and networks routes.
	 */
	// Not synchronized: the events below are delivered on the UI thread while the caller (the
	// network load task) waits, and UI code calling the synchronized accessors would deadlock.
	public static void clearNetworkDevices() {
		ObservableList<NetworkDevice> list = (ObservableList<NetworkDevice>) eclipseContext
				.get(PROPERTY_NETWORK_DEVICES);

		if (list != null) {
			list.clear();

			xbnaEventBroker.send("NETWORK_CLEARED", null);
		}

		// The flag is cleared even when the device list is absent, and this also asks the UI to
		// update enablement.
		setHasNetworkListDevices(false);

		List<NetworkRoute> routes = getNetworkRoutes();
		// Locks on the route list before the null check, so a missing list would throw here and
		// not be skipped.
		synchronized (routes) {
			if (routes != null && !routes.isEmpty()) {
				AppLogger.logDebug("Clearing the list of routes.", XBNAAddon.class);
				routes.clear();
			}
		}
	}

	/**
	 * Returns the list of network routes discovered by the network.
	 *
	 * @return The list of network routes discovered by the network routes
	 *         discovery operation.
	 */
	public static ObservableList<NetworkRoute> getNetworkRoutes() {
		return (ObservableList<NetworkRoute>) eclipseContext.get(PROPERTY_NETWORK_ROUTES);
	}

	/**
	 * Returns the list of network devices which do not have a coordinator route
	 * but the feature is supported.
	 *
	 * @return The list of network devices without a coordinator route but the
	 *         feature is supported.
	 */
	public static ObservableList<NetworkDevice> getDevicesWithoutManualRoute() {
		return (ObservableList<NetworkDevice>) eclipseContext.get(PROPERTY_NETWORK_ROUTE_DEVICES);
	}

	/**
	 * Updates the coordinator route currently configured in the network.
	 * 
	 * @param route
	 *            Coordinator route object
	 */
	public synchronized static void updateCoordinatorRoute(NetworkRoute route) {
		eclipseContext.modify(PROPERTY_COORDINATOR_ROUTE, route);
	}

	/**
	 * Retrieves the network coordinator route
	 * 
	 * @return The coordinator route
	 */
	public synchronized static NetworkRoute getCoordinatorRoute() {
		return (NetworkRoute) eclipseContext.get(PROPERTY_COORDINATOR_ROUTE);
	}

	/**
	 * Returns the information about the XBee serial communication interface of
	 * the local XBee of the computer.
	 *
	 * @return The information about the XBee serial communication interface of
	 *         the local XBee of the computer, {@code null} if not present.
	 */
	public static String getSerialInformation() {
		return (String) eclipseContext.get(PROPERTY_SERIAL_INFO);
	}

	/**
	 * Updates the serial information of the local XBee of the computer.
	 *
	 * @param value
	 *            The value to update the serial information with.
	 */
	public static synchronized void updateSerialInformation(String value) {
		eclipseContext.modify(PROPERTY_SERIAL_INFO, value);
	}

	public static EFXPreferenceStore getPreferenceStore() {
		if (preferenceStore == null) {
			preferenceStore = new EFXPreferenceStore(PLUGIN_ID);
		}

		return preferenceStore;
	}

	/**
	 * Returns the installation directory, where the settings and loaded networks are kept.
	 *
	 * @return The installation directory.
	 */
	public static File getInstallationDirectory() {
		return new File(URI.create(Platform.getInstallLocation().getURL().toString()));
	}

	/**
	 * Checks that the preference store can keep its settings file in the
	 * installation directory, and warns the user otherwise. The warning
	 * offers a "don't show again" check box that disables this check.
	 */
	public static void checkInstallationDirectory() {
		File installDir = getInstallationDirectory();
		// The settings folder (and the installation folder) are created on the first save, so until
		// they exist the nearest existing folder above them must be writable.
		File settingsDir = new File(installDir, "settings");
		while (!settingsDir.exists() && settingsDir.getParentFile() != null)
			settingsDir = settingsDir.getParentFile();
		if (Files.isWritable(settingsDir.toPath()))
			return;

		AppLogger.logError(String.format("The installation directory '%s' is not writable.", installDir), XBNAAddon.class);
		openDontShowAgainInfo(getBundle().getString("warning.install_dir.title"),
				MessageFormat.format(getBundle().getString("warning.install_dir.message"), installDir.getAbsolutePath()),
				dontShowAgain -> GeneralPreferencesManager.setCheckInstallationDirectory(!dontShowAgain));
	}

	/**
	 * Updates the local XBee of the application.
	 *
	 * @param xbee
	 *            The {@code XBeeDevice} to set as local XBee of the
	 *            application.
	 */
	public static synchronized void updateLocalXBee(XBeeDevice xbee) {
		eclipseContext.modify(PROPERTY_LOCAL_XBEE, xbee);
		// The local network device is derived from the new XBee, so the XBee is stored first.
		updateLocalNetworkDevice(NetworkUtils.getLocalNetworkDevice());
	}

	/**
	 * Returns the local XBee of the application.
	 *
	 * @return {@code XBeeDevice} with the local XBee of the application or
	 *         {@code null} if there is no local XBee.
	 */
	public static synchronized XBeeDevice getLocalXBee() {
		return (XBeeDevice) eclipseContext.get(PROPERTY_LOCAL_XBEE);
	}

	/**
	 * Updates the local {@code NetworkDevice} of the application.
	 * @param networkDevice The {@code NetworkDevice} to set as local of the application.
	 */
	public static synchronized void updateLocalNetworkDevice(NetworkDevice networkDevice) {
		eclipseContext.modify(PROPERTY_LOCAL_NETWORK_DEVICE, networkDevice);
	}

	/**
	 * Returns the local {@code NetworkDevice} of the application.
	 *
	 * @return {@code NetworkDevice} with the local XBee of the application or
	 *         {@code null} if there is no local XBee.
	 */
	public static synchronized NetworkDevice getLocalNetworkDevice() {
		return (NetworkDevice) eclipseContext.get(PROPERTY_LOCAL_NETWORK_DEVICE);
	}

	/**
	 * Updates the network of the local XBee of the application.
	 *
	 * @param network
	 *            The {@code Network} to set as network of the local XBee of the
	 *            application.
	 */
	public static synchronized void updateNetwork(Network network) {
		eclipseContext.modify(PROPERTY_NETWORK, network);
	}

	/**
	 * Returns the current network of the local XBee of the application.
	 *
	 * @return The current {@code Network} of the local XBee of the application
	 *         or {@code null} if there is no local XBee.
	 */
	public static synchronized Network getNetwork() {
		return (Network) eclipseContext.get(PROPERTY_NETWORK);
	}

	/**
	 * Updates the current protocol in use by the application.
	 *
	 * @param protocol The current protocol in use by the application.
	 */
	public static synchronized void updateProtocol(XBeeProtocol protocol) {
		eclipseContext.modify(PROPERTY_PROTOCOL, protocol);
	}

	/**
	 * Returns the current protocol used by the application.
	 *
	 * @return The current protocol used by the application.
	 */
	public static synchronized XBeeProtocol getProtocol() {
		// The first source found wins: local XBee, then network, then the first device with a
		// node, then the value stored by updateProtocol.
		if (getLocalXBee() != null)
			return getLocalXBee().getXBeeProtocol();

		if (getNetwork() != null)
			return getNetwork().getProtocol();

		if (getNetworkDevices().size() > 0)
			for (NetworkDevice device : getNetworkDevices())
				if ((device.getNode() != null))
					return device.getNode().getProtocol();

		return (XBeeProtocol)eclipseContext.get(PROPERTY_PROTOCOL);
	}

	/**
	 * Updates the connections list retrieved during a scan operation of a
	 * network.
	 *
	 * @param connectionList
	 *            The connections list.
	 */
	public static synchronized void updateConnections(List<Connection> connectionList) {
		eclipseContext.modify(PROPERTY_CONNECTIONS, connectionList);
	}

	/**
	 * Returns the connections list retrieved during a scan operation of a
	 * network.
	 *
	 * @return The connections list retrieved during a scan operation of a
	 *         network.
	 */
	public static synchronized List<Connection> getConnections() {
		// A network, when set, is preferred over the stored list, so updateConnections has no
		// effect on the result while a network exists.
		Network network = (Network) eclipseContext.get(PROPERTY_NETWORK);
		if (network != null) {
			return network.getConnectionsList();
		} else {
			return (List<Connection>) eclipseContext.get(PROPERTY_CONNECTIONS);
		}
	}

	/**
	 * Returns the list of static map files.
	 *
	 * @return The list of static map files.
	 */
	public static synchronized ObservableList<StaticMap> getStaticMaps() {
		return (ObservableList<StaticMap>) eclipseContext.get(PROPERTY_STATIC_MAPS);
	}

	/**
	 * Updates the list of configuration profiles.
	 *
	 * @param profiles
	 *            The configuration profiles.
	 */
	public static synchronized void updateConfigurationProfiles(ObservableList<ConfigurationProfile> profiles) {
		eclipseContext.modify(PROPERTY_CONFIGURATION_PROFILES, profiles);

		// Every flag is cleared first, so only devices that some profile targets end up marked; a
		// device in several profiles is simply marked again.
		for (NetworkDevice d : getNetworkDevices())
			d.setShouldBeProgrammed(false);

		// A null profile list throws here, after the context has already been changed.
		for (ConfigurationProfile cp : profiles)
			for (NetworkDevice d : cp.getTargetDevices())
				d.setShouldBeProgrammed(true);
	}

	/**
	 * Returns the configuration profiles list.
	 *
	 * @return The configuration profiles list, or {@code null} if not set.
	 */
	public static synchronized ObservableList<ConfigurationProfile> getConfigurationProfiles() {
		// Returns null for the initial null value or any non-list value.
		if (eclipseContext.get(PROPERTY_CONFIGURATION_PROFILES) instanceof ObservableList<?>)
			return (ObservableList<ConfigurationProfile>) eclipseContext.get(PROPERTY_CONFIGURATION_PROFILES);
		else
			return null;
	}

	/**
	 * Returns the current network action that is being performed.
	 *
	 * @return The current network action that is being performed, {@code null}
	 *         if none.
	 */
	public static synchronized AbstractNetworkAction getCurrentNetworkAction() {
		return (AbstractNetworkAction) eclipseContext.get(PROPERTY_NETWORK_ACTION);
	}

	/**
	 * Updates the current network action that is being performed.
	 *
	 * @param action
	 *            The current network action that is being performed.
	 */
	public static synchronized void updateNetworkAction(AbstractNetworkAction action) {
		eclipseContext.modify(PROPERTY_NETWORK_ACTION, action);
	}

	/**
	 * Returns whether there are network devices on the network list or not.
	 *
	 * @return {@code true} if there are network devices on the network list,
	 *         {@code false} otherwise.
	 */
	public static boolean hasNetworkListDevices() {
		if (eclipseContext != null) {
			// Unboxes the stored Boolean; this relies on configureContextVariables having set it,
			// as a null would throw.
			return (boolean) eclipseContext.get(PROPERTY_HAS_NETWORK_DEVICES);
		}

		return false;
	}

	/**
	 * Set the property that represents whether the network list has devices or
	 * not.
	 *
	 * @param hasDevices
	 *            {@code true} if there are devices on the network list,
	 *            {@code false} otherwise.
	 */
	public static void setHasNetworkListDevices(boolean hasDevices) {
		eclipseContext.modify(PROPERTY_HAS_NETWORK_DEVICES, hasDevices);

		// Asks the e4 renderer to recompute the enabled state of every UI element, such as
		// handlers and menus.
		xbnaEventBroker.send("org/eclipse/e4/ui/renderer/requestEnablementUpdate", "ALL");
	}

	/**
	 * Returns whether the discovery process is in progress or not.
	 *
	 * @return {@code true} if the discovery process is in progress,
	 *         {@code false} otherwise.
	 */
	public static boolean isDiscoveryInProgress() {
		if (eclipseContext != null) {
			return (boolean) eclipseContext.get(PROPERTY_DISCOVERY_IN_PROGRESS);
		}

		return false;
	}

	/**
	 * Updates the property that represents whether the discovery process is in
	 * progress or not.
	 *
	 * @param inProgress
	 *            {@code true} if the discovery process is in progress,
	 *            {@code false} otherwise.
	 */
	public static synchronized void setDiscoveryInProgress(boolean inProgress) {
		eclipseContext.modify(PROPERTY_DISCOVERY_IN_PROGRESS, inProgress);

		xbnaEventBroker.send("org/eclipse/e4/ui/renderer/requestEnablementUpdate", "ALL");
	}

	/**
	 * Returns whether the firmware update process is in progress or not.
	 *
	 * @return {@code true} if the firmware update process is in progress,
	 *         {@code false} otherwise.
	 */
	public synchronized static boolean isProgrammingInProgress() {
		if (eclipseContext != null) {
			return (boolean) eclipseContext.get(PROPERTY_PROGRAMMING_IN_PROGRESS);
		}

		return false;
	}

	/**
	 * Updates the property that represents whether the firmware update process
	 * is in progress or not.
	 *
	 * @param inProgress
	 *            {@code true} if the firmware update process is in progress,
	 *            {@code false} otherwise.
	 */
	public static synchronized void setProgrammingInProgress(boolean inProgress) {
		eclipseContext.modify(PROPERTY_PROGRAMMING_IN_PROGRESS, inProgress);

		xbnaEventBroker.send("org/eclipse/e4/ui/renderer/requestEnablementUpdate", "ALL");
	}

	/**
	 * Returns the map type used to perform the discover a network.
	 *
	 * @return The map type used to perform the discover a network.
	 */
	public static synchronized String getMapType() {
		return (String) eclipseContext.get(PROPERTY_MAP_TYPE);
	}

	/**
	 * Updates the map type used to perform the discover a network.
	 *
	 * @param type
	 *            The map type used to perform the discover a network.
	 */
	public static synchronized void updateMapType(String type) {
		eclipseContext.modify(PROPERTY_MAP_TYPE, type);
	}

	/**
	 * Returns the location of the dynamic map.
	 *
	 * @return The location of the dynamic map.
	 */
	public static synchronized Location getDynamicMapLocation() {
		return (Location) eclipseContext.get(PROPERTY_DYNAMIC_MAP_LOCATION);
	}

	/**
	 * Updates the location of the dynamic map.
	 *
	 * @param location
	 *            The location of the dynamic map.
	 */
	public static synchronized void updateDynamicMapLocation(Location location) {
		eclipseContext.modify(PROPERTY_DYNAMIC_MAP_LOCATION, location);
	}

	/**
	 * Returns the zoom value of the dynamic map.
	 *
	 * @return The zoom value of the dynamic map.
	 */
	public static synchronized int getDynamicMapZoom() {
		// The initial value is -1 until a zoom is set.
		return (int) eclipseContext.get(PROPERTY_DYNAMIC_MAP_ZOOM);
	}

	/**
	 * Updates the zoom value of the dynamic map.
	 *
	 * @param zoom
	 *            The zoom value of the dynamic map.
	 */
	public static synchronized void updateDynamicMapZoom(int zoom) {
		eclipseContext.modify(PROPERTY_DYNAMIC_MAP_ZOOM, zoom);
	}

	/**
	 * Returns the network file.
	 *
	 * @return The network file.
	 */
	public static synchronized File getNetworkFile() {
		return (File) eclipseContext.get(PROPERTY_NETWORK_FILE);
	}

	/**
	 * Updates the network file.
	 *
	 * @param file
	 *            The network file.
	 */
	public static synchronized void updateNetworkFile(File file) {
		eclipseContext.modify(PROPERTY_NETWORK_FILE, file);
	}

	/**
	 * 
	 * @return the list of devices that are undergoing a configuration process
	 */
	public static ObservableList<NetworkDevice> getInitializingDevices() {
		return (ObservableList<NetworkDevice>) eclipseContext.get(PROPERTY_NETWORK_INIT_DEVICES);
	}
	
	/**
	 * Resets the configuration progress data of the network devices, depending
	 * on whether each one should be programmed or not.
	 */
	public static void initDevicesConfigurationProperties() {
		for (NetworkDevice  nDevice : getNetworkDevices()) {
			if (nDevice.shouldBeProgrammed()) {
				// Values are strings in "count#STATE" form for the progress bar; "-1" marks
				// devices that are not being configured.
				nDevice.setElapsed("0");
				nDevice.setStatus(NetworkDevice.PROGRAMMING_STATUS_CONFIG);
				nDevice.setProgressBar("0#PROGRESS");
			} else {
				nDevice.setElapsed("-1");
				nDevice.setStatus(NetworkDevice.PROGRAMMING_STATUS_NOT_CONFIG);
				nDevice.setProgressBar("0#NOT_STARTED");
			}
		}
	}
	
	/**
	 * Checks whether the application is running on a Linux system.
	 * 
	 * @return {@code true} if the OS name contains "linux", {@code false}
	 *         otherwise.
	 */
	public static boolean isLinux() {
		// Throws if the os.name property is missing; otherwise matches case-insensitively anywhere
		// in the name.
		if (System.getProperty(PROPERTY_OS_NAME).toLowerCase().indexOf(PLATFORM_LINUX) != -1) {
			return true;
		}

		return false;
	}

	/**
	 * Must run before any getter or update method: modify() on an undeclared key does not update
	 * this context, and the boolean getters unbox the defaults set here.
	 */
	private static void configureContextVariables() {
		eclipseContext.set(PROPERTY_LOCAL_XBEE, null);
		eclipseContext.set(PROPERTY_LOCAL_NETWORK_DEVICE, null);
		eclipseContext.set(PROPERTY_NETWORK, null);
		eclipseContext.set(PROPERTY_NETWORK_DEVICES, FXCollections.observableArrayList());
		eclipseContext.set(PROPERTY_NETWORK_INIT_DEVICES, FXCollections.observableArrayList());
		eclipseContext.set(PROPERTY_NETWORK_ROUTES, FXCollections.observableArrayList());
		eclipseContext.set(PROPERTY_NETWORK_ROUTE_DEVICES, FXCollections.observableArrayList());
		eclipseContext.set(PROPERTY_HAS_NETWORK_DEVICES, false);
		eclipseContext.set(PROPERTY_DISCOVERY_IN_PROGRESS, false);
		eclipseContext.set(PROPERTY_PROGRAMMING_IN_PROGRESS, false);
		eclipseContext.set(PROPERTY_CONFIGURATION_PROFILES, null);
		eclipseContext.set(PROPERTY_NETWORK_ACTION, null);
		// The string "none" is the default map type, not null.
		eclipseContext.set(PROPERTY_MAP_TYPE, "none");
		eclipseContext.set(PROPERTY_SERIAL_INFO, null);
		eclipseContext.set(PROPERTY_CONNECTIONS, new ArrayList<Connection>());
		eclipseContext.set(PROPERTY_STATIC_MAPS, FXCollections.observableArrayList());
		eclipseContext.set(PROPERTY_DYNAMIC_MAP_LOCATION, null);
		eclipseContext.set(PROPERTY_DYNAMIC_MAP_ZOOM, -1);
		eclipseContext.set(PROPERTY_NETWORK_FILE, null);
		eclipseContext.set(PROPERTY_COORDINATOR_ROUTE, null);
		eclipseContext.set(PROPERTY_PROTOCOL, null);

		// Allow these properties to be changed through modify().
		eclipseContext.declareModifiable(PROPERTY_LOCAL_XBEE);
		eclipseContext.declareModifiable(PROPERTY_LOCAL_NETWORK_DEVICE);
		eclipseContext.declareModifiable(PROPERTY_NETWORK);
		eclipseContext.declareModifiable(PROPERTY_HAS_NETWORK_DEVICES);
		eclipseContext.declareModifiable(PROPERTY_DISCOVERY_IN_PROGRESS);
		eclipseContext.declareModifiable(PROPERTY_PROGRAMMING_IN_PROGRESS);
		eclipseContext.declareModifiable(PROPERTY_CONFIGURATION_PROFILES);
		eclipseContext.declareModifiable(PROPERTY_NETWORK_ACTION);
		eclipseContext.declareModifiable(PROPERTY_MAP_TYPE);
		eclipseContext.declareModifiable(PROPERTY_SERIAL_INFO);
		eclipseContext.declareModifiable(PROPERTY_CONNECTIONS);
		eclipseContext.declareModifiable(PROPERTY_STATIC_MAPS);
		eclipseContext.declareModifiable(PROPERTY_DYNAMIC_MAP_LOCATION);
		eclipseContext.declareModifiable(PROPERTY_DYNAMIC_MAP_ZOOM);
		eclipseContext.declareModifiable(PROPERTY_NETWORK_FILE);
		eclipseContext.declareModifiable(PROPERTY_COORDINATOR_ROUTE);
		eclipseContext.declareModifiable(PROPERTY_PROTOCOL);

		AppLogger.logDebug("Context variables configured.", XBNAAddon.class);
	}

	/**
	 * Checks whether the application can be closed. If a configure action is
	 * running, asks the user whether to exit or cancel; otherwise, pauses the
	 * running network action, if any.
	 * 
	 * @return false if the user cancels the dialog asking for interrupt the
	 *         action on course
	 */
	public static boolean canCloseApplication() {
		boolean canClose = true;
		// Only a running configure action asks the user; any other running action is paused, and
		// the close continues.
		if (eclipseContext != null && getCurrentNetworkAction() != null && 
				getCurrentNetworkAction().getActionName().equals(AbstractNetworkAction.ACTION_CONFIGURE)
				&& ((ConfigureNetworkAction) getCurrentNetworkAction()).isRunning()) {
			FXMLLoader loader = new FXMLLoader(XBNAAddon.class.getResource(FXML_CLOSE_DIALOG_LAYOUT));
			loader.setResources(getBundle());
			CloseAppResult dialogResult;
			try {
				AnchorPane page = loader.load();
				CloseAppDialogController controller = loader.getController();

				Scene scene = new Scene(page);
				Stage dialog = new Stage();
				dialog.setTitle(getBundle().getString("close_app.title"));
				dialog.getIcons().add(ImagesBundle.getImage("resources/graphics/images/icon.png"));
				dialog.initModality(Modality.APPLICATION_MODAL);
				dialog.initOwner(window);
				dialog.setScene(scene);
				dialog.setResizable(false);
				dialog.showAndWait();

				dialogResult = controller.getDialogResult();
			} catch (IOException e) {
				AppLogger.logError(e.getMessage(), e, XBNAAddon.class);
				// A dialog that fails to load counts as EXIT, so the close is never blocked by the
				// error.
				dialogResult = CloseAppResult.EXIT;
			}

			switch (dialogResult) {
			case CANCEL:
				canClose = false;
				break;
			case EXIT:
				break;
			default:
				break;
			}
		} else {
			if (getCurrentNetworkAction() != null && getCurrentNetworkAction().isRunning()) {
				// Discovery is marked as stopped before the pause so the UI no longer shows it
				// running while the action winds down.
				XBNAAddon.setDiscoveryInProgress(false);
				getCurrentNetworkAction().pauseAction();
			} else if (getCurrentNetworkAction() == null)
				canClose = true;
		}

		return canClose;
	}
	

	// Network preferences implementation.
	private INetworkPreferences networkPreferences = new INetworkPreferences() {

		// Fixed answers here keep these options constant for the network addon; their setters do
		// nothing.
		@Override
		public boolean getDefaultClearBeforeStartPreference() {
			return true;
		}

		@Override
		public boolean getClearBeforeStartPreference() {
			return true;
		}

		@Override
		public void setClearBeforeStartPreference(boolean clearBeforeStart) {
			// Not needed.
		}

		@Override
		public boolean getDefaultRemovedNotDiscoveredNodesPreference() {
			return NetworkPreferencesManager.getDefaultRemoveUnreachableNodes();
		}

		@Override
		public boolean getRemovedNotDiscoveredNodesPreference() {
			return NetworkPreferencesManager.isRemoveUnreachableNodesEnabled();
		}

		@Override
		public void setRemovedNotDiscoveredNodesPreference(boolean removeNotDiscoveredNodes) {
			NetworkPreferencesManager.removeUnreachableNodes(removeNotDiscoveredNodes);
		}

		@Override
		public boolean getDefaultInitializeRemoteNodesPreference() {
			return false;
		}

		@Override
		public boolean getInitializeRemoteNodesPreference() {
			return false;
		}

		@Override
		public void setInitializeRemoteNodesPreference(boolean initializeRemoteNodes) {
			// Not needed.
		}

		@Override
		public boolean getDefaultShowConnectionColorsPreference() {
			return true;
		}

		@Override
		public boolean getShowConnectionColorsPreference() {
			return true;
		}

		@Override
		public void setShowConnectionColorsPreference(boolean showConnectionColors) {
			// Not needed.
		}

		@Override
		public int getDefaultStopAtScanPreference() {
			return 0;
		}

		@Override
		public int getStopAtScanPreference() {
			return 0;
		}

		@Override
		public void setStopAtScanPreference(int value) {
			// Not needed.
		}

		@Override
		public int getDefaultTimeBetweenScansPreference() {
			// Scan timing and discovery settings come from the stored preferences, so changes the
			// addon makes are kept.
			return NetworkPreferencesManager.getDefaultTimeBetweenScans();
		}

		@Override
		public int getTimeBetweenScansPreference() {
			return NetworkPreferencesManager.getTimeBetweenScans();
		}

		@Override
		public void setTimeBetweenScansPreference(int milliseconds) {
			NetworkPreferencesManager.setTimeBetweenScans(milliseconds);
		}

		@Override
		public int getDefaultDiscoveryTimeoutPreference(String protocol) {
			return NetworkPreferencesManager.getDefaultDiscoveryTimeout(protocol);
		}

		@Override
		public int getDiscoveryTimeoutPreference(String protocol) {
			return NetworkPreferencesManager.getDiscoveryTimeout(protocol);
		}

		@Override
		public void setDiscoveryTimeoutPreference(String protocol, int milliseconds) {
			NetworkPreferencesManager.setDiscoveryTimeout(protocol, milliseconds);
		}

		@Override
		public int getDefaultDiscoveryModePreference(String protocol) {
			return NetworkPreferencesManager.getDefaultDiscoveryMode(protocol);
		}

		@Override
		public int getDiscoveryModePreference(String protocol) {
			return NetworkPreferencesManager.getDiscoveryMode(protocol);
		}

		@Override
		public void setDiscoveryModePreference(String protocol, int value) {
			NetworkPreferencesManager.setDiscoveryMode(protocol, value);
		}

		@Override
		public int getDefaultTimeBetweenNodesPreference(String protocol) {
			return NetworkPreferencesManager.getDefaultTimeBetweenRequests(protocol);
		}

		@Override
		public int getTimeBetweenNodesPreference(String protocol) {
			return NetworkPreferencesManager.getTimeBetweenRequests(protocol);
		}

		@Override
		public void setTimeBetweenNodesPreference(String protocol, int milliseconds) {
			NetworkPreferencesManager.setTimeBetweenRequests(protocol, milliseconds);
		}

		@Override
		public QualityRange[] getDefaultQualityRangesPreference(String protocol) {
			// An empty array means no quality ranges are set for any protocol.
			return new QualityRange[0];
		}

		@Override
		public QualityRange[] getQualityRangesPreference(String protocol) {
			return new QualityRange[0];
		}

		@Override
		public void setQualityRangesPreference(String protocol, QualityRange[] qualityRanges) {
			// Not needed
		}
	};

}
