/*
 * Collects a name and description for a network export and returns them as an ExportNetwork. Each
 * edit of the name field re-runs validateDialog, which enables the OK button only while the
 * trimmed name is non-empty and shows an error message otherwise. OK builds the ExportNetwork from
 * both fields and closes the dialog. Cancel sets the result to null and closes the dialog, so
 * getExportNetwork yields null after a cancel or before either button is pressed.
 */
package com.pelviza.xbna.app.view.export;

import com.pelviza.efx.uicomponents.view.AbstractDialogController;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ExportNetwork;
import com.pelviza.xbna.app.utils.ImagesBundle;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;

/**
 * Controller class for the dialog where the user should input the name and description of the network to export.
 */
public class ExportDialog extends AbstractDialogController {

	// Constants.
	private static final String FXML_LAYOUT = "/com/pelviza/xbna/app/view/export/ExportLayout.fxml"; //$NON-NLS-1$

	// Variables.
	private static int WIDTH = 500;
	/**
	 * Both values serve as minimum and preferred size, and resizing is turned off, so the dialog
	 * stays at 500 by 420.
	 */
	private static int HEIGHT = 420;

	// FXML controls.
	@FXML
	private TextField networkNameTextField;
	@FXML
	private TextArea networkDescTextArea;

	private ExportNetwork exportNetwork;

	/**
	 * Class constructor. Instantiates a new {@code ExportDialog} object.
	 */
	public ExportDialog() {
		super(XBNAAddon.getBundle().getString("export.dialog.title"), XBNAAddon.getBundle().getString("export.dialog.title.description"), FXML_LAYOUT, XBNAAddon.getBundle()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		minWidth = WIDTH;
		minHeight = HEIGHT;
		prefWidth = WIDTH;
		prefHeight = HEIGHT;
		setResizable(false);
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.uicomponents.view.AbstractDialogController#initializeControls()
	 */
	@Override
	protected void initializeControls() {
		// The listener is added before the default name is set, so setting that text runs
		// validation and sets the OK button state.
		networkNameTextField.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				validateDialog();
			}
		});
		networkNameTextField.setText(XBNAAddon.getBundle().getString("export.dialog.name.default")); //$NON-NLS-1$
		okButton.setText(XBNAAddon.getBundle().getString("export.dialog.button.export")); //$NON-NLS-1$
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.uicomponents.view.AbstractDialogController#cancelPressed()
	 */
	@Override
	protected void cancelPressed() {
		// A null result tells the caller the export was cancelled.
		this.exportNetwork = null;
		close();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.uicomponents.view.AbstractDialogController#okPressed()
	 */
	@Override
	protected void okPressed() {
		// The name is stored untrimmed: validation trims only for its check.
		this.exportNetwork = new ExportNetwork(networkNameTextField.getText(), networkDescTextArea.getText());
		close();
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.uicomponents.view.AbstractDialogController#getImage()
	 */
	@Override
	protected Image getImage() {
		return ImagesBundle.getImage("resources/graphics/wizard/export_network.png");
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.uicomponents.view.AbstractDialogController#validateDialog()
	 */
	@Override
	protected boolean validateDialog() {
		// If the field is not injected yet, OK stays disabled and no error message is set.
		if(networkNameTextField != null) {
			// For example, "  " trims to empty and disables OK, while " net " passes and is
			// exported with its spaces.
			if(networkNameTextField.getText() != null && !networkNameTextField.getText().trim().isEmpty()) {
				okButton.setDisable(false);
				setErrorMessage(null);
				return true;
			}
			okButton.setDisable(true);
			setErrorMessage(XBNAAddon.getBundle().getString("export.dialog.title.error")); //$NON-NLS-1$
			return false;
		}
		okButton.setDisable(true);
		return false;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.uicomponents.view.AbstractDialogController#getIcon()
	 */
	@Override
	protected Image getIcon() {
		return ImagesBundle.getImage("resources/graphics/images/icon.png");
	}

	/**
	 * Returns the exported network.
	 * 
	 * @return The exported network.
	 */
	public ExportNetwork getExportNetwork() {
		return this.exportNetwork;
	}
}
