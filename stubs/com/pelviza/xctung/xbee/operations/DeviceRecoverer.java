/* Stand-in for the maker's network library (com.pelviza.xctung.xbee.operations): waits for a module the user resets by hand. */
package com.pelviza.xctung.xbee.operations;

import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xctung.xbee.listeners.IOperationProgressListener;

/**
 * Recovers a module that stopped answering (for example after a firmware
 * update) by asking the user to reset it: the listener gets
 * {@code startAction(recoverer, ACTION_RESET)}, the module is polled until it
 * answers, the listener gets {@code finishAction()} and confirms with
 * {@link #finishRecovery()}.
 */
public class DeviceRecoverer {

	/** Action type: the user must reset the module. */
	public static final int ACTION_RESET = 0;

	/** Time between two polls of the module, in milliseconds. */
	private static final long POLL_TIME = 1000;
	/** Longest wait for the confirmation after the module answered, in milliseconds. */
	private static final long CONFIRM_TIMEOUT = 5000;
	/** Parameter read to know whether the module answers. */
	private static final String PARAM_VR = "VR";

	private final XBeeDevice device;
	private final IOperationProgressListener listener;

	private boolean recovered = false;

	/**
	 * Creates a new recoverer.
	 * 
	 * @param device The module to recover.
	 * @param listener The listener that asks the user for the reset.
	 */
	public DeviceRecoverer(XBeeDevice device, IOperationProgressListener listener) {
		this.device = device;
		this.listener = listener;
	}

	/**
	 * Asks the user to reset the module and waits until it answers again.
	 * 
	 * @param timeout Longest wait, in milliseconds.
	 * @return {@code true} if the module answers again, {@code false} if the
	 *         user canceled or the time ran out.
	 * @throws InterruptedException if the thread is interrupted while waiting.
	 */
	boolean recover(long timeout) throws InterruptedException {
		synchronized (this) {
			recovered = false;
		}
		listener.startAction(this, ACTION_RESET);
		long deadline = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < deadline) {
			// The first poll comes after a pause, so the user's dialog is showing before the
			// cancel state is read.
			Thread.sleep(POLL_TIME);
			try {
				device.readParameter(PARAM_VR);
			} catch (XBeeException e) {
				if (listener.isCanceled())
					return false;
				continue;
			}
			listener.finishAction();
			synchronized (this) {
				long confirmDeadline = System.currentTimeMillis() + CONFIRM_TIMEOUT;
				while (!recovered && System.currentTimeMillis() < confirmDeadline)
					wait(Math.max(1, confirmDeadline - System.currentTimeMillis()));
			}
			return true;
		}
		return false;
	}

	/**
	 * Confirms that the module was recovered; called by the listener after
	 * {@code finishAction()}.
	 */
	public synchronized void finishRecovery() {
		recovered = true;
		notifyAll();
	}
}
