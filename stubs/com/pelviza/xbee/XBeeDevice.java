/* Stand-in for the maker's radio module library (com.pelviza.xbee): a radio module, the local one on the stand-in
 * serial port or a remote one reached through it; every answer comes from the simulated modules of the network
 * description file (see SimulatedNetwork). */
package com.pelviza.xbee;

import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.listeners.XBeePacketReceiveListener;
import com.pelviza.xbee.models.ATCommand;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A radio module. The local module is attached to a serial port ({@link #getXBeeInterface()} is its
 * {@link XBeeSerialIOSerialPort}); a remote module is reached over the air through a local one (its interface is
 * that local {@code XBeeDevice}) and needs the local module in API mode.
 * <p>
 * The identity read from the module (addresses, node identifier, role, protocol, versions, mode) is kept and
 * answered without further communication. Synchronous operations work whether the connection is open or not;
 * sending packets and receiving them needs {@link #connect()}.
 */
public class XBeeDevice {

	/** Time a request waits for a remote module by default, in milliseconds. */
	private static final int DEFAULT_TIMEOUT = 4000;
	/** Commands sent to read the identity of a module. */
	private static final int IDENTITY_COMMANDS = 8;
	/** Time the module keeps a node discovery open after the last answer, in milliseconds. */
	private static final int DISCOVERY_QUIET_TIME = 300;
	/** Time the module needs to install a firmware and restart, in milliseconds. */
	private static final int FLASH_TIME = 500;
	/** Commands that execute an action instead of reading a parameter when they have no value. */
	private static final Set<String> ACTIONS = new HashSet<>(Arrays.asList("AC", "WR", "RE", "FR", "NR", "ND", "CN"));

	private static final Logger LOGGER = Logger.getLogger(XBeeDevice.class.getName());

	private final XBee64BitAddress address64;
	private final boolean remote;
	private volatile Object xbeeInterface;
	private volatile boolean connected = false;
	private volatile XBeeMode mode;
	private volatile XBee16BitAddress address16;
	private volatile String nodeId;
	private volatile XBeeDeviceType deviceType;
	private volatile XBeeProtocol protocol;
	private volatile String firmwareVersion;
	private volatile HardwareVersion hardwareVersion;
	private volatile String hardwareVersionString;
	private volatile int defaultTimeout = DEFAULT_TIMEOUT;
	private volatile int remoteATCommandOptions = RemoteATCommandPacket.OPTION_APPLY_CHANGES;
	private final List<XBeePacketReceiveListener> listeners = new CopyOnWriteArrayList<>();

	/**
	 * Creates the local device of a module that answered on a serial port.
	 */
	XBeeDevice(AbstractXBeeSerialPort port, SimulatedNetwork.Identity identity) {
		this.address64 = identity.address64;
		this.remote = false;
		this.xbeeInterface = port;
		update(identity);
	}

	/**
	 * Creates a remote device reached through a local one.
	 */
	XBeeDevice(XBeeDevice localDevice, SimulatedNetwork.Identity identity) {
		this.address64 = identity.address64;
		this.remote = true;
		this.xbeeInterface = localDevice;
		update(identity);
	}

	private void update(SimulatedNetwork.Identity identity) {
		address16 = identity.address16;
		nodeId = identity.nodeId;
		deviceType = XBee.isRoleDiscoverable() ? identity.role : XBeeDeviceType.UNKNOWN;
		protocol = identity.protocol;
		firmwareVersion = identity.firmware;
		hardwareVersionString = identity.hardware;
		hardwareVersion = identity.hardwareVersion();
		if (identity.mode != null)
			mode = identity.mode;
	}

	/**
	 * Returns the role of the module.
	 * 
	 * @return The role; {@code UNKNOWN} unless {@link XBee#setRoleDiscoverable(boolean)} was enabled.
	 */
	public XBeeDeviceType getDeviceType() {
		return deviceType;
	}

	/**
	 * Returns the protocol of the module's firmware.
	 * 
	 * @return The protocol.
	 */
	public XBeeProtocol getXBeeProtocol() {
		return protocol;
	}

	/**
	 * Returns the operating mode: for the local module the mode the host talks to it in.
	 * 
	 * @return The mode, {@code null} for a remote module whose mode was not read.
	 */
	public XBeeMode getMode() {
		return mode;
	}

	/**
	 * Sets the operating mode the host talks to the module in, for example after its AP parameter was changed.
	 * 
	 * @param mode The mode.
	 */
	public void setMode(XBeeMode mode) {
		this.mode = mode;
	}

	/**
	 * Returns the node identifier (NI).
	 * 
	 * @return The identifier, {@code null} if it was not read.
	 */
	public String getNodeIdentifier() {
		return nodeId;
	}

	/**
	 * Returns the 64-bit address as text.
	 * 
	 * @return 16 upper case hexadecimal digits.
	 */
	public String getAddressString() {
		return address64.toString();
	}

	/**
	 * Returns the 64-bit address.
	 * 
	 * @return The address.
	 */
	public XBee64BitAddress get64bitAddress() {
		return address64;
	}

	/**
	 * Returns the 16-bit network address.
	 * 
	 * @return The address; {@code FFFE} when the module has none.
	 */
	public XBee16BitAddress get16bitAddress() {
		return address16;
	}

	/**
	 * Returns the firmware version (VR).
	 * 
	 * @return Hexadecimal text, {@code null} if it was not read.
	 */
	public String getFirmwareVersion() {
		return firmwareVersion;
	}

	/**
	 * Sets the firmware version kept for the module.
	 * 
	 * @param firmwareVersion The version, hexadecimal text.
	 */
	public void setFirmwareVersion(String firmwareVersion) {
		this.firmwareVersion = firmwareVersion;
	}

	/**
	 * Returns the hardware type.
	 * 
	 * @return The hardware version, {@code null} if it was not read.
	 */
	public HardwareVersion getHardwareVersion() {
		return hardwareVersion;
	}

	/**
	 * Sets the hardware type kept for the module.
	 * 
	 * @param hardwareVersion The hardware version.
	 */
	public void setHardwareVersion(HardwareVersion hardwareVersion) {
		this.hardwareVersion = hardwareVersion;
	}

	/**
	 * Returns the hardware version (HV) as text.
	 * 
	 * @return Hexadecimal text, {@code null} if it was not read.
	 */
	public String getHardwareVersionString() {
		return hardwareVersionString;
	}

	/**
	 * Returns what the module is reached through.
	 * 
	 * @return The {@link XBeeSerialIOSerialPort} of a local module, the local {@code XBeeDevice} of a remote one.
	 */
	public Object getXBeeInterface() {
		return xbeeInterface;
	}

	/**
	 * Sets the local module a remote module is reached through, for example after the local one was opened
	 * again.
	 * 
	 * @param localDevice The local module.
	 * @throws IllegalStateException if this is a local module.
	 */
	public void setXBeeInterface(XBeeDevice localDevice) {
		if (!remote)
			throw new IllegalStateException("A local module is reached through its serial port.");
		xbeeInterface = localDevice;
	}

	/**
	 * Returns whether the module is reached over the air.
	 * 
	 * @return {@code true} for a remote module.
	 */
	public boolean isRemote() {
		return remote;
	}

	/**
	 * Returns whether the connection is open; a remote module shares the connection of its local module.
	 * 
	 * @return {@code true} if it is open.
	 */
	public boolean isConnected() {
		return remote ? localDevice().isConnected() : connected;
	}

	/**
	 * Opens the connection (of the local module, for a remote one), so packets can be sent and received.
	 * 
	 * @throws XBeeException if the module does not answer.
	 */
	public void connect() throws XBeeException {
		if (remote) {
			localDevice().connect();
			return;
		}
		if (!connected) {
			reach(1);
			connected = true;
		}
	}

	/**
	 * Closes the connection of a local module; packets arriving later are dropped. A remote module leaves the
	 * connection of its local module open for the others.
	 */
	public void disconnect() {
		if (!remote)
			connected = false;
	}

	/**
	 * Reads the identity of the module again: addresses, node identifier, role, versions and mode.
	 * 
	 * @throws XBeeException if the module does not answer.
	 */
	public void readDeviceInfo() throws XBeeException {
		SimulatedModule module = reach(IDENTITY_COMMANDS);
		update(SimulatedNetwork.get().identify(module, true));
	}

	/**
	 * Reads the identity of the module if part of it was never read.
	 * 
	 * @throws XBeeException if the module does not answer.
	 */
	public void initializeParameters() throws XBeeException {
		if (firmwareVersion == null || hardwareVersion == null || nodeId == null || mode == null)
			readDeviceInfo();
	}

	/**
	 * Reads a parameter.
	 * 
	 * @param atCommand The AT command.
	 * @return The value, hexadecimal text with two digits per byte (empty for write-only parameters).
	 * @throws XBeeException if the module does not answer or has no such parameter.
	 */
	public String readParameter(String atCommand) throws XBeeException {
		return SimulatedNetwork.get().read(reach(1), atCommand);
	}

	/**
	 * Writes a parameter and applies it (a remote module applies it when the remote command options ask so,
	 * else on AC or WR), or executes an action: {@code AC} applies written values, {@code WR} also saves them,
	 * {@code RE} (blank value) restores the parameters of the network description file, {@code FR} restarts the
	 * module with its saved parameters.
	 * 
	 * @param atCommand The AT command.
	 * @param hexValue The value, hexadecimal text; blank for an action.
	 * @return The status the module answers.
	 * @throws XBeeException if the module does not answer.
	 */
	public ATCommandStatus setParameter(String atCommand, String hexValue) throws XBeeException {
		boolean apply = !remote || (remoteATCommandOptions & RemoteATCommandPacket.OPTION_APPLY_CHANGES) != 0;
		return SimulatedNetwork.get().execute(reach(1), atCommand, hexValue == null ? "" : hexValue.trim(), apply);
	}

	/**
	 * Writes a parameter without applying it: it takes effect with a later {@code AC} or {@code WR}, as the
	 * serial settings of the local module must.
	 * 
	 * @param atCommand The AT command.
	 * @param hexValue The value, hexadecimal text; blank for an action.
	 * @return The status the module answers.
	 * @throws XBeeException if the module does not answer.
	 */
	public ATCommandStatus queueParameter(String atCommand, String hexValue) throws XBeeException {
		return SimulatedNetwork.get().execute(reach(1), atCommand, hexValue == null ? "" : hexValue.trim(), false);
	}

	/**
	 * Sends AT commands in order and waits for each answer. Written values are queued until an {@code AC} or
	 * {@code WR} of the list applies them.
	 * 
	 * @param commands The commands.
	 * @throws XBeeException if the module does not answer or answers a status other than OK.
	 */
	public void sendQueueATCommands(List<ATCommand> commands) throws XBeeException {
		SimulatedNetwork network = SimulatedNetwork.get();
		for (ATCommand command : commands) {
			SimulatedModule module = reach(1);
			String value = command.getParameterString();
			if ((value == null || value.isEmpty()) && !ACTIONS.contains(command.getCommand())) {
				network.read(module, command.getCommand());
				continue;
			}
			ATCommandStatus status = network.execute(module, command.getCommand(), value == null ? "" : value, false);
			if (status != ATCommandStatus.OK)
				throw new XBeeException(String.format("%s: %s", command.getCommand(), status.getDescription()));
		}
	}

	/**
	 * Sends an AT command to the local module without waiting for its answer.
	 * 
	 * @param command The command.
	 * @throws XBeeException if the connection is closed or the module does not answer.
	 */
	public void sendATCommandAsync(ATCommand command) throws XBeeException {
		SimulatedModule module = open();
		String value = command.getParameterString();
		if ((value != null && !value.isEmpty()) || ACTIONS.contains(command.getCommand()))
			SimulatedNetwork.get().execute(module, command.getCommand(), value == null ? "" : value, true);
	}

	/**
	 * Sends an API frame through the local module without waiting: what it causes arrives later at the packet
	 * listeners.
	 * 
	 * @param packet The frame.
	 * @throws InvalidModeException if the module or the host is not in API mode.
	 * @throws XBeeException if the connection is closed or the module does not answer.
	 */
	public void sendXBeePacketAsync(XBeePacket packet) throws InvalidModeException, XBeeException {
		if (mode != XBeeMode.API)
			throw new InvalidModeException("API frames need the local module in API mode.");
		SimulatedModule module = open();
		SimulatedNetwork.get().send(module, packet, this);
	}

	/**
	 * Adds a listener of the packets the local module receives while its connection is open.
	 * 
	 * @param listener The listener.
	 */
	public void addPacketReceiveListener(XBeePacketReceiveListener listener) {
		listeners.add(listener);
	}

	/**
	 * Removes a packet listener.
	 * 
	 * @param listener The listener.
	 */
	public void removePacketReceiveListener(XBeePacketReceiveListener listener) {
		listeners.remove(listener);
	}

	/**
	 * Delivers a packet that arrived at the local module, if its connection is open.
	 */
	void receive(XBeePacket packet) {
		if (!connected)
			return;
		for (XBeePacketReceiveListener listener : listeners)
			try {
				listener.packetReceived(packet);
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "A packet listener failed.", e);
			}
	}

	/**
	 * Searches the networks around the local ZigBee module (beacon scan).
	 * 
	 * @param allChannels {@code true} to listen on every channel, {@code false} only on the channels of its SC.
	 * @return The networks heard.
	 * @throws XBeeException if the module cannot scan or does not answer.
	 */
	public ArrayList<NetworkBeacon> scanNetworks(boolean allChannels) throws XBeeException {
		if (!NetworkScan.supportsNetworkScan(this))
			throw new XBeeException("Only a local ZigBee module can scan for networks.");
		SimulatedNetwork network = SimulatedNetwork.get();
		SimulatedModule module = reach(1);
		SimulatedNetwork.pause(network.scanTime(module, allChannels));
		return new ArrayList<>(network.beacons(module, allChannels));
	}

	/**
	 * Saves the parameters in the module's non-volatile memory (WR).
	 * 
	 * @throws XBeeException if the module does not answer or refuses.
	 */
	public void saveSettings() throws XBeeException {
		ATCommandStatus status = setParameter("WR", "");
		if (status != ATCommandStatus.OK)
			throw new XBeeException(String.format("WR: %s", status.getDescription()));
	}

	/**
	 * Forgets what was read of the module and reads its identity again (a local module also closes its
	 * connection).
	 * 
	 * @throws XBeeException if the module does not answer; the versions and mode are then unknown.
	 */
	public void purgeConnection() throws XBeeException {
		firmwareVersion = null;
		hardwareVersion = null;
		hardwareVersionString = null;
		if (remote)
			mode = null;
		else
			disconnect();
		readDeviceInfo();
	}

	/**
	 * Sets how long a request waits for a remote module.
	 * 
	 * @param timeout The time, in milliseconds.
	 */
	public void setDefaultTimeout(int timeout) {
		this.defaultTimeout = timeout;
	}

	/**
	 * Sets the options of the remote AT commands sent to this module; with
	 * {@link RemoteATCommandPacket#OPTION_APPLY_CHANGES} written values apply at once.
	 * 
	 * @param options The options.
	 */
	public void setRemoteATCommandOptions(int options) {
		this.remoteATCommandOptions = options;
	}

	/**
	 * Installs a firmware in the module (the local one over its serial port, a remote one over the air through
	 * its local module). Its parameters are kept.
	 * 
	 * @param firmwareVersion The firmware version, hexadecimal text.
	 * @param compatibleHardwareVersions Hardware type values the firmware runs on, empty for any.
	 * @throws XBeeException if the module does not answer or its hardware is not one of them.
	 */
	public void flashFirmware(String firmwareVersion, List<Integer> compatibleHardwareVersions) throws XBeeException {
		SimulatedNetwork network = SimulatedNetwork.get();
		SimulatedModule module = reach(1);
		network.flash(module, firmwareVersion, compatibleHardwareVersions);
		SimulatedNetwork.pause(FLASH_TIME);
		this.firmwareVersion = network.identify(module, true).firmware;
	}

	/**
	 * Discovers the other modules of the local module's network: each answers after a random wait and the time
	 * its answer travels. Returns when the answers stop, at the latest after the timeout, or when the thread is
	 * interrupted.
	 * 
	 * @param timeout Longest time to wait for answers, in milliseconds.
	 * @param listener Receives each module that answers, as a remote device with its addresses, node identifier,
	 *                 role and protocol read.
	 * @throws XBeeException if this is not a local module or it does not answer.
	 */
	public void discoverNodes(int timeout, Consumer<XBeeDevice> listener) throws XBeeException {
		if (remote)
			throw new XBeeException("Only the local module discovers the modules of its network.");
		SimulatedNetwork network = SimulatedNetwork.get();
		SimulatedModule module = reach(1);
		long start = System.currentTimeMillis();
		int end = DISCOVERY_QUIET_TIME;
		for (SimulatedNetwork.Answer answer : network.discoverNodes(module)) {
			if (answer.delay > timeout || !waitUntil(start + answer.delay))
				break;
			listener.accept(new XBeeDevice(this, answer.identity));
			end = answer.delay + DISCOVERY_QUIET_TIME;
		}
		waitUntil(start + Math.min(timeout, end));
	}

	/**
	 * Reads the neighbour table of the module.
	 * 
	 * @return The modules it receives, as remote devices with their addresses, role and protocol read.
	 * @throws XBeeException if the module does not answer.
	 */
	public List<Neighbor> readNeighbors() throws XBeeException {
		SimulatedModule module = reach(1);
		XBeeDevice local = remote ? localDevice() : this;
		List<Neighbor> neighbors = new ArrayList<>();
		for (SimulatedNetwork.Entry entry : SimulatedNetwork.get().neighbours(module))
			neighbors.add(new Neighbor(new XBeeDevice(local, entry.identity), entry.relationship, entry.quality));
		return neighbors;
	}

	private XBeeDevice localDevice() {
		return (XBeeDevice) xbeeInterface;
	}

	/**
	 * Returns the simulated local module if it answers the host's port settings and mode.
	 */
	private SimulatedModule answeringModule(SimulatedNetwork network) {
		AbstractXBeeSerialPort port = (AbstractXBeeSerialPort) xbeeInterface;
		return network.answering(port.getPort(), port.currentParameters(), mode);
	}

	/**
	 * Returns the module after the time the given number of requests and answers take.
	 * 
	 * @throws XBeeException if the module (or for a remote module, the local one) does not answer.
	 */
	private SimulatedModule reach(int commands) throws XBeeException {
		// In this stub every answer and delay is computed from the network description file and
		// paused for; no module is reached over a serial port.
		SimulatedNetwork network = SimulatedNetwork.get();
		XBeeDevice local = remote ? localDevice() : this;
		SimulatedModule localModule = local.answeringModule(network);
		if (localModule == null) {
			SimulatedNetwork.pause(SimulatedNetwork.NO_ANSWER_TIME);
			throw new XBeeException(String.format("The module on the port %s does not answer.",
					((AbstractXBeeSerialPort) local.xbeeInterface).getPort()));
		}
		if (!remote) {
			int time = 0;
			for (int i = 0; i < commands; i++)
				time += network.localCommandTime();
			SimulatedNetwork.pause(time);
			return localModule;
		}
		if (local.mode != XBeeMode.API)
			throw new XBeeException("Remote modules are reached only with the local module in API mode.");
		SimulatedModule target = network.module(address64);
		for (int i = 0; i < commands; i++) {
			List<SimulatedModule> path = target == null ? null : network.path(localModule, target);
			int time = path == null ? Integer.MAX_VALUE : network.roundTrip(path);
			if (time > defaultTimeout) {
				SimulatedNetwork.pause(defaultTimeout);
				throw new XBeeException(String.format("The module %s did not answer within %d ms.", address64,
						defaultTimeout));
			}
			SimulatedNetwork.pause(time);
		}
		return target;
	}

	/**
	 * Returns the local module of an open connection.
	 * 
	 * @throws XBeeException if this is a remote module, the connection is closed or the module does not answer.
	 */
	private SimulatedModule open() throws XBeeException {
		if (remote)
			throw new XBeeException("Frames are sent through the local module.");
		if (!connected)
			throw new XBeeException("The connection of the local module is not open.");
		return reach(0);
	}

	private static boolean waitUntil(long time) {
		try {
			Thread.sleep(Math.max(0, time - System.currentTimeMillis()));
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof XBeeDevice && ((XBeeDevice) obj).address64.equals(address64);
	}

	@Override
	public int hashCode() {
		return address64.hashCode();
	}

	@Override
	public String toString() {
		return nodeId == null || nodeId.isEmpty() ? address64.toString() : nodeId + " (" + address64 + ")";
	}
}
