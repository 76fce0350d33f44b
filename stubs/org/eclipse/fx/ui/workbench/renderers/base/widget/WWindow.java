/* Stand-in for e(fx)clipse's org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow (the JavaFX workbench
 * renderer is not served here): the widget the host puts on a rendered model window. */
package org.eclipse.fx.ui.workbench.renderers.base.widget;

/**
 * Widget of a rendered window of the application model.
 *
 * @param <N> The type of the native window.
 */
public interface WWindow<N> {

	/**
	 * Returns the native widget of the window.
	 *
	 * @return The JavaFX {@code Stage} of the window.
	 */
	Object getWidget();
}
