package com.pelviza.xbna.app.models.action;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;

import javafx.concurrent.Task;

/**
 * Base class of the long running actions performed over the network (scan and configure).
 *
 * <p>An action is started once, and can then be paused and resumed. Every start or resume
 * registers the action as the current network action of the application and runs the task
 * given by {@link #createTask()} in a background thread.</p>
 */
public abstract class AbstractNetworkAction {

	// Constants.
	/** Name of the action that configures (programs) the network devices. */
	public static final String ACTION_CONFIGURE = "configure";
	/** Name of the action that scans the network. */
	public static final String ACTION_SCAN = "scan";

	// Variables.
	/**
	 * Whether the work of the action is running. Subclasses set it, because only they know when
	 * their work really ends; it is read from other threads while they wait for the action.
	 */
	protected volatile boolean isRunning = false;

	private final String actionName;

	/** Set by the first start; pausing does not clear it. */
	private boolean started = false;

	/**
	 * Class constructor. Instantiates a new {@code AbstractNetworkAction} with the given name.
	 * 
	 * @param actionName The name of the action, {@link #ACTION_SCAN} or {@link #ACTION_CONFIGURE}.
	 */
	protected AbstractNetworkAction(String actionName) {
		// Used in log messages and as the task thread name, for example "scan action".
		this.actionName = actionName;
	}

	/**
	 * Returns the name of the action.
	 * 
	 * @return The name of the action, {@link #ACTION_SCAN} or {@link #ACTION_CONFIGURE}.
	 */
	public String getActionName() {
		return actionName;
	}

	/**
	 * Returns whether the work of the action is running.
	 * 
	 * @return {@code true} if the action is running, {@code false} otherwise.
	 */
	public boolean isRunning() {
		return isRunning;
	}

	/**
	 * Returns whether the action has been started at least once.
	 * 
	 * @return {@code true} if the action has been started, {@code false} otherwise.
	 */
	public boolean isStarted() {
		return started;
	}

	/**
	 * Creates the task that performs (or continues) the work of the action. It is run in a
	 * background thread by {@link #startAction()} and {@link #resumeAction()}.
	 * 
	 * @return The task to run.
	 */
	protected abstract Task<Void> createTask();

	/**
	 * Starts the action.
	 */
	public void startAction() {
		// Set before the task runs, and never cleared again, not even by a pause.
		started = true;
		AppLogger.logDebug(String.format("Starting '%s' action.", actionName), getClass());
		runTask();
	}

	/**
	 * Pauses the action. Subclasses stop their work and call this method.
	 */
	public void pauseAction() {
		// Only logs. Stopping the work and clearing isRunning are left to the subclass.
		AppLogger.logDebug(String.format("Pausing '%s' action.", actionName), getClass());
	}

	/**
	 * Resumes the action after a pause, running a new task.
	 */
	public void resumeAction() {
		AppLogger.logDebug(String.format("Resuming '%s' action.", actionName), getClass());
		// Does not check isStarted. The subclass's createTask decides whether a new task continues
		// the earlier work.
		runTask();
	}

	/**
	 * Registers this action as the current network action and runs a new task of it in a
	 * background thread.
	 */
	private void runTask() {
		// Registered before the task exists, so this action is current even if creating or running
		// the task fails.
		XBNAAddon.updateNetworkAction(this);

		Task<Void> task = createTask();
		// A failure is only logged here. isRunning is not reset, so the subclass must do it.
		task.setOnFailed(event -> AppLogger.logError(String.format("Error running the '%s' action.", actionName),
				task.getException(), getClass()));
		Thread thread = new Thread(task, String.format("%s action", actionName));
		// The task must not keep the application alive once the window is closed.
		thread.setDaemon(true);
		thread.start();
	}
}
