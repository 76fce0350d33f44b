/* Stand-in for one radio module (part of the xbee stand-in): the state of a module of the network description file,
 * changed by the calls made on it during the run. */
package com.pelviza.xbee;

import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.utils.HexUtils;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * State of one simulated module: its AT parameters (applied, queued and saved), firmware, and the source routes
 * the host gave it. Guarded by the {@link SimulatedNetwork} that owns it.
 */
final class SimulatedModule {

	final XBee64BitAddress address;
	final XBeeProtocol protocol;
	/** 16-bit address the module takes in its network (ZigBee) or starts with (other protocols). */
	final String address16;
	final String hardware;
	/** Parameters as described in the file; RE restores them. */
	final Map<String, String> described;
	/** Parameters in use. */
	Map<String, String> parameters;
	/** Parameters saved with WR; FR restores them. */
	Map<String, String> saved;
	/** Parameters written but not applied yet (AC, WR apply them). */
	final Map<String, String> pending = new HashMap<>();
	/** Firmware version (VR). */
	String firmware;
	/** Until this time (ms) the module is (re)joining its network and is not part of it. */
	long joiningUntil;
	/** Until this time (ms) a sleeping end device stays awake. */
	long awakeUntil;
	/** Time (ms) the module answers nothing after a firmware install, until it is reset by hand; 0 if it restarts by itself. */
	long silentAfterFlash;
	/** Until this time (ms) the module answers no frame. */
	long silentUntil;
	/** Source routes given by the host, by destination: hops starting next to the destination. */
	final Map<XBee64BitAddress, List<XBee16BitAddress>> sourceRoutes = new HashMap<>();

	SimulatedModule(XBee64BitAddress address, XBeeProtocol protocol, String address16, String firmware,
			String hardware, Map<String, String> parameters) {
		this.address = address;
		this.protocol = protocol;
		this.address16 = address16;
		this.firmware = firmware;
		this.hardware = hardware;
		this.described = new HashMap<>(parameters);
		this.parameters = new HashMap<>(parameters);
		this.saved = new HashMap<>(parameters);
	}

	/**
	 * Returns a parameter in use as a number.
	 * 
	 * @param command The AT command.
	 * @return Its value, -1 if the module has no such parameter or it is empty.
	 */
	int number(String command) {
		String value = parameters.get(command);
		if (value == null || value.isEmpty())
			return -1;
		return (int) Long.parseLong(value, 16);
	}

	/**
	 * Returns the node identifier.
	 * 
	 * @return The text of the NI parameter.
	 */
	String nodeId() {
		String value = parameters.get("NI");
		return value == null ? "" : new String(HexUtils.hexStringToByteArray(value), StandardCharsets.US_ASCII);
	}

	@Override
	public String toString() {
		return nodeId().isEmpty() ? address.toString() : nodeId();
	}
}
