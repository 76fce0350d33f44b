package com.pelviza.xbna.app.wizard;

import com.pelviza.efx.wizard.EFXWizardPage;
import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.utils.NetworkUtils;
import com.pelviza.xctung.xbee.operations.XBeeConfiguration;

import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;

/**
 * Wizard page to keep the network settings of the local XBee device or to configure new ones
 * (PAN ID, channel and encryption).
 */
public class ConfigureNetworkWizardPage extends EFXWizardPage {

	// Constants.
	/** Hexadecimal digits of the PAN ID: 64 bits in ZigBee, 16 bits otherwise. */
	private static final int PAN_ID_DIGITS_ZIGBEE = 16;
	private static final int PAN_ID_DIGITS = 4;
	/** Hexadecimal digits of the channel (CH, 8 bits) and of the scan channels mask (SC, 16 bits). */
	private static final int CHANNEL_DIGITS = 2;
	private static final int SCAN_CHANNELS_DIGITS = 4;
	/** Hexadecimal digits of the 128-bit encryption key and of the 8-bit encryption options. */
	private static final int ENCRYPTION_KEY_DIGITS = 32;
	private static final int ENCRYPTION_OPTIONS_DIGITS = 2;

	// Variables.
	@FXML
	private RadioButton newConfigRadioButton;

	@FXML
	private GridPane configurationPane;

	@FXML
	private TextField panIdField;

	@FXML
	private Label channelLabel;

	@FXML
	private TextField channelField;

	@FXML
	private CheckBox requiresAuthBox;

	@FXML
	private GridPane authenticationPane;

	@FXML
	private PasswordField encryptionKeyField;

	@FXML
	private TextField encryptionOptionsField;

	private XBeeDevice xbeeDevice;

	/** The device whose current settings were read into the fields. */
	private XBeeDevice readDevice;

	/** AT command of a value the device rejected; the page is incomplete until it changes. */
	private String invalidParameter;

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#initialize()
	 */
	@Override
	public void initialize() {
		// The settings can be edited only when a new configuration is chosen, and the
		// authentication fields only when authentication is required.
		configurationPane.disableProperty().bind(newConfigRadioButton.selectedProperty().not());
		authenticationPane.disableProperty().bind(requiresAuthBox.selectedProperty().not());

		// Switching to keeping the current settings skips every check, so the page is validated
		// again.
		newConfigRadioButton.selectedProperty().addListener((obs, oldVal, newVal) -> revalidate());
		// Every field goes through parameterChanged, so editing the rejected field clears the
		// rejection.
		panIdField.textProperty().addListener((obs, oldVal, newVal) -> parameterChanged(panIdField));
		channelField.textProperty().addListener((obs, oldVal, newVal) -> parameterChanged(channelField));
		requiresAuthBox.selectedProperty().addListener((obs, oldVal, newVal) -> parameterChanged(requiresAuthBox));
		encryptionKeyField.textProperty().addListener((obs, oldVal, newVal) -> parameterChanged(encryptionKeyField));
		encryptionOptionsField.textProperty().addListener((obs, oldVal, newVal) -> parameterChanged(encryptionOptionsField));
	}

	/* (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#pageVisible()
	 */
	@Override
	protected void pageVisible() {
		// Get the XBee device from the wizard.
		xbeeDevice = ((ScanNetworkWizard)wizard).getXBeeDevice();
		// Set on every visit because the device, and so its protocol, can change between visits.
		channelLabel.setText(XBNAAddon.getBundle().getString(isZigBee()
				? "wizard.network.configure.scan_channels" : "wizard.network.configure.channel"));
		// The fields show the current settings of a newly selected device.
		if (xbeeDevice != null && xbeeDevice != readDevice)
			readCurrentSettings();

		super.pageVisible();
	}

	/* (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#validatePage()
	 */
	@Override
	public boolean validatePage() {
		String errorMessage = null;

		if (useNewConfiguration()) {
			// Checks run in this order and only the first failure is reported. Key and options are
			// checked only with authentication and may be empty. A rejection is reported only once
			// the formats are valid.
			if (!isHexValue(getPanId(), getPanIdDigits(), false))
				errorMessage = formatError("error.wizard.network.invalid_hex_value", ScanNetworkWizard.ID_PARAMETER, getPanIdDigits());
			else if (!isHexValue(getChannel(), getChannelDigits(), false))
				errorMessage = formatError("error.wizard.network.invalid_hex_value", getChannelCommand(), getChannelDigits());
			else if (requiresAuth() && !isHexValue(getEncryptionKey(), ENCRYPTION_KEY_DIGITS, true))
				errorMessage = formatError("error.wizard.network.invalid_hex_value", ScanNetworkWizard.KY_PARAMETER, ENCRYPTION_KEY_DIGITS);
			else if (requiresAuth() && !isHexValue(getEncryptionOptions(), ENCRYPTION_OPTIONS_DIGITS, true))
				errorMessage = formatError("error.wizard.network.invalid_hex_value", ScanNetworkWizard.EO_PARAMETER, ENCRYPTION_OPTIONS_DIGITS);
			else if (invalidParameter != null)
				// The device rejected this value; it has not been changed since.
				errorMessage = MessageFormat.format(XBNAAddon.getBundle().getString("error.wizard.network.parameter_rejected"),
						invalidParameter);
		}

		// Error message.
		if (errorMessage != null) {
			setErrorMessage(errorMessage);
			// Keeps the wizard from going on while the message is shown.
			setPageComplete(false);
			return false;
		}

		// Everything was OK.
		setErrorMessage(null);
		setPageComplete(true);
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see com.pelviza.efx.wizard.EFXWizardPage#canFinish()
	 */
	@Override
	public boolean canFinish() {
		// Finishing configures the network (if asked) and starts the discovery without a file.
		return true;
	}

	/**
	 * Returns whether the user chose to configure new network settings.
	 * 
	 * @return {@code true} to configure new settings, {@code false} to keep the current ones.
	 */
	public boolean useNewConfiguration() {
		return newConfigRadioButton.isSelected();
	}

	/**
	 * Returns the PAN ID entered.
	 * 
	 * @return The PAN ID, as hexadecimal text.
	 */
	public String getPanId() {
		// Trimmed, so surrounding spaces are neither counted as digits nor sent.
		return panIdField.getText().trim();
	}

	/**
	 * Returns the AT command that sets the channel of the local device's protocol: the scan
	 * channels mask (SC) in ZigBee, the channel (CH) otherwise.
	 * 
	 * @return {@code "SC"} or {@code "CH"}.
	 */
	public String getChannelCommand() {
		// Before a device is known, this is CH.
		return isZigBee() ? ScanNetworkWizard.SC_PARAMETER : ScanNetworkWizard.CH_PARAMETER;
	}

	/**
	 * Returns the channel (or scan channels mask) entered.
	 * 
	 * @return The value for {@link #getChannelCommand()}, as hexadecimal text.
	 */
	public String getChannel() {
		return channelField.getText().trim();
	}

	/**
	 * Returns whether the network requires authentication (encryption).
	 * 
	 * @return {@code true} if the network requires authentication, {@code false} otherwise.
	 */
	public boolean requiresAuth() {
		return requiresAuthBox.isSelected();
	}

	/**
	 * Returns the encryption key entered.
	 * 
	 * @return The encryption key, as hexadecimal text; empty to keep the device's key.
	 */
	public String getEncryptionKey() {
		return encryptionKeyField.getText().trim();
	}

	/**
	 * Returns the encryption options entered.
	 * 
	 * @return The encryption options, as hexadecimal text; empty to keep the device's options.
	 */
	public String getEncryptionOptions() {
		return encryptionOptionsField.getText().trim();
	}

	/**
	 * Marks the value of the given parameter as rejected by the device. It may be called from any
	 * thread.
	 * 
	 * @param atCommand The AT command whose value was rejected.
	 */
	public void setInvalidParameter(String atCommand) {
		// The fields and the page buttons must be touched on the JavaFX thread, whatever thread
		// reports the rejection.
		Platform.runLater(() -> {
			// Kept until the field of this parameter changes.
			invalidParameter = atCommand;
			revalidate();
			Control field = getParameterField(atCommand);
			if (field != null)
				field.requestFocus();
		});
	}

	/**
	 * Called when the value of a parameter field changes.
	 * 
	 * @param field The field that changed.
	 */
	private void parameterChanged(Control field) {
		// A new value of the rejected parameter may be accepted.
		if (invalidParameter != null && getParameterField(invalidParameter) == field)
			invalidParameter = null;
		revalidate();
	}

	/**
	 * Validates the page if it is the wizard's current one; the buttons belong to that page.
	 */
	private void revalidate() {
		// Validating a page that is not current would set the buttons and message for another
		// page.
		if (wizard.getCurrentPage() == this)
			validatePage();
	}

	/**
	 * Returns the field holding the value of the given parameter.
	 * 
	 * @param atCommand The AT command.
	 * @return The field of the parameter, {@code null} if the page has none for it.
	 */
	private Control getParameterField(String atCommand) {
		if (ScanNetworkWizard.ID_PARAMETER.equals(atCommand))
			return panIdField;
		// The command depends on the protocol, so "SC" maps to the channel field only on ZigBee.
		if (getChannelCommand().equals(atCommand))
			return channelField;
		if (ScanNetworkWizard.EE_PARAMETER.equals(atCommand))
			return requiresAuthBox;
		if (ScanNetworkWizard.KY_PARAMETER.equals(atCommand))
			return encryptionKeyField;
		if (ScanNetworkWizard.EO_PARAMETER.equals(atCommand))
			return encryptionOptionsField;
		// Also reached for null, since every comparison is made on a constant.
		return null;
	}

	/**
	 * Reads the current PAN ID and channel of the local device into the fields, in background.
	 */
	private void readCurrentSettings() {
		// Captured now, so the read uses this device and protocol even if the page's fields change
		// before it runs.
		final XBeeDevice device = xbeeDevice;
		final String channelCommand = getChannelCommand();
		Task<String[]> task = new Task<String[]>() {
			@Override
			protected String[] call() throws Exception {
				return new String[] {
						XBeeConfiguration.readParameter(device, ScanNetworkWizard.ID_PARAMETER, null),
						XBeeConfiguration.readParameter(device, channelCommand, null)
				};
			}
		};
		// Runs on the JavaFX thread, where the fields may be set.
		task.setOnSucceeded(event -> {
			// Set only on success, so a failed read is tried again the next time the page is
			// shown.
			readDevice = device;
			String[] values = task.getValue();
			// A parameter read as null shows as an empty field.
			panIdField.setText(values[0] == null ? "" : values[0]);
			channelField.setText(values[1] == null ? "" : values[1]);
		});
		// On failure the fields keep their text and readDevice is unchanged.
		task.setOnFailed(event -> AppLogger.logError("Error reading the network settings of the local device.",
				task.getException(), getClass()));
		Thread thread = new Thread(task);
		// A daemon thread never keeps the JVM running while the device does not answer.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Returns whether the local device works on a ZigBee based protocol.
	 * 
	 * @return {@code true} if the local device is ZigBee based, {@code false} otherwise.
	 */
	private boolean isZigBee() {
		// With no device, the page treats the protocol as non-ZigBee.
		return xbeeDevice != null && NetworkUtils.isZigBeeBased(xbeeDevice);
	}

	private int getPanIdDigits() {
		return isZigBee() ? PAN_ID_DIGITS_ZIGBEE : PAN_ID_DIGITS;
	}

	private int getChannelDigits() {
		return isZigBee() ? SCAN_CHANNELS_DIGITS : CHANNEL_DIGITS;
	}

	/**
	 * Returns whether the given text is a hexadecimal value of up to the given number of digits.
	 * 
	 * @param value The text to check.
	 * @param maxDigits The maximum number of digits.
	 * @param emptyAllowed Whether an empty text is valid.
	 * @return {@code true} if the text is valid, {@code false} otherwise.
	 */
	private static boolean isHexValue(String value, int maxDigits, boolean emptyAllowed) {
		// Checked before the pattern, which needs at least one digit. An empty key or options
		// field keeps the device's value.
		if (value.isEmpty())
			return emptyAllowed;
		// With 4 digits, "1A2B" passes, while "1A2B3" and "0x1A" fail.
		return value.length() <= maxDigits && value.matches("[0-9a-fA-F]+");
	}

	private static String formatError(String key, String atCommand, int maxDigits) {
		// Passed as text, so MessageFormat applies no number formatting to the digit count.
		return MessageFormat.format(XBNAAddon.getBundle().getString(key), atCommand, String.valueOf(maxDigits));
	}
}
