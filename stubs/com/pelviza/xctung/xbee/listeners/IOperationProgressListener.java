/* Stand-in for the maker's network library (com.pelviza.xctung.xbee.listeners): the progress of a long module
 * operation (firmware update, settings), implemented by the application. */
package com.pelviza.xctung.xbee.listeners;

import com.pelviza.xctung.xbee.operations.DeviceRecoverer;

/**
 * Receives the progress of a long module operation.
 */
public interface IOperationProgressListener {

	/**
	 * The operation starts.
	 * 
	 * @param message What it does.
	 * @param showCancel Whether it can be cancelled.
	 */
	void startProgress(String message, boolean showCancel);

	/**
	 * A task of the operation starts.
	 * 
	 * @param name The task.
	 * @param totalWork Its units of work, -1 if unknown.
	 */
	void beginTask(String name, int totalWork);

	/**
	 * A step of the current task starts.
	 * 
	 * @param name The step.
	 */
	void subTask(String name);

	/**
	 * Units of work of the current task were done.
	 * 
	 * @param work The units.
	 */
	void worked(int work);

	/**
	 * Returns whether the user cancelled the operation.
	 * 
	 * @return {@code true} if cancelled.
	 */
	boolean isCanceled();

	/**
	 * The firmware transfer starts.
	 */
	void startUpdate();

	/**
	 * The firmware transfer ended.
	 */
	void finishUpdate();

	/**
	 * The user must act, for example reset the module.
	 * 
	 * @param recoverer The recoverer waiting for the module.
	 * @param type The action type.
	 */
	void startAction(DeviceRecoverer recoverer, int type);

	/**
	 * The action the user was asked for is done.
	 */
	void finishAction();

	/**
	 * The operation ended.
	 */
	void finishProgress();

	/**
	 * All work is done.
	 */
	void done();

	/**
	 * Adds text to the operation log.
	 * 
	 * @param text The text.
	 */
	void addLogText(String text);

	/**
	 * Adds a line to the operation log.
	 * 
	 * @param line The line.
	 */
	void addLogLine(String line);
}
