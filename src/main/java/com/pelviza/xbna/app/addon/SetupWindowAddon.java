/*
 * Sizes and centres the main application window the first time its JavaFX stage appears. It
 * listens to every widget change in the e4 UI model and acts only on window elements whose widget
 * is already set. Then it unsubscribes, so any later change leaves the window where the user put
 * it.
 */
package com.pelviza.xbna.app.addon;

import com.pelviza.logger.AppLogger;

import javafx.geometry.Rectangle2D;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.annotation.PostConstruct;
import javax.inject.Inject;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.e4.ui.model.application.ui.basic.impl.WindowImpl;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;

public class SetupWindowAddon implements EventHandler {

	private static final double APP_WIDTH = 1024;
	private static final double APP_HEIGHT = 768;

	private static final double APP_MIN_WIDTH = 850;
	private static final double APP_MIN_HEIGHT = 650;

	@Inject
	private IEventBroker eventBroker;

	@PostConstruct
	public void init() {
		// The wildcard matches widget events for every model element, so handleEvent filters for
		// windows.
		eventBroker.subscribe("org/eclipse/e4/ui/model/ui/UIElement/widget/*", this);
	}

	@Override
	public void handleEvent(Event event) {
		Object changedElement = event.getProperty("ChangedElement");

		if (changedElement instanceof WindowImpl) {

			// Check if already initialized
			WWindow<MWindow> wmainWindow = (WWindow<MWindow>) ((MWindow) changedElement).getWidget();
			// When the renderer has not created the widget yet, the handler returns but stays
			// subscribed and retries on the next event.
			if (wmainWindow == null)
				return;

			// Center the window on the primary screen and set its size.
			Stage mainWindow = (Stage) wmainWindow.getWidget();
			Rectangle2D primScreenBounds = Screen.getPrimary().getVisualBounds();
			// On a 1920×1040 visual area, x = (1920 − 1024) / 2 = 448 and y = (1040 − 768) / 2 =
			// 136.
			mainWindow.setX((primScreenBounds.getWidth() - APP_WIDTH) / 2);
			mainWindow.setY((primScreenBounds.getHeight() - APP_HEIGHT) / 2);
			mainWindow.setMinHeight(APP_MIN_HEIGHT);
			mainWindow.setMinWidth(APP_MIN_WIDTH);
			mainWindow.setHeight(APP_HEIGHT);
			mainWindow.setWidth(APP_WIDTH);

			AppLogger.logInfo("Main window generated and displayed.", getClass());
			// Only the first window is set up; later widget changes keep their size and place.
			eventBroker.unsubscribe(this);
		}
	}

}
