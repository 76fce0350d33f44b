/*
 * Closes the application. A background Service polls until the current network action stops. A
 * second Service then turns off aggregator mode on a local router and sends CLOSE_APP under a
 * progress dialog, and the workbench closes after that Service succeeds.
 */
package com.pelviza.xbna.app.handler;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbna.app.EventConstants;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.action.ConfigureNetworkAction;
import com.pelviza.xbna.app.utils.NetworkUtils;

import javafx.concurrent.Service;
import javafx.concurrent.Task;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.IWorkbench;

public class ExitHandler {

	@Execute
	public void execute(IWorkbench workbench, IEventBroker broker) {
		
		if (!XBNAAddon.canCloseApplication())
			return;
		
		// With no network action, or only a configure action, the workbench closes at once. The
		// wait and restore steps below still run afterwards.
		if (XBNAAddon.getCurrentNetworkAction() == null ||
				XBNAAddon.getCurrentNetworkAction() instanceof ConfigureNetworkAction) {
			// No current network action or only configuring, so close the
			// workbench.
			workbench.close();
		}
		
		@SuppressWarnings("rawtypes")
		Service waitService = new Service<Void>() {
			@Override
			protected Task<Void> createTask() {
				return new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						// Wait until the current network action is finished
						while (XBNAAddon.getCurrentNetworkAction() != null && XBNAAddon.getCurrentNetworkAction().isRunning()) {
							Thread.sleep(500);
						}
						return null;
					}
				};
			}
		};
		// JavaFX calls onSucceeded on the FX thread, so building and starting the restore service
		// happens there.
		waitService.setOnSucceeded(stopEvent -> {
			@SuppressWarnings("rawtypes")
			Service restoreService = new Service<Void>() {
				@Override
				protected Task<Void> createTask() {
					return new Task<Void>() {
						@Override
						protected Void call() throws Exception {
							// Restore the network before closing the workbench, if needed
							XBeeDevice localXBee = XBNAAddon.getLocalXBee();
							// Only a router-type local device has aggregator mode turned off. A
							// null device or other types skip straight to CLOSE_APP.
							if (localXBee != null && localXBee.getDeviceType() == XBeeDeviceType.ROUTER) {
								// Disable aggregator API mode
								NetworkUtils.configureLocalAsAggregator(false);
							}
							broker.send(EventConstants.TOPIC_CLOSE_APP, null);
							return null;
						}
					};
				}
			};
			
			// The dialog is registered before start() so it can follow the service from its first
			// state change.
			XBNAAddon.createProgressDialog(restoreService, XBNAAddon.getMainStage(), 
					XBNAAddon.getBundle().getString("task.restoring_network"),
					XBNAAddon.getBundle().getString("task.restoring_network.description"));
			
			// The workbench closes only on success. If the restore task fails, this handler never
			// runs.
			restoreService.setOnSucceeded(closeEvent -> {
				workbench.close();
			});
			restoreService.start();
		});
		waitService.start();
	}
}
