package com.pelviza.xbna.app.handler;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ExportNetwork;
import com.pelviza.xbna.app.utils.NetworkExporter;
import com.pelviza.xbna.app.view.export.ExportDialog;

import javafx.stage.Stage;

import org.eclipse.e4.core.di.annotations.CanExecute;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

/**
 * Handler class responsible for exporting a network.
 */
public class ExportNetworkHandler {

	/**
	 * Exports a network.
	 *
	 * @param window {@code MWindow} The main window of the application.
	 */
	@Execute
	public void execute(MWindow window) {
		// Get the JavaFX stage of the main window
		@SuppressWarnings("unchecked")
		WWindow<MWindow> wWindow = (WWindow<MWindow>) window.getWidget();
		// Returns without action if the main window has not been rendered yet.
		if (wWindow == null)
			return;
		Stage stage = (Stage)wWindow.getWidget();
		if (stage == null)
			return;	
		
		// Create and show the export dialog and check if there is
		// a network to export.
		ExportDialog dialog = new ExportDialog();
		dialog.show(XBNAAddon.getMainStage());
		// A null result means nothing is exported.
		ExportNetwork exportNetwork = dialog.getExportNetwork();
		if (exportNetwork != null) {
			// Set local network devices and local protocol.
			exportNetwork.setNetworkDevices(XBNAAddon.getNetworkDevices());
			XBeeProtocol xbeeProtocol = XBNAAddon.getProtocol();
			if (xbeeProtocol != null)
				exportNetwork.setProtocol(xbeeProtocol);

			// Export the network
			NetworkExporter.exportNetwork(exportNetwork, stage);
		}
	}
	
	@CanExecute
	public boolean canExecute() {
		// Enabled only when the network list holds devices.
		return XBNAAddon.hasNetworkListDevices();
	}
}
