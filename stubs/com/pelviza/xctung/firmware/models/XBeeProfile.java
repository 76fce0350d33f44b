/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): a configuration profile read from an .xpro file. */
package com.pelviza.xctung.firmware.models;

import com.pelviza.xctung.firmware.exceptions.ParsingException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * A configuration profile read from an {@code .xpro} file: what to do with
 * the radio firmware, whether to restore the default settings first, the
 * firmware definition file and the AT settings to write.
 */
public class XBeeProfile {

	/** Date and time of the program start, used to name temporary folders of this run. */
	public static final String DATE_SUFFIX = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

	private final String profileFilePath;
	private final FlashFirmwareAction flashRadioFirmwareAction;
	private final boolean resetSettings;
	private final String firmwareFile;
	private final ArrayList<XBeeProfileSetting> atSettings;

	/**
	 * Creates a new profile.
	 * 
	 * @param profileFilePath Path of the {@code .xpro} file.
	 * @param flashRadioFirmwareAction What to do with the radio firmware.
	 * @param resetSettings Whether to restore the default settings before
	 *                      writing the profile settings.
	 * @param firmwareFile Name of the firmware definition file in the
	 *                     {@code radio_fw} folder of the profile.
	 * @param atSettings The AT settings to write.
	 */
	public XBeeProfile(String profileFilePath, FlashFirmwareAction flashRadioFirmwareAction, boolean resetSettings,
			String firmwareFile, ArrayList<XBeeProfileSetting> atSettings) {
		this.profileFilePath = profileFilePath;
		this.flashRadioFirmwareAction = flashRadioFirmwareAction;
		this.resetSettings = resetSettings;
		this.firmwareFile = firmwareFile;
		this.atSettings = atSettings;
	}

	/**
	 * Returns the settings of the profile as settings of the given firmware,
	 * each holding the profile value as its current value.
	 * 
	 * @param profile The profile.
	 * @param firmware The firmware that defines the settings.
	 * @return The settings, in the order of the profile.
	 * @throws ParsingException if there is no firmware or it does not define
	 *                          a setting of the profile.
	 */
	public static ArrayList<AbstractXBeeSetting> getATSettingsFromProfile(XBeeProfile profile, XBeeFirmware firmware)
			throws ParsingException {
		if (firmware == null)
			throw new ParsingException("The profile has no firmware definition for its settings.");
		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		for (XBeeProfileSetting profileSetting : profile.getATSettings()) {
			AbstractXBeeSetting definition = firmware.getSetting(profileSetting.getATCommand());
			if (definition == null)
				throw new ParsingException(String.format("The setting %s of the profile is not defined by the firmware %s.",
						profileSetting.getATCommand(), firmware.getFirmwareVersion()));
			settings.add(definition.copyWithValue(profileSetting.getValue()));
		}
		return settings;
	}

	/**
	 * Returns what the profile does with the radio firmware.
	 * 
	 * @return The firmware action.
	 */
	public FlashFirmwareAction getFlashRadioFirmwareAction() {
		return flashRadioFirmwareAction;
	}

	/**
	 * Returns whether the default settings are restored before writing the
	 * profile settings.
	 * 
	 * @return {@code true} to restore the default settings first.
	 */
	public boolean shouldResetSettings() {
		return resetSettings;
	}

	/**
	 * Returns the AT settings of the profile.
	 * 
	 * @return The settings, never {@code null}.
	 */
	public ArrayList<XBeeProfileSetting> getATSettings() {
		return atSettings;
	}

	/**
	 * Returns the name of the firmware definition file.
	 * 
	 * @return The file name, relative to the {@code radio_fw} folder of the
	 *         extracted profile.
	 */
	public String getFirmwareFile() {
		return firmwareFile;
	}

	/**
	 * Returns the path of the profile file.
	 * 
	 * @return The path of the {@code .xpro} file.
	 */
	public String getProfileFilePath() {
		return profileFilePath;
	}
}
