package com.pelviza.xbna.app.parts;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.view.MainLayoutController;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.layout.BorderPane;

import javax.annotation.PostConstruct;

import org.eclipse.e4.core.contexts.IEclipseContext;

/**
 * Part whose view is the FXML main layout placed in the center of the injected border pane.
 */
public class MainPart {
	
	private static final String FXML_MAIN_LAYOUT = "/com/pelviza/xbna/app/view/MainLayout.fxml";
	
	/**
	 * Initializes the part and loads the view components.
	 * 
	 * @param borderPane The main part.
	 * @param context The Eclipse context.
	 */
	@PostConstruct
	void init(BorderPane borderPane, IEclipseContext context) {
		// The path is absolute on the classpath, so it is resolved from the root, not from this
		// package.
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_MAIN_LAYOUT));
		// Resources must be set before load() so that %key references in the FXML resolve.
		fxmlLoader.setResources(XBNAAddon.getBundle());
		try {
			// load() must run before getController(); until then the controller is null.
			borderPane.setCenter(fxmlLoader.<Node> load());
			// Enable the services of the Controller.
			MainLayoutController controller = fxmlLoader.<MainLayoutController> getController();
			// Passes the Eclipse context so the controller can reach application services.
			controller.configureServices(context);
		} catch (IOException e) {
			// Load failures are only logged; the center stays unset and no controller is
			// configured.
			AppLogger.logError(e.getMessage(), e, getClass());
		}
	}
}
