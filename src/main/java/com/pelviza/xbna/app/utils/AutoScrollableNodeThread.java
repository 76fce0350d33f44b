package com.pelviza.xbna.app.utils;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollBar;

/**
 * Thread that keeps scrolling the vertical scroll bar of a list or table (for example while a drag
 * hovers near one of its edges) until {@link #stopScrolling()} is called.
 * 
 * <p>Set the direction with {@link #scrollUp()} or {@link #scrollDown()} before starting it.</p>
 */
public class AutoScrollableNodeThread extends Thread {

	// Constants.
	private static final long SCROLL_PERIOD = 50; // Time in ms.

	// Variables.
	private final Control node;
	/**
	 * Volatile because the flags are written from the caller's thread and read both by this
	 * thread's loop and by steps queued on the JavaFX thread.
	 */
	private volatile boolean scrolling = true;
	private volatile boolean down = true;

	/**
	 * Class constructor. Instantiates a new {@code AutoScrollableNodeThread} for the given control.
	 * 
	 * @param node The control to scroll (a {@code ListView} or a {@code TableView}).
	 */
	public AutoScrollableNodeThread(Control node) {
		super("Auto-scroll");
		this.node = node;
		// A daemon thread never keeps the JVM running, even if stopScrolling() is never called.
		setDaemon(true);
	}

	/**
	 * Makes the thread scroll up.
	 */
	public void scrollUp() {
		down = false;
	}

	/**
	 * Makes the thread scroll down.
	 */
	public void scrollDown() {
		down = true;
	}

	/**
	 * Stops scrolling and ends the thread.
	 */
	public void stopScrolling() {
		scrolling = false;
		interrupt();
	}

	@Override
	public void run() {
		while (scrolling) {
			// The scroll bar may only be touched on the JavaFX thread, so each step is queued
			// there rather than run here.
			Platform.runLater(this::scrollStep);
			try {
				Thread.sleep(SCROLL_PERIOD);
			} catch (InterruptedException e) {
				// Interrupted by stopScrolling(); the loop ends because the flag is cleared.
			}
		}
	}

	/**
	 * Scrolls one step. Runs on the JavaFX thread.
	 */
	private void scrollStep() {
		// Steps queued before stopScrolling() can still run after it; this check turns them into
		// no-ops.
		if (!scrolling)
			return;
		for (Node found : node.lookupAll(".scroll-bar")) {
			if (found instanceof ScrollBar && ((ScrollBar) found).getOrientation() == Orientation.VERTICAL
					&& found.isVisible()) {
				// A list's scroll bar moves by one unit (some pixels) per increment.
				if (down)
					((ScrollBar) found).increment();
				else
					((ScrollBar) found).decrement();
				// Only the first visible vertical bar found is moved, so each period scrolls by
				// one unit at most.
				return;
			}
		}
	}
}
