/* Stand-in for e(fx)clipse's org.eclipse.fx.ui.services.startup.StartupProgressTrackerService: the service the
 * host informs about the progress of the start (the splash screen implements it). */
package org.eclipse.fx.ui.services.startup;

import org.eclipse.fx.core.app.ApplicationContext;

/**
 * Service informed about the progress of the application start.
 */
public interface StartupProgressTrackerService {

	/**
	 * Answer of {@link StartupProgressTrackerService#applicationLaunched(ApplicationContext)}.
	 */
	enum OSGiRV {
		/** The start goes on. */
		CONTINUE,
		/** The application ends without starting. */
		EXIT
	}

	/**
	 * A state the start has reached.
	 */
	interface ProgressState {
	}

	/**
	 * The states the host reports.
	 */
	enum DefaultProgressState implements ProgressState {
		/** JavaFX is running; called on the JavaFX thread before the workbench is built. */
		JAVAFX_INITIALIZED,
		/** The main window of the workbench is shown. */
		WORKBENCH_GUI_SHOWN
	}

	/**
	 * Called when the application is launched, before JavaFX starts.
	 *
	 * @param applicationContext The context of the application.
	 *
	 * @return Whether the start goes on.
	 */
	OSGiRV applicationLaunched(ApplicationContext applicationContext);

	/**
	 * Called on the JavaFX thread each time the start reaches a new state.
	 *
	 * @param state The state reached.
	 */
	void stateReached(ProgressState state);
}
