package com.pelviza.xbna.app.models;

import com.pelviza.xbee.models.XBeeProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * This class holds what is exported to a network file: the name and description given by the
 * user, the network devices and the protocol of the network.
 */
public class ExportNetwork {

	// Variables.
	private final String networkName;
	private final String networkDescription;
	/**
	 * Starts empty and can never become null, because setNetworkDevices copies into a new list,
	 * and that copy throws on a null list.
	 */
	private List<NetworkDevice> networkDevices = new ArrayList<>();
	// A network of unknown protocol is exported as generic, so the protocol is never null.
	private XBeeProtocol protocol = XBeeProtocol.GENERIC;

	/**
	 * Class constructor. Instantiates a new {@code ExportNetwork} object with the provided parameters.
	 * 
	 * @param name The name of the network.
	 * @param description The description of the network.
	 */
	public ExportNetwork(String name, String description) {
		// Name and description are kept as given. Null or empty values are not rejected here.
		this.networkName = name;
		this.networkDescription = description;
	}

	/**
	 * Returns the name of the network.
	 * 
	 * @return The name of the network.
	 */
	public String getNetworkName() {
		return networkName;
	}

	/**
	 * Returns the description of the network.
	 * 
	 * @return The description of the network.
	 */
	public String getNetworkDescription() {
		return networkDescription;
	}

	/**
	 * Returns the devices to export.
	 * 
	 * @return The devices to export.
	 */
	public List<NetworkDevice> getNetworkDevices() {
		// Returns the list itself, not a copy, so changes made by the caller change what is
		// exported.
		return networkDevices;
	}

	/**
	 * Sets the devices to export. The list is copied, so devices found after this call are not
	 * exported.
	 * 
	 * @param networkDevices The devices to export.
	 */
	public void setNetworkDevices(List<NetworkDevice> networkDevices) {
		// A null argument throws NullPointerException here, and the previous list is kept.
		this.networkDevices = new ArrayList<>(networkDevices);
	}

	/**
	 * Returns the protocol of the network.
	 * 
	 * @return The protocol of the network, {@link XBeeProtocol#GENERIC} if it was not set.
	 */
	public XBeeProtocol getProtocol() {
		return protocol;
	}

	/**
	 * Sets the protocol of the network.
	 * 
	 * @param protocol The protocol of the network.
	 */
	public void setProtocol(XBeeProtocol protocol) {
		this.protocol = protocol;
	}
}
