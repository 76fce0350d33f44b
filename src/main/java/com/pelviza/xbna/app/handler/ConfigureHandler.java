package com.pelviza.xbna.app.handler;

import com.pelviza.xbna.app.EventConstants;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.view.profile.ProfileListDialog;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;

import javax.inject.Inject;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * Handler class responsible for opening the configuration dialog, where the 
 * user can configure network devices individually by selecting specific profiles. 
 */
public class ConfigureHandler implements EventHandler {
	
	@Inject
	private IEventBroker eventBroker;
	
	@Execute
	public void execute(IWorkbench workbench) {
		// Register the handler to the "finish discovery" event, in case a 
		// network discovery process is in progress.
		eventBroker.subscribe(EventConstants.TOPIC_DISCOVERY_FINISHED, this);
		
		// A running discovery is stopped first, and the dialog opens from handleEvent once
		// TOPIC_DISCOVERY_FINISHED arrives.
		if (XBNAAddon.isDiscoveryInProgress()) {
			// Stop network discovery and display the configuration dialog only
			// when the process has finished.
			Map<String, Object> discoverOptions = new HashMap<>();
			discoverOptions.put(EventConstants.TOPIC_PROPERTY_OWNER_STAGE,
					XBNAAddon.getMainStage());
			// send is synchronous; the finished event may therefore arrive before execute returns.
			eventBroker.send(EventConstants.TOPIC_STOP_DISCOVERY,
					discoverOptions);
		} else {
			// Network discovery is not in progress, so display the
			// configuration dialog directly.
			openDialog();
		}
	}

	/**
	 * Disabled during programming, and enabled only if at least one device is prepared and has a
	 * node.
	 */
	@CanExecute
	public boolean canExecute() {
		// Verify if there is any device which is prepared to be configured
		// remotely. If that is the case then allow displaying the
		// configuration dialog.
		if (XBNAAddon.isProgrammingInProgress())
			return false;
		
		for (NetworkDevice networkDevice : XBNAAddon.getNetworkDevices()) {
			if (networkDevice.isPrepared() && networkDevice.getNode() != null)
				return true;
		}
		return false;
	}
	
	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case EventConstants.TOPIC_DISCOVERY_FINISHED:
			// The discovery process has just finished. Display the 
			// configuration dialog in a new thread.
			new Thread(() -> Platform.runLater(this::openDialog)).start();
			break;
		}
	}
	
	/**
	 * Opens the configuration dialog to configure the network devices
	 * one by one.
	 */
	private void openDialog() {
		ProfileListDialog dialog = new ProfileListDialog();
		// Show dialog with the main window as owner
		dialog.show(XBNAAddon.getMainStage());
		// Unsubscribing after each open stops a later discovery finishing from reopening the
		// dialog; execute subscribes again each time.
		eventBroker.unsubscribe(this);
	}
}
