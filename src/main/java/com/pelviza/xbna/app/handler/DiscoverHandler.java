package com.pelviza.xbna.app.handler;

import com.pelviza.efx.wizard.EFXWizardConfiguration;
import com.pelviza.xbna.app.EventConstants;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.preferences.GeneralPreferencesManager;
import com.pelviza.xbna.app.wizard.ScanNetworkWizard;

import java.util.HashMap;
import java.util.Map;

import javafx.application.Platform;

import javax.inject.Inject;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.workbench.IWorkbench;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class DiscoverHandler implements EventHandler {

	@Inject
	private IEventBroker eventBroker;

	@Execute
	public void execute(IWorkbench workbench) {
		// Register the handler to the "finish discovery" event, in case a 
		// network discovery is in progress.
		eventBroker.subscribe(EventConstants.TOPIC_DISCOVERY_FINISHED, this);
		
		// A running discovery is stopped first, and the wizard opens from handleEvent after
		// TOPIC_DISCOVERY_FINISHED.
		if (XBNAAddon.isDiscoveryInProgress()) {
			// Stop network discovery and show the scan network wizard when
			// discovery finishes.
			Map<String, Object> discoverOptions = new HashMap<>();
			discoverOptions.put(EventConstants.TOPIC_PROPERTY_OWNER_STAGE,
					XBNAAddon.getMainStage());
			eventBroker.send(EventConstants.TOPIC_STOP_DISCOVERY,
					discoverOptions);
		} else {
			// Discovery not in progress, show the scan network wizard.
			openWizard();
		}
	}

	@CanExecute
	public boolean canExecute() {
		return !XBNAAddon.isProgrammingInProgress();
	}

	@Override
	public void handleEvent(Event event) {
		switch (event.getTopic()) {
		case EventConstants.TOPIC_DISCOVERY_FINISHED:
			// The discovery process has just finished. Display the wizard in a
			// new thread.
			new Thread(() -> Platform.runLater(this::openWizard)).start();
			break;
		}
	}

	/**
	 * Opens the scan network wizard.
	 */
	private void openWizard() {
		// The info dialog is shown first when the preference allows it; ticking "don't show again"
		// stores the inverse value.
		if (GeneralPreferencesManager.discoverShowInfoDialog()) {
			// Display information guidance first.
			XBNAAddon.openDontShowAgainInfo(
					XBNAAddon.getBundle().getString("wizard.network.tutorial.title"),
					XBNAAddon.getBundle().getString("wizard.network.tutorial.description"),
					dontShowAgain -> GeneralPreferencesManager.setDiscoverShowInfoDialog(!dontShowAgain));
		}
		
		
		// Open scan network wizard.
		EFXWizardConfiguration wizardConfiguration = ContextInjectionFactory.make(EFXWizardConfiguration.class,
				XBNAAddon.getEclipseContext());
		// Looked up by wizard ID; if it is absent the method returns and the handler stays
		// subscribed.
		ScanNetworkWizard wizard = (ScanNetworkWizard) wizardConfiguration.getWizards().get("com.pelviza.xbna.app.wizards.scanNetwork");
		if (wizard == null)
			return;
		wizard.show(XBNAAddon.getMainStage());
		// Unsubscribing means a later discovery finishing does not reopen the wizard.
		eventBroker.unsubscribe(this);
	}
}
