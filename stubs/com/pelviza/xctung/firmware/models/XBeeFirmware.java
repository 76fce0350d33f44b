/* Stand-in for the maker's firmware library (com.pelviza.xctung.firmware): one radio firmware definition read from its XML file. */
package com.pelviza.xctung.firmware.models;

import com.pelviza.xbee.models.XBeeProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A radio firmware definition: its version (same text as the module's
 * firmware version, for example "4061"), the hardware version values it runs
 * on, its protocol and its AT setting definitions.
 */
public class XBeeFirmware {

	private final String firmwareVersion;
	private final List<Integer> compatibleHardwareVersions;
	private final XBeeProtocol protocol;
	private final ArrayList<AbstractXBeeSetting> atSettings;

	/**
	 * Creates a new firmware definition.
	 * 
	 * @param firmwareVersion The firmware version.
	 * @param compatibleHardwareVersions The hardware version values the
	 *                                   firmware runs on; empty for any.
	 * @param protocol The protocol of the firmware.
	 * @param atSettings The AT setting definitions.
	 */
	public XBeeFirmware(String firmwareVersion, List<Integer> compatibleHardwareVersions, XBeeProtocol protocol,
			ArrayList<AbstractXBeeSetting> atSettings) {
		this.firmwareVersion = firmwareVersion;
		this.compatibleHardwareVersions = Collections.unmodifiableList(new ArrayList<>(compatibleHardwareVersions));
		this.protocol = protocol;
		this.atSettings = atSettings;
	}

	/**
	 * Returns the firmware version.
	 * 
	 * @return The firmware version, in the module's own text format.
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Returns the hardware version values the firmware runs on.
	 * 
	 * @return The compatible hardware version values; empty for any.
	 */
	public List<Integer> getCompatibleHardwareVersions() {
		return compatibleHardwareVersions;
	}

	/**
	 * Returns the protocol of the firmware.
	 * 
	 * @return The protocol.
	 */
	public XBeeProtocol getProtocol() {
		return protocol;
	}

	/**
	 * Returns the AT setting definitions of the firmware.
	 * 
	 * @return The AT settings, with their default values as current values.
	 */
	public ArrayList<AbstractXBeeSetting> getAtSettings() {
		return atSettings;
	}

	/**
	 * Returns the definition of the given AT command.
	 * 
	 * @param atCommand The AT command, compared ignoring case.
	 * @return The setting definition, {@code null} if the firmware does not
	 *         define it.
	 */
	AbstractXBeeSetting getSetting(String atCommand) {
		for (AbstractXBeeSetting setting : atSettings)
			if (setting.getATCommand().equalsIgnoreCase(atCommand))
				return setting;
		return null;
	}
}
