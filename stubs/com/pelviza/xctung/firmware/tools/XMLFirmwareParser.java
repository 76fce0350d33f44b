/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): reads the project's plain firmware definition XML. */
package com.pelviza.xctung.firmware.tools;

import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.AbstractXBeeSetting;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.models.XBeeSettingNoControl;
import com.pelviza.xctung.firmware.models.XBeeValueSetting;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

/**
 * Reads firmware definition files. Format:
 * 
 * <pre>
 * &lt;firmwares&gt;
 *   &lt;firmware version="4060" protocol="ZIGBEE"&gt;
 *     &lt;hardware_versions&gt;
 *       &lt;hardware_version&gt;0x1E&lt;/hardware_version&gt;
 *     &lt;/hardware_versions&gt;
 *     &lt;settings&gt;
 *       &lt;setting command="NI" type="0" name="Node identifier" default="20" enabled="true" visible="true"/&gt;
 *     &lt;/settings&gt;
 *   &lt;/firmware&gt;
 * &lt;/firmwares&gt;
 * </pre>
 * 
 * <p>{@code version} is hexadecimal text as the module reports it (VR);
 * hardware versions are numbers (decimal or {@code 0x} hexadecimal), none
 * meaning any hardware; {@code protocol} is a protocol name such as
 * {@code ZIGBEE} or {@code DIGI_MESH}; setting {@code type} is 0 (text),
 * 1 (number), 2 (command without value) or 3 (list of options), {@code default}
 * is hexadecimal text, {@code enabled} and {@code visible} default to
 * {@code true}.</p>
 */
public class XMLFirmwareParser {

	/** Hexadecimal text, as values are written in firmware definitions and profiles. */
	static final Pattern HEX = Pattern.compile("[0-9A-Fa-f]+");
	/** An AT command, as written in firmware definitions and profiles. */
	static final Pattern AT_COMMAND = Pattern.compile("[A-Za-z0-9%]{2}");

	private XMLFirmwareParser() {
	}

	/**
	 * Reads the firmware definitions of a file.
	 * 
	 * @param xml The firmware definition file.
	 * @param withSettings {@code true} to read the AT setting definitions too,
	 *                     {@code false} to leave them out.
	 * @return The firmware definitions, in file order.
	 * @throws ParsingException if the file cannot be read or is not a valid
	 *                          firmware definition.
	 */
	public static ArrayList<XBeeFirmware> parseFile(File xml, boolean withSettings) throws ParsingException {
		Element root = XMLReader.read(xml, "firmwares");
		ArrayList<XBeeFirmware> firmwares = new ArrayList<>();
		for (Element firmwareElement : XMLReader.children(root, "firmware"))
			firmwares.add(parseFirmware(xml, firmwareElement, withSettings));
		if (firmwares.isEmpty())
			throw new ParsingException(String.format("The firmware file '%s' defines no firmware.", xml.getName()));
		return firmwares;
	}

	private static XBeeFirmware parseFirmware(File xml, Element element, boolean withSettings) throws ParsingException {
		String version = element.getAttribute("version").trim();
		if (!HEX.matcher(version).matches())
			throw error(xml, String.format("the firmware version '%s' is not hexadecimal text", version));

		XBeeProtocol protocol;
		try {
			protocol = XBeeProtocol.valueOf(element.getAttribute("protocol").trim());
		} catch (IllegalArgumentException e) {
			throw error(xml, String.format("'%s' is not a known protocol", element.getAttribute("protocol")));
		}

		List<Integer> hardwareVersions = new ArrayList<>();
		for (Element list : XMLReader.children(element, "hardware_versions")) {
			for (Element hardware : XMLReader.children(list, "hardware_version")) {
				String text = hardware.getTextContent().trim();
				try {
					hardwareVersions.add(Integer.decode(text));
				} catch (NumberFormatException e) {
					throw error(xml, String.format("the hardware version '%s' is not a number", text));
				}
			}
		}

		ArrayList<AbstractXBeeSetting> settings = new ArrayList<>();
		if (withSettings) {
			Set<String> commands = new HashSet<>();
			for (Element list : XMLReader.children(element, "settings"))
				for (Element setting : XMLReader.children(list, "setting")) {
					AbstractXBeeSetting parsed = parseSetting(xml, setting);
					if (!commands.add(parsed.getATCommand()))
						throw error(xml, String.format("the setting %s is defined twice", parsed.getATCommand()));
					settings.add(parsed);
				}
		}
		return new XBeeFirmware(version, hardwareVersions, protocol, settings);
	}

	private static AbstractXBeeSetting parseSetting(File xml, Element element) throws ParsingException {
		String command = element.getAttribute("command").trim();
		if (!AT_COMMAND.matcher(command).matches())
			throw error(xml, String.format("'%s' is not an AT command", command));
		command = command.toUpperCase();
		String name = element.getAttribute("name").trim();
		String defaultValue = element.getAttribute("default").trim();
		if (!defaultValue.isEmpty() && !HEX.matcher(defaultValue).matches())
			throw error(xml, String.format("the default value of %s is not hexadecimal text", command));
		Boolean enabled = parseFlag(xml, element, "enabled");
		Boolean visible = parseFlag(xml, element, "visible");
		int type;
		try {
			type = Integer.parseInt(element.getAttribute("type").trim());
		} catch (NumberFormatException e) {
			throw error(xml, String.format("the type of %s is not a number", command));
		}
		switch (type) {
		case AbstractXBeeSetting.TYPE_TEXT:
		case AbstractXBeeSetting.TYPE_NUMBER:
		case AbstractXBeeSetting.TYPE_COMBO:
			return new XBeeValueSetting(command, type, name, defaultValue, null, enabled, visible);
		case AbstractXBeeSetting.TYPE_NO_CONTROL:
			return new XBeeSettingNoControl(command, name, defaultValue, null, enabled, visible);
		default:
			throw error(xml, String.format("the type %d of %s is not 0, 1, 2 or 3", type, command));
		}
	}

	private static Boolean parseFlag(File xml, Element element, String attribute) throws ParsingException {
		String value = element.getAttribute(attribute).trim();
		if (value.isEmpty())
			return null;
		if (!value.equals("true") && !value.equals("false"))
			throw error(xml, String.format("'%s' of %s is neither true nor false", attribute, element.getAttribute("command")));
		return Boolean.valueOf(value);
	}

	private static ParsingException error(File xml, String problem) {
		return new ParsingException(String.format("The firmware file '%s' is not valid: %s.", xml.getName(), problem));
	}
}
