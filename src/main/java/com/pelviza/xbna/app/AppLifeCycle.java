package com.pelviza.xbna.app;

import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.preferences.GeneralPreferencesManager;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.UIEvents;
import org.eclipse.e4.ui.workbench.lifecycle.PostContextCreate;
import org.eclipse.equinox.app.IApplicationContext;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

/**
 * This class controls events raised by the OSGi plug-in container framework
 * in response to certain events. The events are defined in the e4 Model Service.
 * By defining a LifeCycle element in an e4 Application element, a bean is specified 
 * class to receive call backs on certain events.
 */
public class AppLifeCycle implements EventHandler{

	/** Context of the OSGi platform. */
	private IApplicationContext context;

	/** Event broker for subscribing to for events. */
	private IEventBroker eventBroker;

	/**
	 * This method gets called when the context (IApplicationContext) is
	 * created. It saves the context and the event broker and subscribes
	 * to the application startup complete event.
	 * 
	 * @param eventBroker Event broker to subscribe with.
	 * @param context Passed in application context.
	 */
	@PostContextCreate
	void postContextCreate(IEventBroker eventBroker, IApplicationContext context) {
		// Save the application context for later
		this.context = context;
		// The broker is kept so handleEvent can unsubscribe once the startup event has been
		// handled.
		this.eventBroker = eventBroker;
		// Subscribing here means startupComplete runs only after the workbench reports startup
		// complete, not while the context is still being built.
		this.eventBroker.subscribe(UIEvents.UILifeCycle.APP_STARTUP_COMPLETE, this);
	}

	/**
	 * Start of application called, lets get stuff configured
	 */
	private void startupComplete() {

		// configure any context variables
		configureContextVariables();
		
		// Let startup complete continue
		context.applicationRunning();

		// Check the installation directory if enabled in the preferences.
		if(GeneralPreferencesManager.checkInstallationDirectory()) {
			// This check runs after applicationRunning, so it happens once the application has
			// been reported as running.
			XBNAAddon.checkInstallationDirectory();
		}
	}

	/**
	 * Configure variables set against the context
	 */
	private void configureContextVariables() {
	}
	
	/**
	 *  OSGi e4 eventing system callback function.
	 *
	 * @param event The event that was thrown.
	 */
	@Override
	public void handleEvent(Event event) {
		// The handler is removed right after the first event, so the startup steps run only once
		// even if the event is posted again.
		startupComplete();
		eventBroker.unsubscribe(this);
	}

}
