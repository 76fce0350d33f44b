package com.pelviza.xbna.app.handler;

import com.pelviza.efx.uicomponents.dialogs.FeedbackDialog;

import javafx.stage.Stage;

import org.eclipse.e4.core.di.annotations.Execute;
import org.eclipse.e4.ui.model.application.ui.basic.MWindow;
import org.eclipse.fx.ui.workbench.renderers.base.widget.WWindow;

/**
 * Handler class responsible for handling the "Provide feedback" action.
 */
public class ProvideFeedbackHandler {
	
	/**
	 * The feedback form address is passed to the dialog unchanged.
	 */
	private static final String FEEDBACK_URL ="https://feedback.example/forms/application-feedback/def/field23=XBNA";
	
	/**
	 * Opens the feedback dialog to display the feedback page.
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
		
		// Show feedback page
		FeedbackDialog feedbackDialog = new FeedbackDialog(FEEDBACK_URL);
		feedbackDialog.show(stage);
	}
}
