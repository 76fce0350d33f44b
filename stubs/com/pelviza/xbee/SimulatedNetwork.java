/* Stand-in for the radio modules and the air between them (part of the xbee stand-in): loads the network
 * description file (system property xbee.network.file, default the example resource
 * com/pelviza/xbee/example-network.json) and computes every answer from it and from what earlier calls changed. */
package com.pelviza.xbee;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommandStatus;
import com.pelviza.xbee.models.HardwareVersion;
import com.pelviza.xbee.models.Neighbor;
import com.pelviza.xbee.models.NetworkBeacon;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeMode;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.XBeePacket;
import com.pelviza.xbee.packet.common.RemoteATCommandPacket;
import com.pelviza.xbee.packet.common.TransmitPacket;
import com.pelviza.xbee.packet.digimesh.RouteInformationPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeCreateSourceRoutePacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeRouteRecordIndicatorPacket;
import com.pelviza.xbee.utils.HexUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

/**
 * The simulated modules of the network description file and the radio links between them.
 * <p>
 * Membership of a network follows the parameters: a ZigBee coordinator forms the network of its ID (or of its
 * address when ID is 0) on its CH (or the first channel of SC); a ZigBee router or end device joins through a
 * linked member (end devices only through routers or the coordinator) when its ID is 0 or that PAN, the channel is
 * in its SC and its security (EE, KY) is the network's. Modules of the other protocols share a network when their
 * ID, CH and security are equal. Traffic flows over links heard in both directions between members of the same
 * network; end devices only talk to their parent.
 */
final class SimulatedNetwork {

	/** System property naming the network description file. */
	static final String FILE_PROPERTY = "xbee.network.file";
	private static final String EXAMPLE_RESOURCE = "com/pelviza/xbee/example-network.json";

	/** Baud rates by BD value. */
	private static final int[] BAUD_RATES = {1200, 2400, 4800, 9600, 19200, 38400, 57600, 115200, 230400, 460800,
			921600};

	/** Parity of the host side (0 none, 1 odd, 2 even, 3 mark) by NB value (0 none, 1 even, 2 odd, 3 mark). */
	private static final int[] PARITIES = {0, 2, 1, 3};

	/** Time the local module takes to answer an AT command over the serial port, in milliseconds. */
	private static final int LOCAL_COMMAND_TIME = 8;
	/** Time the host waits for a local module that does not answer, in milliseconds. */
	static final int NO_ANSWER_TIME = 600;
	/** Air time of one hop, and its random part, in milliseconds. */
	private static final int HOP_TIME = 12;
	private static final int HOP_JITTER = 10;
	/** Extra time of a hop over a weak link (retries), in milliseconds. */
	private static final int WEAK_HOP_TIME = 40;
	/** Normalised quality under which a link is weak. */
	private static final double WEAK_LINK = 0.3;
	/** Longest random wait of a module before it answers a node discovery, in milliseconds. */
	private static final int DISCOVERY_BACKOFF = 800;
	/** Time a ZigBee module needs to (re)join its network, and its random part, in milliseconds. */
	private static final int JOIN_TIME = 1500;
	private static final int JOIN_JITTER = 1500;
	/** Time the beacon scan listens on each channel, in milliseconds. */
	private static final int SCAN_CHANNEL_TIME = 120;
	/** Channels of the 2.4 GHz band; bit 0 of SC is the first one. */
	private static final int FIRST_CHANNEL = 0x0B;
	private static final int CHANNELS = 16;

	/** Association indication values (AI). */
	private static final int AI_JOINED = 0x00;
	private static final int AI_NO_PAN = 0x21;
	private static final int AI_NO_VALID_PAN = 0x22;
	private static final int AI_JOIN_FAILED = 0x27;
	private static final int AI_JOINING = 0xFF;

	/** Parameters computed from the state of the module; they cannot be written. */
	private static final Set<String> READ_ONLY = new HashSet<>(Arrays.asList("SH", "SL", "OP", "AI", "VR", "HV"));
	/** Parameters whose change makes a ZigBee module join its network again. */
	private static final Set<String> NETWORK_PARAMETERS = new HashSet<>(
			Arrays.asList("ID", "SC", "CH", "CE", "SM", "EE", "EO", "KY", "NK"));
	/** Parameters that hold bytes (a key or a text) rather than a number. */
	private static final Set<String> BYTE_PARAMETERS = new HashSet<>(Arrays.asList("NI", "KY", "NK"));
	/** Allowed values of numeric parameters: {min, max}. */
	private static final Map<String, long[]> RANGES = new HashMap<>();
	static {
		RANGES.put("BD", new long[] {0, BAUD_RATES.length - 1});
		RANGES.put("AP", new long[] {0, 2});
		RANGES.put("CE", new long[] {0, 1});
		RANGES.put("EE", new long[] {0, 1});
		RANGES.put("NB", new long[] {0, PARITIES.length - 1});
		RANGES.put("SB", new long[] {0, 1});
		RANGES.put("SM", new long[] {0, 8});
		RANGES.put("SC", new long[] {1, 0xFFFF});
		RANGES.put("AR", new long[] {0, 0xFF});
		RANGES.put("NJ", new long[] {0, 0xFF});
	}
	/** Longest values in bytes. */
	private static final Map<String, Integer> MAX_BYTES = new HashMap<>();
	static {
		MAX_BYTES.put("NI", 20);
		MAX_BYTES.put("KY", 16);
		MAX_BYTES.put("NK", 16);
		MAX_BYTES.put("ID", 8);
	}

	private static final EnumSet<XBeeProtocol> ZIGBEE_PROTOCOLS = EnumSet.of(XBeeProtocol.ZIGBEE, XBeeProtocol.ZNET,
			XBeeProtocol.SMART_ENERGY);
	private static final EnumSet<XBeeProtocol> TRACE_PROTOCOLS = EnumSet.of(XBeeProtocol.DIGI_MESH,
			XBeeProtocol.DIGI_POINT, XBeeProtocol.SX);

	private static SimulatedNetwork instance;

	/** Runs what happens later in the air: answers arriving at the local module, remote commands taking effect. */
	private final ScheduledExecutorService air = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread thread = new Thread(r, "XBee stand-in radio");
		thread.setDaemon(true);
		return thread;
	});

	private final String port;
	private final String portDescription;
	private final int dataBits;
	private final int flowControl;
	private final SimulatedModule local;
	private final Map<XBee64BitAddress, SimulatedModule> modules = new LinkedHashMap<>();
	/** heard.get(b).get(a): quality with which b receives a. */
	private final Map<SimulatedModule, Map<SimulatedModule, Integer>> heard = new HashMap<>();

	/**
	 * What the host learns of a module when it reads its identity, a node discovery answer or a neighbour table
	 * entry. Values not carried are {@code null}.
	 */
	static final class Identity {
		final XBee64BitAddress address64;
		final XBee16BitAddress address16;
		final XBeeDeviceType role;
		final XBeeProtocol protocol;
		final String nodeId;
		final String firmware;
		final String hardware;
		final XBeeMode mode;

		private Identity(XBee64BitAddress address64, XBee16BitAddress address16, XBeeDeviceType role,
				XBeeProtocol protocol, String nodeId, String firmware, String hardware, XBeeMode mode) {
			this.address64 = address64;
			this.address16 = address16;
			this.role = role;
			this.protocol = protocol;
			this.nodeId = nodeId;
			this.firmware = firmware;
			this.hardware = hardware;
			this.mode = mode;
		}

		HardwareVersion hardwareVersion() {
			return hardware == null ? null : HardwareVersion.get(Integer.parseInt(hardware, 16) >> 8);
		}
	}

	/** A node discovery answer, arriving {@code delay} ms after the request. */
	static final class Answer {
		final Identity identity;
		final int delay;

		private Answer(Identity identity, int delay) {
			this.identity = identity;
			this.delay = delay;
		}
	}

	/** A neighbour table entry. */
	static final class Entry {
		final Identity identity;
		final Neighbor.Relationship relationship;
		final int quality;

		private Entry(Identity identity, Neighbor.Relationship relationship, int quality) {
			this.identity = identity;
			this.relationship = relationship;
			this.quality = quality;
		}
	}

	/** Network a module belongs to now. */
	private static final class Membership {
		final String pan;
		final int channel;
		final String security;
		final SimulatedModule parent;

		Membership(String pan, int channel, String security, SimulatedModule parent) {
			this.pan = pan;
			this.channel = channel;
			this.security = security;
			this.parent = parent;
		}

		boolean sameNetwork(Membership other) {
			return pan.equals(other.pan) && channel == other.channel && security.equals(other.security);
		}
	}

	/** The network description file as Gson reads it. */
	private static final class Description {
		LocalDescription local;
		Map<String, Map<String, String>> defaultParameters;
		List<ModuleDescription> modules;
		List<LinkDescription> links;
	}

	private static final class LocalDescription {
		String address;
		String port;
		String portDescription;
		Integer baudRate;
		Integer dataBits;
		Integer parity;
		Integer stopBits;
		Integer flowControl;
		String mode;
	}

	private static final class ModuleDescription {
		String address64;
		String address16;
		String nodeId;
		String role;
		String protocol;
		String firmwareVersion;
		String hardwareVersion;
		Map<String, String> parameters;
		Integer silentAfterFlash;
	}

	private static final class LinkDescription {
		String a;
		String b;
		Integer qualityAB;
		Integer qualityBA;
	}

	/**
	 * Returns the simulation of the run, loading the description file the first time.
	 * 
	 * @return The simulation.
	 * @throws XBeeException if the description file cannot be read or is wrong.
	 */
	static synchronized SimulatedNetwork get() throws XBeeException {
		if (instance == null) {
			String file = System.getProperty(FILE_PROPERTY, "").trim();
			try (Reader reader = file.isEmpty() ? openExample() : Files.newBufferedReader(Paths.get(file),
					StandardCharsets.UTF_8)) {
				JsonReader json = new JsonReader(reader);
				json.setStrictness(Strictness.LENIENT);
				Description description = new Gson().fromJson(json, Description.class);
				instance = new SimulatedNetwork(description);
			} catch (IOException | JsonParseException | IllegalArgumentException e) {
				throw new XBeeException(String.format("Cannot read the network description file %s: %s",
						file.isEmpty() ? EXAMPLE_RESOURCE : file, e.getMessage()));
			}
		}
		return instance;
	}

	private static Reader openExample() throws IOException {
		InputStream stream = SimulatedNetwork.class.getClassLoader().getResourceAsStream(EXAMPLE_RESOURCE);
		if (stream == null)
			throw new IOException("it is not on the class path");
		return new InputStreamReader(stream, StandardCharsets.UTF_8);
	}

	private SimulatedNetwork(Description description) {
		if (description == null || description.local == null || description.modules == null)
			throw new IllegalArgumentException("'local' and 'modules' are required");
		LocalDescription serial = description.local;
		port = required(serial.port, "local.port");
		portDescription = serial.portDescription == null ? "" : serial.portDescription;
		dataBits = serial.dataBits == null ? 8 : serial.dataBits;
		flowControl = serial.flowControl == null ? 0 : serial.flowControl;
		for (ModuleDescription module : description.modules) {
			SimulatedModule simulated = createModule(module, description.defaultParameters);
			if (modules.put(simulated.address, simulated) != null)
				throw new IllegalArgumentException("the module " + simulated.address + " is described twice");
			heard.put(simulated, new HashMap<>());
		}
		local = resolve(required(serial.address, "local.address"));
		if (serial.baudRate != null) {
			setDescribed(local, "BD", Integer.toHexString(indexOf(BAUD_RATES, serial.baudRate, "local.baudRate")));
		}
		if (serial.parity != null)
			setDescribed(local, "NB", Integer.toHexString(indexOf(PARITIES, serial.parity, "local.parity")));
		if (serial.stopBits != null)
			setDescribed(local, "SB", Integer.toHexString(serial.stopBits - 1));
		if (serial.mode != null)
			setDescribed(local, "AP", Integer.toHexString(XBeeMode.valueOf(serial.mode.toUpperCase(Locale.ROOT)).getID()));
		for (String command : Arrays.asList("BD", "NB", "SB", "AP"))
			if (!local.parameters.containsKey(command))
				throw new IllegalArgumentException("the local module needs the parameter " + command);
		if (description.links != null)
			for (LinkDescription link : description.links) {
				SimulatedModule a = resolve(required(link.a, "link.a"));
				SimulatedModule b = resolve(required(link.b, "link.b"));
				if (link.qualityAB == null && link.qualityBA == null)
					throw new IllegalArgumentException("the link " + link.a + " - " + link.b + " has no quality");
				if (link.qualityAB != null)
					heard.get(b).put(a, link.qualityAB);
				if (link.qualityBA != null)
					heard.get(a).put(b, link.qualityBA);
			}
	}

	private static SimulatedModule createModule(ModuleDescription module, Map<String, Map<String, String>> defaults) {
		XBee64BitAddress address = new XBee64BitAddress(required(module.address64, "address64"));
		XBeeProtocol protocol = XBeeProtocol.valueOf(required(module.protocol, address + ".protocol")
				.toUpperCase(Locale.ROOT));
		XBeeDeviceType role = XBeeDeviceType.valueOf(required(module.role, address + ".role").toUpperCase(Locale.ROOT));
		Map<String, String> parameters = new HashMap<>();
		// The module's own values override the defaults of its protocol.
		for (Map<String, String> given : Arrays.asList(defaults == null ? null : defaults.get(protocol.name()),
				module.parameters))
			if (given != null)
				given.forEach((command, value) -> parameters.put(command.toUpperCase(Locale.ROOT),
						normalize(command.toUpperCase(Locale.ROOT), value)));
		if (module.nodeId != null)
			parameters.put("NI", HexUtils.byteArrayToHexString(module.nodeId.getBytes(StandardCharsets.US_ASCII)));
		parameters.putIfAbsent("CE", role == XBeeDeviceType.COORDINATOR ? "01" : "00");
		parameters.putIfAbsent("SM", role == XBeeDeviceType.END_DEVICE ? "04" : "00");
		String address16 = new XBee16BitAddress(module.address16 == null ? "FFFE" : module.address16).toString();
		if (!ZIGBEE_PROTOCOLS.contains(protocol))
			parameters.putIfAbsent("MY", address16);
		String firmware = normalize("VR", required(module.firmwareVersion, address + ".firmwareVersion"));
		String hardware = String.format("%4s",
				normalize("HV", required(module.hardwareVersion, address + ".hardwareVersion"))).replace(' ', '0');
		SimulatedModule simulated = new SimulatedModule(address, protocol, address16, firmware, hardware, parameters);
		simulated.silentAfterFlash = module.silentAfterFlash == null ? 0 : module.silentAfterFlash * 1000L;
		if (roleOf(simulated) != role)
			throw new IllegalArgumentException(String.format("the parameters CE/SM of %s give the role %s, not %s",
					address, roleOf(simulated), role));
		return simulated;
	}

	private static int indexOf(int[] values, int value, String name) {
		for (int i = 0; i < values.length; i++)
			if (values[i] == value)
				return i;
		throw new IllegalArgumentException(String.format("%s %d is not supported by the modules", name, value));
	}

	private static void setDescribed(SimulatedModule module, String command, String value) {
		String normalized = normalize(command, value);
		module.described.put(command, normalized);
		module.parameters.put(command, normalized);
		module.saved.put(command, normalized);
	}

	private static String required(String value, String name) {
		if (value == null || value.trim().isEmpty())
			throw new IllegalArgumentException("'" + name + "' is missing");
		return value.trim();
	}

	private SimulatedModule resolve(String reference) {
		for (SimulatedModule module : modules.values())
			if (module.address.toString().equalsIgnoreCase(reference) || module.nodeId().equals(reference))
				return module;
		throw new IllegalArgumentException("no module has the address or node identifier '" + reference + "'");
	}

	/**
	 * Normalises a parameter value: upper case hexadecimal, two digits per byte; numbers lose their leading zero
	 * bytes.
	 */
	private static String normalize(String command, String value) {
		String hex = value.trim().toUpperCase(Locale.ROOT);
		if (hex.startsWith("0X"))
			hex = hex.substring(2);
		if (!hex.matches("[0-9A-F]*"))
			throw new IllegalArgumentException(String.format("the value '%s' of %s is not hexadecimal", value, command));
		if (hex.length() % 2 != 0)
			hex = "0" + hex;
		if (!BYTE_PARAMETERS.contains(command)) {
			while (hex.length() > 2 && hex.startsWith("00"))
				hex = hex.substring(2);
			if (hex.isEmpty())
				hex = "00";
		}
		return hex;
	}

	// Serial port.

	/**
	 * Returns the serial ports of the stand-in.
	 * 
	 * @return The port of the local module.
	 */
	List<XBee.PortInfo> ports() {
		return Collections.singletonList(new XBee.PortInfo(port, portDescription));
	}

	/**
	 * Returns whether a port exists.
	 * 
	 * @param name The port name.
	 * @return {@code true} if it is the port of the local module.
	 */
	boolean hasPort(String name) {
		return port.equals(name);
	}

	/**
	 * Returns the local module if it answers the host with these port settings and operating mode.
	 * 
	 * @param name The port name.
	 * @param parameters The settings of the host side.
	 * @param hostMode The mode the host talks in, {@code null} for any.
	 * @return The local module, {@code null} if it does not answer.
	 */
	synchronized SimulatedModule answering(String name, XBeeSerialPortParameters parameters, XBeeMode hostMode) {
		int bd = local.number("BD");
		int nb = local.number("NB");
		boolean answers = port.equals(name) && bd >= 0 && bd < BAUD_RATES.length
				&& parameters.baudrate == BAUD_RATES[bd] && parameters.dataBits == dataBits && nb >= 0
				&& nb < PARITIES.length && parameters.parity == PARITIES[nb]
				&& parameters.stopBits == local.number("SB") + 1
				&& parameters.flowControl == flowControl && (hostMode == null || hostMode == mode(local))
				&& local.silentUntil <= System.currentTimeMillis();
		return answers ? local : null;
	}

	/**
	 * Opens the local module on a port: answers with the module when the settings are the described ones.
	 * 
	 * @param name The port name.
	 * @param parameters The settings of the host side.
	 * @return The local device, {@code null} if no module answers.
	 * @throws XBeeException if the thread is interrupted.
	 */
	XBeeDevice open(String name, XBeeSerialPortParameters parameters) throws XBeeException {
		XBeeSerialPortParameters settings = parameters.copy();
		SimulatedModule module = answering(name, settings, null);
		if (module == null) {
			pause(NO_ANSWER_TIME);
			return null;
		}
		pause(8 * LOCAL_COMMAND_TIME);
		return new XBeeDevice(new XBeeSerialIOSerialPort(name, settings), identify(module, true));
	}

	// Modules.

	/**
	 * Returns a module.
	 * 
	 * @param address Its 64-bit address.
	 * @return The module, {@code null} if none has the address.
	 */
	SimulatedModule module(XBee64BitAddress address) {
		return modules.get(address);
	}

	/**
	 * Returns the operating mode of a module's serial interface.
	 * 
	 * @param module The module.
	 * @return The mode its AP parameter selects.
	 */
	synchronized XBeeMode mode(SimulatedModule module) {
		return XBeeMode.get(Math.max(module.number("AP"), 0));
	}

	private static XBeeDeviceType roleOf(SimulatedModule module) {
		boolean coordinator = module.number("CE") == 1;
		boolean sleeping = module.number("SM") > 0;
		if (ZIGBEE_PROTOCOLS.contains(module.protocol))
			return coordinator ? XBeeDeviceType.COORDINATOR : sleeping ? XBeeDeviceType.END_DEVICE : XBeeDeviceType.ROUTER;
		if (module.protocol == XBeeProtocol.RAW_802_15_4)
			return coordinator ? XBeeDeviceType.COORDINATOR : XBeeDeviceType.END_DEVICE;
		return sleeping ? XBeeDeviceType.END_DEVICE : XBeeDeviceType.ROUTER;
	}

	/**
	 * Reads the identity of a module.
	 * 
	 * @param module The module.
	 * @param full {@code true} for everything (a device information read), {@code false} for what a node
	 *             discovery answer carries (no firmware, hardware nor mode).
	 * @return The identity.
	 */
	synchronized Identity identify(SimulatedModule module, boolean full) {
		return new Identity(module.address, new XBee16BitAddress(address16(module, memberships())), roleOf(module),
				module.protocol, module.nodeId(), full ? module.firmware : null, full ? module.hardware : null,
				full ? mode(module) : null);
	}

	private String address16(SimulatedModule module, Map<SimulatedModule, Membership> memberships) {
		if (!ZIGBEE_PROTOCOLS.contains(module.protocol))
			return module.parameters.containsKey("MY") ? new XBee16BitAddress(module.parameters.get("MY")).toString()
					: "FFFE";
		if (!memberships.containsKey(module))
			return "FFFE";
		return roleOf(module) == XBeeDeviceType.COORDINATOR ? "0000" : module.address16;
	}

	// AT commands.

	/**
	 * Reads a parameter.
	 * 
	 * @param module The module.
	 * @param command The AT command.
	 * @return The value, hexadecimal text (empty for the write-only key).
	 * @throws XBeeException if the module has no such parameter.
	 */
	synchronized String read(SimulatedModule module, String command) throws XBeeException {
		String cmd = command.toUpperCase(Locale.ROOT);
		Map<SimulatedModule, Membership> memberships = memberships();
		Membership membership = memberships.get(module);
		boolean zigbee = ZIGBEE_PROTOCOLS.contains(module.protocol);
		switch (cmd) {
		case "SH":
			return normalize(cmd, module.address.toString().substring(0, 8));
		case "SL":
			return normalize(cmd, module.address.toString().substring(8));
		case "MY":
			return address16(module, memberships);
		case "OP":
			return membership == null ? "00" : normalize(cmd, membership.pan);
		case "AI":
			return HexUtils.integerToHexString(associationIndication(module, memberships), 1);
		case "VR":
			return module.firmware;
		case "HV":
			return module.hardware;
		case "CH":
			if (zigbee)
				return HexUtils.integerToHexString(membership == null ? 0 : membership.channel, 1);
			break;
		case "KY":
		case "NK":
			if (module.parameters.containsKey(cmd))
				return "";
			break;
		default:
			break;
		}
		String value = module.parameters.get(cmd);
		if (value == null)
			throw new XBeeException(String.format("%s: %s", cmd, ATCommandStatus.INVALID_COMMAND.getDescription()));
		return value;
	}

	/**
	 * Runs an AT command that writes a parameter or executes an action.
	 * 
	 * @param module The module.
	 * @param command The AT command.
	 * @param value The value, hexadecimal text; blank for an action.
	 * @param apply {@code true} to apply a write at once, {@code false} to queue it until AC or WR.
	 * @return The status the module answers.
	 */
	synchronized ATCommandStatus execute(SimulatedModule module, String command, String value, boolean apply) {
		String cmd = command.toUpperCase(Locale.ROOT);
		switch (cmd) {
		case "AC":
			apply(module);
			return ATCommandStatus.OK;
		case "WR":
			apply(module);
			module.saved = new HashMap<>(module.parameters);
			return ATCommandStatus.OK;
		case "RE":
			module.pending.putAll(module.described);
			if (apply)
				apply(module);
			return ATCommandStatus.OK;
		case "FR":
			module.pending.clear();
			module.parameters = new HashMap<>(module.saved);
			rejoin(module);
			return ATCommandStatus.OK;
		case "NR":
			rejoin(module);
			return ATCommandStatus.OK;
		case "ND":
		case "CN":
			return ATCommandStatus.OK;
		default:
			break;
		}
		boolean zigbee = ZIGBEE_PROTOCOLS.contains(module.protocol);
		if (READ_ONLY.contains(cmd) || (zigbee && (cmd.equals("CH") || cmd.equals("MY"))))
			return ATCommandStatus.ERROR;
		if (!module.parameters.containsKey(cmd))
			return ATCommandStatus.INVALID_COMMAND;
		if ((value == null || value.trim().isEmpty()) && !BYTE_PARAMETERS.contains(cmd))
			// Without a value the command only queries the parameter.
			return ATCommandStatus.OK;
		String normalized;
		try {
			normalized = normalize(cmd, value == null ? "" : value);
		} catch (IllegalArgumentException e) {
			return ATCommandStatus.INVALID_PARAMETER;
		}
		if (!valid(module, cmd, normalized))
			return ATCommandStatus.INVALID_PARAMETER;
		module.pending.put(cmd, normalized);
		if (apply)
			apply(module);
		return ATCommandStatus.OK;
	}

	private static boolean valid(SimulatedModule module, String cmd, String value) {
		Integer maxBytes = MAX_BYTES.get(cmd);
		if (maxBytes != null && value.length() / 2 > maxBytes)
			return false;
		long[] range = RANGES.get(cmd);
		if (cmd.equals("CH"))
			range = new long[] {FIRST_CHANNEL, FIRST_CHANNEL + CHANNELS - 1};
		else if (cmd.equals("ID") && !ZIGBEE_PROTOCOLS.contains(module.protocol))
			range = new long[] {0, module.protocol == XBeeProtocol.RAW_802_15_4 ? 0xFFFF : 0x7FFF};
		if (range == null)
			return true;
		if (value.length() > 8)
			return false;
		long number = Long.parseLong(value, 16);
		return number >= range[0] && number <= range[1];
	}

	private void apply(SimulatedModule module) {
		boolean rejoin = false;
		for (Map.Entry<String, String> entry : module.pending.entrySet())
			if (NETWORK_PARAMETERS.contains(entry.getKey())
					&& !entry.getValue().equals(module.parameters.get(entry.getKey())))
				rejoin = true;
		module.parameters.putAll(module.pending);
		module.pending.clear();
		if (rejoin)
			rejoin(module);
	}

	private static void rejoin(SimulatedModule module) {
		if (ZIGBEE_PROTOCOLS.contains(module.protocol))
			module.joiningUntil = System.currentTimeMillis() + JOIN_TIME + random(JOIN_JITTER);
	}

	/**
	 * Installs a firmware in a module; its parameters are kept and a ZigBee module joins its network again. A module
	 * that must be reset by hand afterwards answers nothing for its silent time.
	 * 
	 * @param module The module.
	 * @param version The firmware version.
	 * @param compatibleHardware The hardware type values the firmware runs on, empty for any.
	 * @throws XBeeException if the module's hardware is not one of them.
	 */
	synchronized void flash(SimulatedModule module, String version, List<Integer> compatibleHardware)
			throws XBeeException {
		int type = Integer.parseInt(module.hardware, 16) >> 8;
		if (compatibleHardware != null && !compatibleHardware.isEmpty() && !compatibleHardware.contains(type))
			throw new XBeeException(String.format("The firmware %s does not run on the hardware %s of the module %s.",
					version, HardwareVersion.get(type), module.address));
		module.firmware = normalize("VR", version);
		module.pending.clear();
		module.silentUntil = System.currentTimeMillis() + module.silentAfterFlash;
		rejoin(module);
	}

	// Networks.

	private Map<SimulatedModule, Membership> memberships() {
		long now = System.currentTimeMillis();
		Map<SimulatedModule, Membership> result = new HashMap<>();
		List<SimulatedModule> waiting = new ArrayList<>();
		for (SimulatedModule module : modules.values()) {
			if (module.joiningUntil > now || module.silentUntil > now)
				continue;
			if (!ZIGBEE_PROTOCOLS.contains(module.protocol))
				result.put(module, new Membership(panId(module), module.number("CH"), security(module), null));
			else if (roleOf(module) == XBeeDeviceType.COORDINATOR)
				result.put(module, new Membership(formedPan(module), formedChannel(module), security(module), null));
			else
				waiting.add(module);
		}
		// Each round joins the modules one hop further from the coordinators.
		boolean joined = true;
		while (joined) {
			Map<SimulatedModule, Membership> round = new HashMap<>();
			for (SimulatedModule module : waiting) {
				SimulatedModule best = null;
				for (SimulatedModule parent : heard.get(module).keySet())
					if (canJoinThrough(module, parent, result.get(parent))
							&& (best == null || linkQuality(module, parent) > linkQuality(module, best)))
						best = parent;
				if (best != null) {
					Membership network = result.get(best);
					round.put(module, new Membership(network.pan, network.channel, network.security,
							roleOf(module) == XBeeDeviceType.END_DEVICE ? best : null));
				}
			}
			result.putAll(round);
			waiting.removeAll(round.keySet());
			joined = !round.isEmpty();
		}
		return result;
	}

	private boolean canJoinThrough(SimulatedModule module, SimulatedModule parent, Membership network) {
		return isZigBeeParent(parent, network) && heardBothWays(module, parent) && matchesPan(module, network)
				&& channelAllowed(module, network.channel) && security(module).equals(network.security);
	}

	/**
	 * Whether a module is a ZigBee coordinator or router of a network: it sends beacons and modules join through
	 * it.
	 */
	private static boolean isZigBeeParent(SimulatedModule module, Membership network) {
		return network != null && ZIGBEE_PROTOCOLS.contains(module.protocol)
				&& roleOf(module) != XBeeDeviceType.END_DEVICE;
	}

	private static boolean matchesPan(SimulatedModule module, Membership network) {
		String id = panId(module);
		return id.equals("00") || id.equals(network.pan);
	}

	private static boolean channelAllowed(SimulatedModule module, int channel) {
		int sc = module.number("SC");
		return sc < 0 || ((sc >> (channel - FIRST_CHANNEL)) & 1) == 1;
	}

	private static String panId(SimulatedModule module) {
		return module.parameters.getOrDefault("ID", "00");
	}

	private static String formedPan(SimulatedModule coordinator) {
		String id = panId(coordinator);
		return id.equals("00") ? normalize("ID", coordinator.address.toString()) : id;
	}

	private static int formedChannel(SimulatedModule coordinator) {
		int ch = coordinator.number("CH");
		if (ch >= FIRST_CHANNEL && channelAllowed(coordinator, ch))
			return ch;
		for (int channel = FIRST_CHANNEL; channel < FIRST_CHANNEL + CHANNELS; channel++)
			if (channelAllowed(coordinator, channel))
				return channel;
		return FIRST_CHANNEL;
	}

	private static String security(SimulatedModule module) {
		return module.number("EE") == 1 ? "KY" + module.parameters.getOrDefault("KY", "") : "";
	}

	private int associationIndication(SimulatedModule module, Map<SimulatedModule, Membership> memberships) {
		if (module.joiningUntil > System.currentTimeMillis())
			return AI_JOINING;
		if (memberships.containsKey(module))
			return AI_JOINED;
		int indication = AI_NO_PAN;
		for (SimulatedModule parent : heard.get(module).keySet()) {
			Membership network = memberships.get(parent);
			if (!isZigBeeParent(parent, network))
				continue;
			if (matchesPan(module, network) && channelAllowed(module, network.channel))
				return AI_JOIN_FAILED;
			indication = AI_NO_VALID_PAN;
		}
		return indication;
	}

	private boolean heardBothWays(SimulatedModule a, SimulatedModule b) {
		return heard.get(a).containsKey(b) && heard.get(b).containsKey(a);
	}

	/** Normalised quality (0 worst .. 1 best) with which b receives a. */
	private double normalizedQuality(SimulatedModule a, SimulatedModule b) {
		Integer quality = heard.get(b).get(a);
		if (quality == null)
			return 0;
		double value = ZIGBEE_PROTOCOLS.contains(b.protocol) ? quality / 255.0 : (quality + 100) / 60.0;
		return Math.max(0, Math.min(1, value));
	}

	private double linkQuality(SimulatedModule a, SimulatedModule b) {
		return Math.min(normalizedQuality(a, b), normalizedQuality(b, a));
	}

	/** Whether traffic flows between two modules now. */
	private boolean connected(SimulatedModule a, SimulatedModule b, Map<SimulatedModule, Membership> memberships) {
		Membership ma = memberships.get(a);
		Membership mb = memberships.get(b);
		if (ma == null || mb == null || a.protocol != b.protocol || !ma.sameNetwork(mb) || !heardBothWays(a, b))
			return false;
		if (!ZIGBEE_PROTOCOLS.contains(a.protocol))
			return true;
		if (roleOf(a) == XBeeDeviceType.END_DEVICE && ma.parent != b)
			return false;
		return roleOf(b) != XBeeDeviceType.END_DEVICE || mb.parent == a;
	}

	/**
	 * Returns the route traffic takes from one module to another now: a source route given by the host if it
	 * still works, else the shortest route over good links. End devices are never hops; 802.15.4 has no hops.
	 * 
	 * @param from The source.
	 * @param to The destination.
	 * @return The modules from source to destination, {@code null} if the destination cannot be reached.
	 */
	synchronized List<SimulatedModule> path(SimulatedModule from, SimulatedModule to) {
		Map<SimulatedModule, Membership> memberships = memberships();
		List<SimulatedModule> sourceRoute = sourceRoute(from, to, memberships);
		if (sourceRoute != null)
			return sourceRoute;
		Map<SimulatedModule, Double> cost = new HashMap<>();
		Map<SimulatedModule, SimulatedModule> previous = new HashMap<>();
		List<SimulatedModule> open = new ArrayList<>();
		cost.put(from, 0.0);
		open.add(from);
		while (!open.isEmpty()) {
			open.sort(Comparator.comparingDouble(cost::get));
			SimulatedModule current = open.remove(0);
			if (current == to)
				break;
			if (current != from && (roleOf(current) == XBeeDeviceType.END_DEVICE
					|| current.protocol == XBeeProtocol.RAW_802_15_4))
				continue;
			for (SimulatedModule next : heard.get(current).keySet()) {
				if (!connected(current, next, memberships))
					continue;
				double nextCost = cost.get(current) + 1 + 0.5 * (1 - linkQuality(current, next));
				if (nextCost < cost.getOrDefault(next, Double.MAX_VALUE)) {
					cost.put(next, nextCost);
					previous.put(next, current);
					if (!open.contains(next))
						open.add(next);
				}
			}
		}
		if (from != to && !previous.containsKey(to))
			return null;
		List<SimulatedModule> path = new ArrayList<>();
		for (SimulatedModule step = to; step != null; step = previous.get(step))
			path.add(0, step);
		return path;
	}

	private List<SimulatedModule> sourceRoute(SimulatedModule from, SimulatedModule to,
			Map<SimulatedModule, Membership> memberships) {
		List<XBee16BitAddress> hops = from.sourceRoutes.get(to.address);
		if (hops == null)
			return null;
		List<SimulatedModule> path = new ArrayList<>();
		path.add(from);
		for (int i = hops.size() - 1; i >= 0; i--) {
			SimulatedModule hop = null;
			for (SimulatedModule module : modules.values())
				if (memberships.containsKey(module) && address16(module, memberships).equals(hops.get(i).toString()))
					hop = module;
			if (hop == null)
				break;
			path.add(hop);
		}
		path.add(to);
		for (int i = 1; i < path.size(); i++)
			if (path.size() != hops.size() + 2 || !connected(path.get(i - 1), path.get(i), memberships)) {
				// A broken source route is dropped, and the module discovers a route again.
				from.sourceRoutes.remove(to.address);
				return null;
			}
		return path;
	}

	/**
	 * Returns the time a request takes to go along a route, be answered and come back.
	 * 
	 * @param path The route, from the local module to the destination.
	 * @return The time, in milliseconds; a sleeping end device holds the request until it wakes up.
	 */
	synchronized int roundTrip(List<SimulatedModule> path) {
		return 2 * pathTime(path) + sleepTime(path.get(path.size() - 1));
	}

	private int pathTime(List<SimulatedModule> path) {
		int time = 0;
		for (int i = 1; i < path.size(); i++)
			time += HOP_TIME + random(HOP_JITTER)
					+ (linkQuality(path.get(i - 1), path.get(i)) < WEAK_LINK ? WEAK_HOP_TIME : 0);
		return time;
	}

	/**
	 * Returns how long a sleeping end device takes to wake up and take a request (up to its sleep period SP, in
	 * 10 ms units); once awake it stays awake for its time before sleep ST (ms) and answers at once.
	 */
	private int sleepTime(SimulatedModule module) {
		if (roleOf(module) != XBeeDeviceType.END_DEVICE || module.number("SM") <= 0)
			return 0;
		long now = System.currentTimeMillis();
		if (now < module.awakeUntil)
			return 0;
		int wait = random(Math.max(module.number("SP"), 0) * 10);
		module.awakeUntil = now + wait + Math.max(module.number("ST"), 0);
		return wait;
	}

	/**
	 * Returns the time the local module takes to answer an AT command.
	 * 
	 * @return The time, in milliseconds.
	 */
	int localCommandTime() {
		return LOCAL_COMMAND_TIME + random(LOCAL_COMMAND_TIME);
	}

	/**
	 * Answers a node discovery: every other member of the module's network that can be reached answers after a
	 * random wait, the time its answer travels and, for a sleeping end device, the time until it wakes up.
	 * 
	 * @param from The module that discovers.
	 * @return The answers, earliest first.
	 */
	synchronized List<Answer> discoverNodes(SimulatedModule from) {
		List<Answer> answers = new ArrayList<>();
		for (SimulatedModule module : modules.values()) {
			if (module == from)
				continue;
			List<SimulatedModule> path = path(from, module);
			if (path != null)
				answers.add(new Answer(identify(module, false),
						random(DISCOVERY_BACKOFF) + roundTrip(path)));
		}
		answers.sort(Comparator.comparingInt(answer -> answer.delay));
		return answers;
	}

	/**
	 * Returns the neighbour table of a module: the members of its network it receives, with the quality it
	 * receives them with. ZigBee end devices hold only their parent, and routers hold an end device only when they
	 * are its parent.
	 * 
	 * @param module The module.
	 * @return The entries.
	 */
	synchronized List<Entry> neighbours(SimulatedModule module) {
		Map<SimulatedModule, Membership> memberships = memberships();
		List<Entry> entries = new ArrayList<>();
		for (Map.Entry<SimulatedModule, Integer> received : heard.get(module).entrySet()) {
			SimulatedModule peer = received.getKey();
			if (!connected(module, peer, memberships))
				continue;
			Neighbor.Relationship relationship = memberships.get(module).parent == peer ? Neighbor.Relationship.PARENT
					: memberships.get(peer).parent == module ? Neighbor.Relationship.CHILD : Neighbor.Relationship.SIBLING;
			entries.add(new Entry(new Identity(peer.address, new XBee16BitAddress(address16(peer, memberships)),
					roleOf(peer), peer.protocol, null, null, null, null), relationship, received.getValue()));
		}
		return entries;
	}

	/**
	 * Runs a beacon scan from a module: the ZigBee coordinators and routers it receives tell their network.
	 * 
	 * @param scanner The scanning module.
	 * @param allChannels {@code true} to listen on every channel, {@code false} only on the channels of its SC.
	 * @return The networks heard, one beacon per network with the best signal.
	 */
	synchronized List<NetworkBeacon> beacons(SimulatedModule scanner, boolean allChannels) {
		Map<SimulatedModule, Membership> memberships = memberships();
		Map<String, NetworkBeacon> networks = new LinkedHashMap<>();
		for (Map.Entry<SimulatedModule, Integer> received : heard.get(scanner).entrySet()) {
			SimulatedModule sender = received.getKey();
			Membership network = memberships.get(sender);
			if (!isZigBeeParent(sender, network) || (!allChannels && !channelAllowed(scanner, network.channel)))
				continue;
			String key = network.pan + "/" + network.channel;
			int rssi = -100 + received.getValue() * 60 / 255;
			boolean joining = sender.number("NJ") != 0;
			NetworkBeacon known = networks.get(key);
			if (known != null) {
				rssi = Math.max(rssi, known.getRssi());
				joining |= known.allowsJoining();
			}
			byte[] pan = HexUtils.hexStringToByteArray(String.format("%16s", network.pan).replace(' ', '0'));
			networks.put(key, new NetworkBeacon(pan, network.channel, rssi, joining));
		}
		return new ArrayList<>(networks.values());
	}

	/**
	 * Returns the time a beacon scan takes.
	 * 
	 * @param scanner The scanning module.
	 * @param allChannels Whether every channel is scanned.
	 * @return The time, in milliseconds.
	 */
	synchronized int scanTime(SimulatedModule scanner, boolean allChannels) {
		int sc = scanner.number("SC");
		return SCAN_CHANNEL_TIME * (allChannels || sc < 0 ? CHANNELS : Integer.bitCount(sc));
	}

	// Packets.

	/**
	 * Sends an API frame from the local module into the air. What it causes happens later on the radio thread:
	 * answers reach {@code receiver} (which drops them when its connection is closed) and remote commands take
	 * effect.
	 * 
	 * @param from The local module.
	 * @param packet The frame.
	 * @param receiver The local device that gets the answers.
	 */
	synchronized void send(SimulatedModule from, XBeePacket packet, XBeeDevice receiver) {
		if (packet instanceof ZigBeeCreateSourceRoutePacket) {
			ZigBeeCreateSourceRoutePacket route = (ZigBeeCreateSourceRoutePacket) packet;
			from.sourceRoutes.put(route.get64bitDestinationAddress(), route.getHops());
		} else if (packet instanceof TransmitPacket) {
			TransmitPacket transmit = (TransmitPacket) packet;
			SimulatedModule to = modules.get(transmit.get64bitDestinationAddress());
			List<SimulatedModule> path = to == null ? null : path(from, to);
			if (path == null || path.size() < 2)
				return;
			if (ZIGBEE_PROTOCOLS.contains(from.protocol) && from.number("AR") >= 0 && from.number("AR") != 0xFF)
				// The destination answers the aggregator with the record of the route it came along.
				schedule(roundTrip(path), () -> receiver.receive(routeRecord(path)));
			if (TRACE_PROTOCOLS.contains(from.protocol)
					&& (transmit.getTransmitOptions() & TransmitPacket.OPTION_TRACE_ROUTE) != 0) {
				// Each module along the route reports the hop it sends the transmission over.
				int reached = LOCAL_COMMAND_TIME;
				for (int i = 0; i < path.size() - 1; i++) {
					XBeePacket hop = new RouteInformationPacket(from.address, to.address, path.get(i).address,
							path.get(i + 1).address);
					schedule(reached + pathTime(path.subList(0, i + 1)), () -> receiver.receive(hop));
					reached += pathTime(path.subList(i, i + 2));
				}
			}
		} else if (packet instanceof RemoteATCommandPacket) {
			RemoteATCommandPacket command = (RemoteATCommandPacket) packet;
			boolean broadcast = command.get64bitDestinationAddress().equals(XBee64BitAddress.BroadcastAddress());
			boolean apply = (command.getTransmitOptions() & RemoteATCommandPacket.OPTION_APPLY_CHANGES) != 0;
			for (SimulatedModule module : modules.values()) {
				if (module == from || !(broadcast || module.address.equals(command.get64bitDestinationAddress())))
					continue;
				List<SimulatedModule> path = path(from, module);
				if (path != null)
					schedule(pathTime(path) + sleepTime(module),
							() -> execute(module, command.getCommand(), command.getParameter(), apply));
			}
		}
	}

	private ZigBeeRouteRecordIndicatorPacket routeRecord(List<SimulatedModule> path) {
		synchronized (this) {
			Map<SimulatedModule, Membership> memberships = memberships();
			List<XBee16BitAddress> hops = new ArrayList<>();
			for (int i = path.size() - 2; i > 0; i--)
				hops.add(new XBee16BitAddress(address16(path.get(i), memberships)));
			SimulatedModule source = path.get(path.size() - 1);
			return new ZigBeeRouteRecordIndicatorPacket(source.address,
					new XBee16BitAddress(address16(source, memberships)), hops);
		}
	}

	private void schedule(int delay, Runnable action) {
		air.schedule(action, delay, TimeUnit.MILLISECONDS);
	}

	// Helpers.

	private static int random(int bound) {
		return bound <= 0 ? 0 : ThreadLocalRandom.current().nextInt(bound);
	}

	/**
	 * Waits, as the module or the air takes time.
	 * 
	 * @param millis The time, in milliseconds.
	 * @throws XBeeException if the thread is interrupted.
	 */
	static void pause(long millis) throws XBeeException {
		try {
			Thread.sleep(Math.max(0, millis));
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new XBeeException("The operation was interrupted.");
		}
	}
}
