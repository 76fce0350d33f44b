/*
 * Drives a pause/resume button and a status label from event broker topics and turns button
 * presses back into broker events. The constructor takes the broker from the add-on's Eclipse
 * context, and initialize subscribes this object to nine topics. handleEvent then sets the button
 * mode through configureButtonforResume and rewrites the label for each topic. pauseResumeAction
 * reads the current network action and the add-on's progress flags to choose which STOP, RESUME or
 * START event to send. The programmingStarted flag, shared between events, lets a
 * DISCOVERY_FINISHED that follows a programming start leave the button as it is.
 */
package com.pelviza.xbna.app.view;

import com.pelviza.efx.wizard.EFXWizardConfiguration;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.action.AbstractNetworkAction;
import com.pelviza.xbna.app.models.action.ScanNetworkAction;
import com.pelviza.xbna.app.utils.ImagesBundle;
import com.pelviza.xbna.app.wizard.ScanNetworkWizard;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.Pane;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Controller for the action control that changes depending on the selected
 * {@link AbstractNetworkAction}.
 *
 */
public class ActionControlController implements EventHandler {

	// Constants.
	private static final String STYLE_BUTTON_PAUSE = "com-digi-xbna-app-handledtoolitem-pause";
	/**
	 * Both style strings are applied with setId, so the button's CSS look follows its pause or
	 * resume mode.
	 */
	private static final String STYLE_BUTTON_RESUME = "com-digi-xbna-app-handledtoolitem-resume";

	@FXML
	private Button pauseResumeButton;
	@FXML
	private Label actionLabel;
	@FXML
	private Pane buttonBackgroundPane;

	private IEventBroker eventBroker;

	/**
	 * Set by the programming start and resume topics and cleared by every other topic except
	 * ENABLE_ACTION_BUTTON; only the DISCOVERY_FINISHED case reads it.
	 */
	private boolean programmingStarted = false;

	/**
	 * Constructor.
	 * 
	 * <p>Instantiates a new {@code ActionControlController} object.</p>
	 */
	public ActionControlController() {
		// Fetched here so the broker is ready when initialize subscribes with it.
		eventBroker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
	}

	/**
	 * Initializes the controller object.
	 */
	@FXML
	public void initialize() {
		// Presses that send RESUME_DISCOVERY, RESUME_PROGRAMMING or START_DISCOVERY are also
		// delivered back to handleEvent through these subscriptions.
		eventBroker.subscribe("START_DISCOVERY", this);
		eventBroker.subscribe("RESUME_DISCOVERY", this);
		eventBroker.subscribe("DISCOVERY_FINISHED", this);
		eventBroker.subscribe("START_PROGRAMMING", this);
		eventBroker.subscribe("RESUME_PROGRAMMING", this);
		eventBroker.subscribe("PROGRAMMING_PAUSED", this);
		eventBroker.subscribe("PROGRAMMING_FINISHED", this);
		eventBroker.subscribe("NETWORK_LOADED", this);
		eventBroker.subscribe("ENABLE_ACTION_BUTTON", this);

		// Set the initial values.
		pauseResumeButton.setId(STYLE_BUTTON_PAUSE);
	}

	/*
	 * (non-Javadoc)
	 * @see org.osgi.service.event.EventHandler#handleEvent(org.osgi.service.event.Event)
	 */
	@Override
	public synchronized void handleEvent(final Event event) {
		// The scan and configure bundle patterns take a prefix argument: an empty string while
		// running, the paused or finished prefix otherwise.
		switch (event.getTopic()) {
		case "START_PROGRAMMING":
			programmingStarted = true;
			configureButtonforResume(false);
			actionLabel.setText(MessageFormat.format(
					XBNAAddon.getBundle().getString("actions.configure"), ""));
			break;
		case "PROGRAMMING_FINISHED":
			programmingStarted = false;
			configureButtonforResume(true);
			actionLabel.setText(MessageFormat.format(
					XBNAAddon.getBundle().getString("actions.configure"),
					XBNAAddon.getBundle().getString("actions.finished_prefix")));
			// Disabled after configureButtonforResume has enabled it, so a finished run shows
			// Resume but cannot be pressed until a later event enables it.
			pauseResumeButton.setDisable(true);
			break;
		case "PROGRAMMING_PAUSED":
			programmingStarted = false;
			configureButtonforResume(true);
			actionLabel.setText(MessageFormat.format(
					XBNAAddon.getBundle().getString("actions.configure"),
					XBNAAddon.getBundle().getString("actions.paused_prefix")));
			break;
		case "RESUME_PROGRAMMING":
			programmingStarted = true;
			configureButtonforResume(false);
			actionLabel.setText(MessageFormat.format(
					XBNAAddon.getBundle().getString("actions.configure"), ""));
			break;
		case "START_DISCOVERY":
			programmingStarted = false;
			configureButtonforResume(false);
			actionLabel.setText(MessageFormat.format(
					XBNAAddon.getBundle().getString("actions.scan"), ""));
			break;
		case "RESUME_DISCOVERY":
			programmingStarted = false;
			configureButtonforResume(false);
			actionLabel.setText(MessageFormat.format(
					XBNAAddon.getBundle().getString("actions.scan"), ""));
			break;
		case "DISCOVERY_FINISHED":
			// Example: START_PROGRAMMING sets the flag, then DISCOVERY_FINISHED arrives, so the
			// button keeps Pause; a second DISCOVERY_FINISHED then shows a paused scan.
			if (programmingStarted) {
				// Discovery finished because programming started, do not change the state.
				programmingStarted = false;
				break;
			}
			configureButtonforResume(true);
			actionLabel.setText(MessageFormat.format(
					XBNAAddon.getBundle().getString("actions.scan"),
					XBNAAddon.getBundle().getString("actions.paused_prefix")));
			break;
		case "NETWORK_LOADED":
			programmingStarted = false;
			configureButtonforResume(true);
			actionLabel.setText(XBNAAddon.getBundle().getString("actions.display_loaded_nwk"));
			// Replaces the current network action with a new ScanNetworkAction so later presses
			// see that action, then sends a topic this class does not subscribe to.
			XBNAAddon.updateNetworkAction(new ScanNetworkAction());
			eventBroker.send("NETWORK_LOADED_DISCOVERY", null);
			break;
		case "ENABLE_ACTION_BUTTON":
			// The event must carry a Boolean ENABLED property; unboxing a missing one throws
			// NullPointerException.
			boolean enabled = (boolean)event.getProperty("ENABLED");
			pauseResumeButton.setDisable(!enabled);
			break;
		}
	}

	/**
	 * Called when the pause/resume button is pressed.
	 * <br>
	 * Pauses or resumes the current network action.
	 */
	@FXML
	private void pauseResumeAction() {
		AbstractNetworkAction currentNetworkAction = XBNAAddon.getCurrentNetworkAction();
		// With no current action, a press does nothing.
		if (currentNetworkAction == null)
			return;
		if (currentNetworkAction.getActionName().equals(AbstractNetworkAction.ACTION_SCAN)) {
			// A started scan toggles: running discovery is stopped, stopped discovery is resumed.
			if (currentNetworkAction.isStarted()) {
				if (XBNAAddon.isDiscoveryInProgress())
					eventBroker.send("STOP_DISCOVERY", null);
				else
					eventBroker.send("RESUME_DISCOVERY", null);
			} else {
				// A scan that never started needs a local device; without one the user is asked,
				// and a yes opens the scan wizard with the current network file and device
				// clearing turned off.
				if (XBNAAddon.getLocalXBee() == null) {
					if (XBNAAddon.openQuestion(XBNAAddon.getBundle().getString("question.resume_scan_no_local_title"),
							XBNAAddon.getBundle().getString("question.resume_scan_no_local_message"))) {
						// Open Scan network wizard.
						ScanNetworkWizard wizard = (ScanNetworkWizard)ContextInjectionFactory.make(
								EFXWizardConfiguration.class, XBNAAddon.getEclipseContext()).getWizards().get("com.pelviza.xbna.app.wizards.scanNetwork");
						// If no wizard is registered under that id, the press ends without effect.
						if (wizard == null)
							return;
						wizard.shouldClearDevices(false);
						wizard.setNetworkFile(XBNAAddon.getNetworkFile());
						wizard.show(XBNAAddon.getMainStage());
					}
				} else {
					// CLEAR_DEVICES false matches the wizard path's shouldClearDevices(false)
					// setting.
					Map<String, Object> map = new HashMap<>();
					map.put("CLEAR_DEVICES", false);
					eventBroker.send("START_DISCOVERY", map);
				}
			}
		}
		else if (currentNetworkAction.getActionName().equals(AbstractNetworkAction.ACTION_CONFIGURE)) {
			// Configure actions toggle the same way, and RESUME_PROGRAMMING comes back here to
			// switch the button to Pause.
			if (XBNAAddon.isProgrammingInProgress())
				eventBroker.send("STOP_PROGRAMMING", null);
			else
				eventBroker.send("RESUME_PROGRAMMING", null);
		}
	}

	/**
	 * Configures the pause/resume button according to the next action to be executed.
	 * 
	 * <p>If it is set to <code>true</code> the button will be configure to resume the
	 * current process, if it is <code>false</code> the button will be configured to
	 * pause it.</p>
	 * 
	 * @param nextStep If the button must be configured for resume or pause.
	 */
	private void configureButtonforResume(boolean nextStep) {
		// Every mode change enables the button, which is why PROGRAMMING_FINISHED disables it
		// afterwards.
		pauseResumeButton.setDisable(false);
		// The button's graphic must already be an ImageView or the casts below fail.
		if (nextStep) {
			((ImageView)pauseResumeButton.getGraphic()).setImage(ImagesBundle.getImage(
					"resources/graphics/etool24/resume_white.png"));
			pauseResumeButton.setText(XBNAAddon.getBundle().getString("actions.resume"));
			pauseResumeButton.setId(STYLE_BUTTON_RESUME);
		}
		else {
			((ImageView)pauseResumeButton.getGraphic()).setImage(ImagesBundle.getImage(
					"resources/graphics/etool24/pause_white.png"));
			pauseResumeButton.setText(XBNAAddon.getBundle().getString("actions.pause"));
			pauseResumeButton.setId(STYLE_BUTTON_PAUSE);
		}
	}
}
