/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): reads the project's plain .xpro configuration profile. */
package com.pelviza.xctung.firmware.tools;

import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.FlashFirmwareAction;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeProfile;
import com.pelviza.xctung.firmware.models.XBeeProfileSetting;
import com.pelviza.xctung.firmware.utils.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Reads configuration profiles. A profile ({@code .xpro}) is a zip archive
 * holding {@code profile.xml} and {@code radio_fw/<firmware file>}, the
 * firmware definition read by {@link XMLFirmwareParser}. Format of
 * {@code profile.xml}:
 * 
 * <pre>
 * &lt;profile&gt;
 *   &lt;flash_firmware&gt;FLASH_DIFFERENT&lt;/flash_firmware&gt;
 *   &lt;reset_settings&gt;false&lt;/reset_settings&gt;
 *   &lt;firmware_file&gt;zigbee_4060.xml&lt;/firmware_file&gt;
 *   &lt;settings&gt;
 *     &lt;setting command="NI"&gt;524F55544552&lt;/setting&gt;
 *   &lt;/settings&gt;
 * &lt;/profile&gt;
 * </pre>
 * 
 * <p>{@code flash_firmware} is {@code FLASH_ALWAYS}, {@code FLASH_DIFFERENT}
 * or {@code DONT_FLASH}; setting values are hexadecimal text (text settings
 * such as NI hold their ASCII bytes) and every setting must be defined by the
 * firmware.</p>
 */
public class ZIPProfileParser {

	/** Name of the profile settings file in the archive. */
	private static final String PROFILE_FILE = "profile.xml";
	/** Folder of the firmware definition in the archive. */
	private static final String FIRMWARE_FOLDER = "radio_fw/";

	private static final Pattern FILE_NAME = Pattern.compile("[^/\\\\]+");

	private ZIPProfileParser() {
	}

	/**
	 * Extracts a profile into a folder and reads it.
	 * 
	 * @param profileZipPath Path of the {@code .xpro} file.
	 * @param extractDir Folder to extract the profile into; the firmware
	 *                   definition is left in its {@code radio_fw} folder.
	 * @return The profile.
	 * @throws ParsingException with a readable message if the file is not a
	 *                          valid profile.
	 */
	public static XBeeProfile parseProfile(String profileZipPath, File extractDir) throws ParsingException {
		File zip = new File(profileZipPath);
		if (zip.isDirectory())
			throw new ParsingException(String.format("'%s' is a folder, not a profile (.xpro) file.", profileZipPath));
		if (!zip.isFile())
			throw new ParsingException(String.format("The profile file '%s' does not exist.", profileZipPath));
		String invalid = String.format("'%s' is not a valid profile (.xpro) file", zip.getName());

		ArrayList<String> entries;
		try {
			entries = ZipUtils.listZipFiles(zip);
		} catch (IOException e) {
			throw new ParsingException(invalid + ": it is not a zip archive.", e);
		}
		if (!entries.contains(PROFILE_FILE))
			throw new ParsingException(String.format("%s: it has no %s.", invalid, PROFILE_FILE));

		ZipUtils.unZip(zip, extractDir);
		File profileFile = new File(extractDir, PROFILE_FILE);
		if (!profileFile.isFile())
			throw new ParsingException(String.format("%s: it could not be extracted.", invalid));

		Element root;
		try {
			root = XMLReader.read(profileFile, "profile");
		} catch (ParsingException e) {
			throw new ParsingException(String.format("%s. %s", invalid, e.getMessage()), e);
		}

		String actionText = XMLReader.childText(profileFile, root, "flash_firmware");
		FlashFirmwareAction action;
		try {
			action = FlashFirmwareAction.valueOf(actionText);
		} catch (IllegalArgumentException e) {
			throw new ParsingException(String.format("%s: the firmware action '%s' is not FLASH_ALWAYS, FLASH_DIFFERENT or DONT_FLASH.",
					invalid, actionText));
		}

		String resetText = XMLReader.childText(profileFile, root, "reset_settings");
		if (!resetText.equals("true") && !resetText.equals("false"))
			throw new ParsingException(String.format("%s: reset_settings is '%s' instead of true or false.", invalid, resetText));

		String firmwareFile = XMLReader.childText(profileFile, root, "firmware_file");
		if (!FILE_NAME.matcher(firmwareFile).matches() || firmwareFile.equals("..") || firmwareFile.equals("."))
			throw new ParsingException(String.format("%s: the firmware file name '%s' is not a plain file name.", invalid, firmwareFile));
		if (!entries.contains(FIRMWARE_FOLDER + firmwareFile))
			throw new ParsingException(String.format("%s: it has no %s%s.", invalid, FIRMWARE_FOLDER, firmwareFile));

		ArrayList<XBeeProfileSetting> settings = new ArrayList<>();
		Set<String> commands = new HashSet<>();
		for (Element list : XMLReader.children(root, "settings")) {
			for (Element setting : XMLReader.children(list, "setting")) {
				String command = setting.getAttribute("command").trim();
				String value = setting.getTextContent().trim();
				if (!XMLFirmwareParser.AT_COMMAND.matcher(command).matches())
					throw new ParsingException(String.format("%s: '%s' is not an AT command.", invalid, command));
				command = command.toUpperCase();
				if (!XMLFirmwareParser.HEX.matcher(value).matches())
					throw new ParsingException(String.format("%s: the value '%s' of %s is not hexadecimal text.", invalid, value, command));
				if (!commands.add(command))
					throw new ParsingException(String.format("%s: the setting %s appears twice.", invalid, command));
				settings.add(new XBeeProfileSetting(command, value));
			}
		}

		XBeeProfile profile = new XBeeProfile(profileZipPath, action, Boolean.parseBoolean(resetText), firmwareFile, settings);

		// The firmware definition must be readable and define every setting of the profile, so a
		// profile accepted here can be programmed.
		ArrayList<XBeeFirmware> firmwares = XMLFirmwareParser.parseFile(new File(extractDir, FIRMWARE_FOLDER + firmwareFile), true);
		XBeeProfile.getATSettingsFromProfile(profile, firmwares.get(0));
		return profile;
	}
}
