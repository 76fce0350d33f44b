package com.pelviza.xbna.app.utils;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.InvalidModeException;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.ATCommand;
import com.pelviza.xbee.models.HardwareVersionEnum;
import com.pelviza.xbee.models.XBee16BitAddress;
import com.pelviza.xbee.models.XBee64BitAddress;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbee.packet.common.RemoteATCommandPacket;
import com.pelviza.xbee.packet.zigbee.ZigBeeCreateSourceRoutePacket;
import com.pelviza.xbee.utils.HexUtils;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ConfigurationProfile;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.NetworkRoute;
import com.pelviza.xctung.firmware.exceptions.ParsingException;
import com.pelviza.xctung.firmware.models.XBeeFirmware;
import com.pelviza.xctung.firmware.tools.XMLFirmwareParser;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Utility class that offers several static methods for network management.
 * 
 */
public class NetworkUtils {

	// Constants.
	private static final String AR_AGGREGATOR_MODE = "00";
	/**
	 * Fallback AR value stored when the initial AR read fails, so a later restore still has a hex
	 * value to write back.
	 */
	private static final String DEFAULT_AR_AGGREGATOR_MODE = "FF";

	/**
	 * AT command names sent to the local device while configuring or restoring it as aggregator;
	 * WR follows AC so that the applied value is also saved.
	 */
	private static final String AR_COMMAND = "AR";
	private static final String AC_COMMAND = "AC";
	private static final String WR_COMMAND = "WR";
	private static final String FR_COMMAND = "FR";

	/**
	 * AT command names used to read sleep settings and to start a node discovery.
	 */
	private static final String SP_COMMAND = "SP";
	private static final String SN_COMMAND = "SN";
	private static final String ND_COMMAND = "ND";

	/**
	 * Lower bound, in milliseconds, for any value returned by getSleepTimeout.
	 */
	public static final int MIN_PACKET_TIMEOUT = 10000; // 10 secs.
	// Variables.
	private static String arInitialValue = "";

	/**
	 * Retrieves the firmware defined in this profile.
	 * 
	 * @return The firmware defined in this profile.
	 * @throws ParsingException
	 *             if there is an error reading the firmware file.
	 */
	public static XBeeFirmware getFirmware(ConfigurationProfile configProfile) throws ParsingException {

		// Only the first firmware parsed from the profile's radio_fw file is used; an empty or
		// null result gives null.
		ArrayList<XBeeFirmware> firmwares = XMLFirmwareParser.parseFile(
				new File(configProfile.getProfileTempPath(), "radio_fw/"
						+ configProfile.getProfile().getFirmwareFile()), true);

		if (firmwares != null && firmwares.size() > 0)
			return firmwares.get(0);

		return null;
	}

	/**
	 * Returns whether the provided device is S2B.
	 * 
	 * @param xbee
	 *            The device to get if it is S2B.
	 * 
	 * @return {@code true} if the device is S2B, {@code false} otherwise.
	 */
	public static boolean isS2B(XBeeDevice xbee) {
		// Checks the device for null first, but getHardwareVersion is called without a null check,
		// so a ZigBee device without a hardware version throws.
		return xbee != null
				&& xbee.getXBeeProtocol() == XBeeProtocol.ZIGBEE
				&& (xbee.getHardwareVersion().getValue() == HardwareVersionEnum.XB24_BXIX_XXX.getValue()
						|| xbee.getHardwareVersion().getValue() == HardwareVersionEnum.XBP24_BXIX_XXX.getValue() || xbee
						.getHardwareVersion().getValue() == HardwareVersionEnum.XBP24B.getValue());
	}

	/**
	 * Returns whether the given device is ZigBee based, that is, its protocol
	 * is ZigBee, ZNET, or Smart Energy.
	 * 
	 * @param xbee
	 *            The XBee device to check if it is ZigBee based.
	 * 
	 * @return {@code true} if XBee protocol is ZigBee, ZNET, or Smart Energy,
	 *         {@code false} otherwise.
	 */
	public static boolean isZigBeeBased(XBeeDevice xbee) {
		// Unlike isS2B, a null device is not accepted here and throws.
		if (xbee.getXBeeProtocol() == XBeeProtocol.ZIGBEE || xbee.getXBeeProtocol() == XBeeProtocol.ZNET
				|| xbee.getXBeeProtocol() == XBeeProtocol.SMART_ENERGY)
			return true;
		else
			return false;
	}

	/**
	 * Returns the expected packet timeout for the given XBee device.
	 * <p>
	 * XBee devices in sleeping mode will hold data packets until they get out
	 * of this mode, which they do periodically. Because of this, the packet
	 * timeout must be at least the expected time while the device is sleeping.
	 * </p>
	 * 
	 * @param xbee
	 *            The device to get the expected packet timeout.
	 * 
	 * @return The expected packet timeout for the given XBee device.
	 */
	public static int getSleepTimeout(XBeeDevice xbee) {
		// Starts at 0 so that a failed or missing read falls through to the minimum in the finally
		// block.
		int timeout = 0;
		try {
			// Get the sleep period.
			String value = xbee.readParameter(SP_COMMAND);
			if (value != null)
				// Sleep period is expressed in 10milliseconds.
				timeout = Integer.parseInt(value, 16) * 10;

			// For protocols other than 802.15.4 the period is multiplied by SN. For example, SP
			// 0x64 gives 100 * 10 = 1000 ms, and SN 0x03 gives 3000 ms, which is then raised to
			// 10000.
			if (xbee.getXBeeProtocol() != XBeeProtocol.RAW_802_15_4) {
				value = xbee.readParameter(SN_COMMAND);
				if (value != null)
					timeout = timeout * Integer.parseInt(value, 16);
			}
		} catch (Exception e) {
			// Any failure, including a non-hex value or overflow, is logged and the partial value
			// is kept before the minimum is applied.
			AppLogger.logError(e.getMessage(), e, NetworkUtils.class);
		} finally {
			// Check that timeout is larger than minimum.
			timeout = timeout < MIN_PACKET_TIMEOUT ? MIN_PACKET_TIMEOUT : timeout;
		}
		return timeout;
	}

	/**
	 * Stores the initial aggrgator address of the local device. No
	 * configuration commands will be sent to this device.
	 * 
	 * <p>
	 * This value is used to determine whether a restore command must be send to
	 * the local device upon a method call to
	 * {@link #configureLocalAsAggregator(boolean)} with false as parameter.
	 * </p>
	 * 
	 * @param xbee
	 *            The XBee device to retrieve its AR initial value.
	 */
	public static void storeLocalARInitialValue(XBeeDevice xbee) {

		// Non-ZigBee devices keep the previous arInitialValue, which is the empty string unless it
		// was set before.
		if (!isZigBeeBased(xbee))
			return;

		try {
			arInitialValue = xbee.readParameter(AR_COMMAND);
		} catch (NumberFormatException | XBeeException e) {
			AppLogger.logError(e.getMessage(), e, NetworkUtils.class);
			// Only a read failure sets the fallback; a null read result is stored as is.
			arInitialValue = DEFAULT_AR_AGGREGATOR_MODE;
		}
	}

	/**
	 * Configures/restores the local device as Aggregator.
	 * 
	 * @param aggregator
	 *            The aggregator flag. {@code true} to configure the device as an
	 *            Aggregator, {@code false} to restore config
	 *            (AR value as it was before being configured as Aggregator).
	 * 
	 * @return {@code true} if the operation was successful, {@code false}
	 *         otherwise.
	 */
	public static boolean configureLocalAsAggregator(boolean aggregator) {

		// The local XBee is fetched and queried before the ZigBee check, so it must not be null
		// here.
		XBeeDevice localDevice = XBNAAddon.getLocalXBee();
		boolean wasConnected = localDevice.isConnected();
		// This flag is the return value. It is separate from success, which only controls the
		// retry loop.
		boolean result = true;

		if (!isZigBeeBased(localDevice))
			return false;

		// Check if aggregator or not.
		String address = aggregator ? AR_AGGREGATOR_MODE : arInitialValue;
		if (aggregator)
			AppLogger.logDebug("Configuring local device as Aggregator.", NetworkUtils.class);
		else
			AppLogger.logDebug("Restoring local device so it is not the aggregator.", NetworkUtils.class);
		// Build the list of AT commands we must send to the local device. The
		// commands must be created with the parameters corresponding to the
		// chosen mode.
		ArrayList<ATCommand> atCommands = new ArrayList<ATCommand>();
		// AR is applied by AC and saved by WR; the commands are sent as one queued batch in this
		// order.
		atCommands.add(new ATCommand(AR_COMMAND, HexUtils.hexStringToByteArray(address)));
		atCommands.add(new ATCommand(AC_COMMAND));
		atCommands.add(new ATCommand(WR_COMMAND));
		// Send the AT commands to configure the device.
		int tries = 3;
		boolean sent = false;
		boolean success = false;

		// Up to 3 attempts: a failed send and a read-back that does not match are both retried.
		while (!success && tries > 0) {
			tries--;
			try {
				localDevice.sendQueueATCommands(atCommands);
				sent = true;
				// Check if the address is configured.
				String currentAddress = localDevice.readParameter(AR_COMMAND);
				// Compares the read-back as a string, case-insensitively. A null read here throws
				// a NullPointerException that is not caught.
				if (currentAddress.equalsIgnoreCase(address)) {
					success = true;
					AppLogger.logDebug("Aggregator configuration verified.", NetworkUtils.class);
				}
			} catch (XBeeException e) {
				AppLogger.logError(e.getMessage(), e, NetworkUtils.class);
				try {
					// Pauses between failed attempts. An interrupt is swallowed and the thread's
					// interrupt flag is not restored.
					Thread.sleep(400);
				} catch (InterruptedException e2) {
					// Don't care.
				}
			}
		}

		// Check if the local device was successfully configured as aggregator.
		if (!sent || !success) {
			return false;
		}
		// Perform other operations for specific devices.
		if (isS2B(localDevice)) {
			try {
				// The connection state seen on entry is restored afterwards, so a caller's open
				// connection stays open.
				if (!wasConnected)
					localDevice.connect();
				// S2B devices also get an ND command.
				localDevice.sendATCommandAsync(new ATCommand(ND_COMMAND));
			} catch (XBeeException e) {
				AppLogger.logError(e.getMessage(), e, NetworkUtils.class);
			} finally {
				if (!wasConnected)
					localDevice.disconnect();
			}
		}

		// The network reset is broadcast only when restoring to a value other than aggregator
		// mode. Only the second of the two FR broadcasts sets the result.
		if (!aggregator && !AR_AGGREGATOR_MODE.equalsIgnoreCase(arInitialValue)) {
			// After restoring the aggregator setting, broadcast a reset to the
			// network.
			broadcastATCommand(new ATCommand(FR_COMMAND));
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				// Don't care.
			}
			result = broadcastATCommand(new ATCommand(FR_COMMAND));
		}
		AppLogger.logDebug("Aggregator configuration finished.", NetworkUtils.class);

		return result;
	}

	/**
	 * Sends a remote AT command to all devices in the XBee network.
	 * 
	 * <p>
	 * The AT command is broadcasted (asynchronously) to the network
	 * and does not wait for any response from the remote devices.
	 * </p>
	 * 
	 * <p>
	 * All remote devices that receive the AT command will execute it.
	 * </p>
	 * 
	 * @param atCommand
	 *            The AT command to be sent to the network.
	 * 
	 * @return {@code true} if the AT command was sent successfully, {@code
	 *         false} otherwise.
	 */
	public static boolean broadcastATCommand(ATCommand atCommand) {
		XBeeDevice xbeeDevice = XBNAAddon.getLocalXBee();
		boolean connected = xbeeDevice.isConnected();
		// Stays empty when the command has no parameter, so the remote packet carries no value.
		String parameter = "";
		boolean success = true;
		try {
			if (!connected)
				xbeeDevice.connect();
			// The log format uses %S, so the command and parameter are printed in upper case.
			if (atCommand.getParameterString() != null && !atCommand.getParameterString().equals("")) {
				AppLogger.logDebug(
						String.format("Sending AT command: %S=0x%S.", atCommand.getCommand(),
								atCommand.getParameterString()), NetworkUtils.class);
				parameter = atCommand.getParameterString();
			} else
				AppLogger.logDebug(String.format("Sending AT command: %S.", atCommand.getCommand()),
						NetworkUtils.class);
			// Send the remote command without waiting for response.
			xbeeDevice.sendXBeePacketAsync(new RemoteATCommandPacket(0, XBee64BitAddress.BroadcastAddress(),
					new XBee16BitAddress("0xFFFE"), 2, atCommand.getCommand(), parameter));
		} catch (InvalidModeException | XBeeException e) {
			AppLogger.logError(e.getMessage(), e, NetworkUtils.class);
			success = false;
		} finally {
			// Disconnects only if this method opened the connection.
			if (!connected)
				xbeeDevice.disconnect();
		}
		return success;
	}

	/**
	 * Returns the list of prepared devices.
	 * 
	 * @return The List of prepared devices.
	 */
	public static List<NetworkDevice> getPreparedDevices() {
		List<NetworkDevice> preparedDevices = new ArrayList<NetworkDevice>();
		List<NetworkDevice> devices = XBNAAddon.getNetworkDevices();
		// Skips duplicates according to NetworkDevice.equals, keeping the first occurrence in
		// source order.
		for (NetworkDevice device : devices)
			if (device.isPrepared()) {
				if (!preparedDevices.contains(device))
					preparedDevices.add(device);
			}
		return preparedDevices;
	}

	/**
	 * Returns the device associated with the local XBee module.
	 * 
	 * 
	 * @return The device representing local XBee module.
	 */
	public static NetworkDevice getLocalNetworkDevice() {
		XBeeDevice localxbee = XBNAAddon.getLocalXBee();
		if (localxbee != null) {
			List<NetworkDevice> devices = XBNAAddon.getNetworkDevices();
			for (NetworkDevice device : devices) {
				// Matches the local module to a device by MAC address, ignoring case. The result
				// is null if there is no local XBee or no match.
				if (device.getMacAddress().equalsIgnoreCase(localxbee.getAddressString()))
					return device;
			}
		}
		return null;
	}

	/**
	 * Returns whether a route exists for a particular device.
	 * 
	 * @param device
	 *            Device to look for a definite route.
	 * 
	 * @return true if there is a route for the given device as the target
	 *         device.
	 */
	public static boolean routeExistsForDevice(NetworkDevice device) {
		if (getRouteForDevice(device) != null)
			return true;
		return false;
	}

	/**
	 * Returns the route for a particular device.
	 * 
	 * @param device
	 *            Device to look for a defined route.
	 * 
	 * @return route of the given device as target device.
	 * 
	 * @see #routeExistsForDevice(NetworkDevice)
	 */
	public static NetworkRoute getRouteForDevice(NetworkDevice device) {
		List<NetworkRoute> routes = XBNAAddon.getNetworkRoutes();
		// Returns the first route whose target equals the device; later routes for the same target
		// are ignored.
		for (NetworkRoute route : routes)
			if (route.getTargetDevice().equals(device))
				return route;
		return null;
	}

	/**
	 * Returns the devices that are involved in the communications of the
	 * provided device.
	 * 
	 * @param device
	 *            The device to get the connections from.
	 * 
	 * @return the list of devices involved in the communications of the given
	 *         device.
	 */
	public static List<NetworkDevice> getDeviceRouteConnections(NetworkDevice device) {
		List<NetworkDevice> devices = new ArrayList<>();
		List<NetworkRoute> routes = XBNAAddon.getNetworkRoutes();
		// Cycle every route and fill the device list.
		for (NetworkRoute route : routes) {
			NetworkDevice target = route.getTargetDevice();
			List<NetworkDevice> rdevices = route.getDevicesInRoute();
			// An empty route that does not belong to the local device is logged and skipped; the
			// other routes are still cycled. The comparison is by reference, not equals.
			if (rdevices.isEmpty() && target != XBNAAddon.getLocalNetworkDevice()) {
				AppLogger.logError(String.format("Route is empty for device %s", target.getMacAddress()),
						NetworkUtils.class);
				continue;
			}
			// For the target device itself, only the first hop of its route is added. The local
			// device's route may have no hops, and then adds nothing.
			if (target.equals(device)) {
				if (!rdevices.isEmpty() && !devices.contains(rdevices.get(0)))
					devices.add(rdevices.get(0));
			} else {
				// See if it is in the route. In that case, add the
				// precedent device and siguient, if necessary.
				int rsize = rdevices.size();
				if (rsize != 0 && rdevices.contains(device)) {
					// Collects the neighbours of the device in the route: the target if the device
					// is first, the device after it if any, and the device before it if it is not
					// first.
					int index = rdevices.indexOf(device);
					if (index == 0) {
						if (!devices.contains(target))
							devices.add(target);
						if (rsize > 1) {
							NetworkDevice siguient = rdevices.get(index + 1);
							if (!devices.contains(siguient))
								devices.add(siguient);
						}
					} else if (rsize > 1 && index == rsize - 1) {
						NetworkDevice previous = rdevices.get(index - 1);
						if (!devices.contains(previous))
							devices.add(previous);
					} else if (rsize > 2 && index != rsize - 1) {
						NetworkDevice previous = rdevices.get(index - 1);
						if (!devices.contains(previous))
							devices.add(previous);
						NetworkDevice siguient = rdevices.get(index + 1);
						if (!devices.contains(siguient))
							devices.add(siguient);
					}
				}
			}
		}
		return devices;
	}

	/**
	 * Selects a ZigBee route for a particular device.
	 * 
	 * @param device
	 *            Device to look for a route.
	 */
	public static void setZBRoute(NetworkDevice device) {
		XBeeDevice remotexbee = device.getNode().getXBeeDevice();
		// Both the remote and local devices must have a node with an XBee device, or this method
		// throws.
		XBeeDevice localxbee = XBNAAddon.getLocalNetworkDevice().getNode().getXBeeDevice();
		// Nothing to do if the protocol is not ZigBee based or the device is
		// the local one.
		if (!isZigBeeBased(remotexbee) || remotexbee.get64bitAddress().equals(localxbee.get64bitAddress()))
			return;
		// Get the route.
		NetworkRoute route = getRouteForDevice(device);
		if (route == null)
			return;
		// For each device in the route set the route.
		List<NetworkDevice> routedevices = route.getDevicesInRoute();
		ArrayList<XBee16BitAddress> routearray = new ArrayList<XBee16BitAddress>();
		// The local device is left out of the hop list; the remaining hops are added by 16-bit
		// address in route order.
		for (NetworkDevice routedevice : routedevices) {
			// Exclude local device.
			if (routedevice.isLocalDevice())
				continue;
			XBeeDevice xbeeDevice = routedevice.getNode().getXBeeDevice();
			routearray.add(xbeeDevice.get16bitAddress());

		}
		// Uses frame ID 0, so the packet is sent without waiting for a response.
		ZigBeeCreateSourceRoutePacket sourceRoutePacket = new ZigBeeCreateSourceRoutePacket(0,
				remotexbee.get64bitAddress(), remotexbee.get16bitAddress(), 0, routearray);
		// The connection state seen on entry is restored in the finally block.
		boolean connected = localxbee.isConnected();
		try {
			if (!connected) {
				localxbee.connect();
			}
			localxbee.sendXBeePacketAsync(sourceRoutePacket);

		} catch (InvalidModeException | XBeeException e) {
			AppLogger.logError(e.getMessage(), e, NetworkUtils.class);
		} finally {
			// If the connection was closed, close it again.
			if (!connected) {
				localxbee.disconnect();
			}
		}
	}

}
