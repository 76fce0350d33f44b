package com.pelviza.efx.preferences;

import com.pelviza.efx.preferences.view.PreferencesDialogController;

import java.io.IOException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.eclipse.e4.core.contexts.ContextInjectionFactory;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

/**
 * Handler of the "Preferences" action: opens the preferences dialog, modal over the main window, with
 * the preference pages contributed to the {@value EFXPreferencesConfiguration#PREFERENCE_PAGES_XP}
 * extension point.
 */
public class PreferencesHandler {

	private static final String FXML_PREFERENCES_DIALOG = "/com/pelviza/efx/preferences/view/PreferencesDialog.fxml";

	/**
	 * Bundle of the dialog texts; it must hold the keys the dialog controller reads.
	 */
	private static final String DIALOG_RESOURCES = "bundles.localization";

	/**
	 * Opens the preferences dialog and waits until it is closed.
	 * 
	 * @param context The context the handler runs in.
	 * @param window {@code MWindow} The main window of the application.
	 */
	@Execute
	public void execute(IEclipseContext context, MWindow window) {
		// Get the JavaFX stage of the main window.
		@SuppressWarnings("unchecked")
		WWindow<MWindow> wWindow = (WWindow<MWindow>) window.getWidget();
		// Without a rendered window there is no stage to own the dialog, so nothing opens.
		if (wWindow == null || wWindow.getWidget() == null)
			return;
		Stage owner = (Stage) wWindow.getWidget();

		// The bundle is looked up through this class's loader; if it is missing, getBundle throws
		// MissingResourceException.
		ResourceBundle resources = ResourceBundle.getBundle(DIALOG_RESOURCES, Locale.getDefault(), getClass().getClassLoader());
		FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(FXML_PREFERENCES_DIALOG), resources);
		Parent root;
		try {
			root = fxmlLoader.load();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
		// The controller exists only after load(), because the FXML file declares it.
		PreferencesDialogController controller = fxmlLoader.getController();
		// The pages are rebuilt through injection in this context each time the dialog opens.
		controller.setPreferencePages(ContextInjectionFactory.make(EFXPreferencesConfiguration.class, context).getPreferencePages());

		Stage dialogStage = new Stage();
		// JavaFX accepts owner and modality only before the stage is first shown.
		dialogStage.initOwner(owner);
		dialogStage.initModality(Modality.WINDOW_MODAL);
		dialogStage.setTitle(resources.getString("preferences.dialog_title"));
		dialogStage.getIcons().addAll(owner.getIcons());
		dialogStage.setMinWidth(PreferencesDialogController.MIN_WIDTH);
		dialogStage.setMinHeight(PreferencesDialogController.MIN_HEIGHT);
		dialogStage.setWidth(PreferencesDialogController.PREF_WIDTH);
		dialogStage.setHeight(PreferencesDialogController.PREF_HEIGHT);
		Scene scene = new Scene(root);
		scene.getStylesheets().add(PreferencesDialogController.DEFAULT_STYLESHEET);
		dialogStage.setScene(scene);
		// Closing the window works as the Cancel button, which asks before discarding changes.
		dialogStage.setOnCloseRequest(event -> {
			// Consuming the event keeps the window open, so the controller decides whether it
			// really closes.
			event.consume();
			controller.closeDialog();
		});
		// Blocks the handler until the dialog is closed.
		dialogStage.showAndWait();
	}
}
