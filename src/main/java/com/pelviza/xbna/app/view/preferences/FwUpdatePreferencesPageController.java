package com.pelviza.xbna.app.view.preferences;

import com.pelviza.efx.preferences.view.AbstractPreferencesPageController;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.preferences.FwUpdatePreferencesManager;

import java.text.MessageFormat;
import java.util.ResourceBundle;

import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.image.ImageView;

/**
 * Controller class for the firmware update preferences page.
 */
public class FwUpdatePreferencesPageController extends AbstractPreferencesPageController {

	// Constants.
	private static final int MAXIMUM_TIME_REMOTE_FW_UPDATE = 300;
	/**
	 * The timeout accepts 10 to 300 inclusive, and the same bounds are passed into the error text
	 * and the tooltip.
	 */
	private static final int MINIMUM_TIME_REMOTE_FW_UPDATE = 10;

	private static final int MAXIMUM_RETRIES_REMOTE_FW_UPDATE = 10;
	/**
	 * Retries accept 1 to 10 inclusive; a value of 0 is rejected as out of range.
	 */
	private static final int MINIMUM_RETRIES_REMOTE_FW_UPDATE = 1;

	// Variables.
	@FXML
	private ImageView remoteFwUpdateTimeoutImage;

	@FXML
	private TextField remoteFwUpdateTimeoutText;

	@FXML
	private ImageView remoteFwUpdateRetriesImage;

	@FXML
	private TextField remoteFwUpdateRetriesText;

	private ResourceBundle resources = XBNAAddon.getBundle();

	/**
	 * Initializes the controller class. This method is automatically called
	 * after the FXML file has been loaded.
	 */
	@FXML
	public void initialize() {
		setTooltips();

		// Avoid other characters than numbers.
		ChangeListener<String> listener = new ChangeListener<String>() {

			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				TextField field = (TextField) ((StringProperty) observable).getBean();

				// Pasted text such as "12a3" becomes "123". Calling setText fires this listener
				// again with digits only, so the replacement stops after one extra pass.
				if (!newValue.matches("\\d*")) {
					field.setText(newValue.replaceAll("[^\\d]", ""));
				}

				// Any edit, including the text set by loadSettings, marks the page dirty and
				// validates it again.
				setDirty(true);
				validatePage();
			}
		};

		remoteFwUpdateTimeoutText.textProperty().addListener(listener);
		remoteFwUpdateRetriesText.textProperty().addListener(listener);

	}

	@Override
	protected void loadSettings() {
		remoteFwUpdateTimeoutText.setText(String.valueOf(FwUpdatePreferencesManager.getRemoteFwUpdateTimeout()));
		remoteFwUpdateRetriesText.setText(String.valueOf(FwUpdatePreferencesManager.getRemoteFwUpdateRetries()));
	}

	@Override
	protected void applySettings() {
		// parseInt is only safe if validation has already passed. Empty text or a digit string too
		// long for an int would throw here.
		FwUpdatePreferencesManager.setRemoteFwUpdateTimeout(Integer.parseInt(remoteFwUpdateTimeoutText.getText()));
		FwUpdatePreferencesManager.setRemoteFwUpdateRetries(Integer.parseInt(remoteFwUpdateRetriesText.getText()));
	}

	@Override
	protected void restoreDefaults() {
		remoteFwUpdateTimeoutText.setText(String.valueOf(FwUpdatePreferencesManager.getDefaultRemoteFwUpdateTimeout()));
		remoteFwUpdateRetriesText.setText(String.valueOf(FwUpdatePreferencesManager.getDefaultRemoteFwUpdateRetries()));
	}

	@Override
	protected void validatePage() {

		// Remote firmware update timeout.
		if (!validateTimeout(remoteFwUpdateTimeoutText.getText(),
				MINIMUM_TIME_REMOTE_FW_UPDATE, 
				MAXIMUM_TIME_REMOTE_FW_UPDATE,
				resources.getString("error.preferences.fw_update.remote_fw_update_timeout_empty"),
				resources.getString("error.preferences.fw_update.remote_fw_update_timeout_invalid"))) return;

		// Remote firmware update retries.
		if (!validateTimeout(remoteFwUpdateRetriesText.getText(),
				MINIMUM_RETRIES_REMOTE_FW_UPDATE, 
				MAXIMUM_RETRIES_REMOTE_FW_UPDATE,
				resources.getString("error.preferences.fw_update.remote_fw_update_retries_empty"),
				resources.getString("error.preferences.fw_update.remote_fw_update_retries_invalid"))) return;

		// The error is cleared only when both fields pass. Each check returns early, so only the
		// first failing field's message is shown.
		setError(null);
		setPageValid(true);
	}

	/**
	 * Validates that the given numeric text is within the given boundaries.
	 * 
	 * @param timeoutText The text to validate.
	 * @param minimum The minimum allowed value.
	 * @param maximumTime The maximum allowed value.
	 * @param emptyMessage The error message when the text is empty.
	 * @param invalidMessage The error message when the value is out of range.
	 * 
	 * @return {@code true} if provided text is valid, {@code false} otherwise.
	 */
	private boolean validateTimeout(String timeoutText,int minimum, int maximumTime, String emptyMessage, String invalidMessage) {
		// Empty text gets its own message so the user is told the field is required rather than
		// out of range.
		if (timeoutText == null || timeoutText.isEmpty()) {
			setError(emptyMessage);
			setPageValid(false);
			return false;
		}

		// Check timeout is within the boundaries.
		try {
			// Digit strings beyond the int range throw NumberFormatException and are reported with
			// the same out-of-range message. For example, "99999999999" fails this way.
			int timeout = Integer.parseInt(timeoutText);
			if (timeout < minimum || timeout > maximumTime) {
				// The message pattern takes {0} as the minimum and {1} as the maximum.
				setError(MessageFormat.format(invalidMessage, minimum, maximumTime));
				setPageValid(false);
				return false;
			}
		} catch (NumberFormatException e) {
			setError(MessageFormat.format(invalidMessage, minimum, maximumTime));
			setPageValid(false);
			return false;
		}

		return true;
	}

	/**
	 * Sets the help tips for each setting description.
	 */
	private void setTooltips() {
		// The last argument is the default timeout value.
		Tooltip.install(remoteFwUpdateTimeoutImage.getParent(), new Tooltip(
				MessageFormat.format(resources.getString("preferences.fw_update.tooltip.remote_fw_update_timeout"),
						MINIMUM_TIME_REMOTE_FW_UPDATE, MAXIMUM_TIME_REMOTE_FW_UPDATE, FwUpdatePreferencesManager.getDefaultRemoteFwUpdateTimeout())));

		// This tooltip is given only the minimum and maximum; unlike the timeout tooltip, it gets
		// no default value.
		Tooltip.install(remoteFwUpdateRetriesImage.getParent(), new Tooltip(
				MessageFormat.format(resources.getString("preferences.fw_update.tooltip.remote_fw_update_retries"),
						MINIMUM_RETRIES_REMOTE_FW_UPDATE, MAXIMUM_RETRIES_REMOTE_FW_UPDATE)));
	}

}
