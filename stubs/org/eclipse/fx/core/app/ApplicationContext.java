/* Stand-in for e(fx)clipse's org.eclipse.fx.core.app.ApplicationContext: the context the host hands to the
 * startup progress tracker. */
package org.eclipse.fx.core.app;

/**
 * Context of the starting application.
 */
public interface ApplicationContext {

	/**
	 * Tells the platform that the application is running, so a startup screen of the platform
	 * can be taken down.
	 */
	void applicationRunning();
}
