/*
 * Menu handler that imports a network file through NetworkLoader. It gives the loader the main
 * window's JavaFX stage, and it is disabled while programming is in progress.
 */
package com.pelviza.xbna.app.handler;

import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.utils.NetworkLoader;

import javafx.stage.Stage;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

public class LoadNetworkHandler {

	@Execute
	public void execute(MWindow window) {
		// Get the JavaFX stage of the main window
		@SuppressWarnings("unchecked")
		WWindow<MWindow> wWindow = (WWindow<MWindow>) window.getWidget();
		// Returns without loading if the window has not been rendered yet or has no stage.
		if (wWindow == null)
			return;
		Stage stage = (Stage)wWindow.getWidget();
		if (stage == null)
			return;
		
		// Import network
		new NetworkLoader(stage).loadNetwork();
	}
	
	@CanExecute
	public boolean canExecute() {
		// Loading stays disabled while devices are being programmed.
		return !XBNAAddon.isProgrammingInProgress();
	}
}
