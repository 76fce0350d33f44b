/*
 * Restores a saved network from a zipped .xnet archive. The user picks a file and any running
 * discovery is stopped first; then a background JavaFX Task extracts the archive into a new
 * timestamped folder under settings/networks and parses its network.xml. Parsing follows a fixed
 * order: protocol, then map settings (current static maps are removed and rebuilt from extracted
 * layer images), then devices and their connections. This order matters because device locations
 * look up static maps by name and connections copy the parsed protocol. Results go into XBNAAddon
 * and are announced through event broker topics, ending with NETWORK_LOADED. The fields
 * sourceFile, tempNetworkFolder, protocol, localDevice and discoverLocal carry state between the
 * entry points, the task and the parsing helpers, and each load overwrites them.
 */
package com.pelviza.xbna.app.utils;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.Route;
import com.pelviza.xbee.XBee;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.XBeeSerialPortParameters;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.exception.LoadNetworkException;
import com.pelviza.xbna.app.models.Location;
import com.pelviza.xbna.app.models.MapLayer;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.NetworkRoute;
import com.pelviza.xbna.app.models.StaticMap;
import com.pelviza.xbna.app.preferences.MapPreferencesManager;
import com.pelviza.xctung.firmware.utils.ZipUtils;
import com.pelviza.xctung.network.core.model.Connection;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.e4.core.services.events.IEventBroker;
import org.osgi.service.event.Event;
import org.osgi.service.event.EventHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Utility class to manage the loading of the network from an external file exported previously.
 *
 * <p>This class is only valid for files with .xnet extension, which are zip files with
 * the network description, the serial configuration of local devices and the static maps.</p>
 *
 */
public class NetworkLoader implements XMLTags,EventHandler {

	/**
	 * Archive-level failures in loadXNETNetwork use these fixed English messages, whereas
	 * descriptor parsing errors in loadXML take their text from the resource bundle.
	 */
	private static final String ERROR_NO_DESCRIPTOR_FILE = "Network descriptor file could not be found.";
	private static final String ERROR_LISTING_FILES = "Error listing the network files.";
	private static final String ERROR_INVALID_FILE = "Invalid network file.";
	private static final String ERROR_FILE_NOT_EXISTS = "The specified network file does not exist.";

	/**
	 * The .xnet archive being loaded; set by loadNetwork(File, boolean), read later by handleEvent
	 * and loadXNETNetwork, and kept after a load finishes.
	 */
	private File sourceFile;
	/**
	 * Folder the archive is extracted into; the load task creates it before loadXNETNetwork runs,
	 * and static map layer images are resolved relative to it.
	 */
	private File tempNetworkFolder;

	/* Parent stage of the load dialog. */
	private Stage ownerStage;

	/**
	 * Taken from the add-on's Eclipse context; used both to send notifications and to subscribe
	 * this object for the end of a running discovery.
	 */
	private IEventBroker eventBroker;

	/**
	 * Local XBee opened from a device entry whose serial configuration produced a module with the
	 * same address; reset to null at the start of each load task.
	 */
	private XBeeDevice localDevice;

	/**
	 * Protocol read from the descriptor; it keeps an earlier load's value when the descriptor has
	 * no parsable protocol tag, and it is set on every new connection.
	 */
	private XBeeProtocol protocol = XBeeProtocol.GENERIC;

	/* Whether or not local devices (including their configuration) should be discovered. */
	private boolean discoverLocal = true;

	/**
	 * The owner stage parents both the file chooser and the error dialogs.
	 */
	public NetworkLoader(Stage ownerStage) {
		this.ownerStage = ownerStage;
		eventBroker = XBNAAddon.getEclipseContext().get(IEventBroker.class);
	}

	/**
	 * Interactive entry point: loads straight away when no discovery runs and no devices are
	 * known, otherwise asks the user first; declining does nothing.
	 */
	public void loadNetwork(){
		if (!XBNAAddon.isDiscoveryInProgress() && (XBNAAddon.getNetworkDevices() == null || XBNAAddon.getNetworkDevices().isEmpty())) {
			loadNetwork(getSourceFile(), true);
		} else {
			boolean result = XBNAAddon.openQuestion(XBNAAddon.getBundle().getString("load.network_question_title"),
					XBNAAddon.getBundle().getString("load.network_question"));
			if (result) {
				if (XBNAAddon.isDiscoveryInProgress()) {
					// Subscribing before sending the stop request lets handleEvent receive the
					// finish notification, which then opens the file chooser only if sourceFile is
					// still null.
					this.eventBroker.subscribe("DISCOVERY_FINISHED", this);
					this.eventBroker.send("STOP_DISCOVERY", null);
				} else {
					loadNetwork(getSourceFile(), true);
				}
			}
		}
	}

	/**
	 * Loads the network from the given file.
	 * @param sourceFile The .xnet file from which it will load the network.
	 * @param discoverLocal Whether or not the local devices (including their configuration) should be discovered.
	 */
	public void loadNetwork(File sourceFile, boolean discoverLocal){
		// A null file, as returned when the chooser is cancelled, ends the call without changing
		// the stored state.
		if(sourceFile == null){
			return;
		}
		this.sourceFile = sourceFile;
		this.discoverLocal = discoverLocal;
		// A running discovery is stopped first, and the load then starts from handleEvent once
		// discovery reports it has finished.
		if (XBNAAddon.isDiscoveryInProgress()) {
			eventBroker.subscribe("DISCOVERY_FINISHED", this);
			eventBroker.send("STOP_DISCOVERY", null);
		} else {
			executeLoadTask();
		}
	}

	private File getSourceFile() {
		// Must run on the JavaFX thread because the chooser is shown modal to ownerStage;
		// showOpenDialog returns null when the dialog is cancelled.
		final FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XBNAAddon.getBundle().getString("load.command"));
		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(XBNAAddon.getBundle().getString("export.filter_xnet"), "*.xnet"
				));
		AppLogger.logInfo("FileChooser generated for the 'load XBee network' operation.", NetworkLoader.class);
		// Open the load dialog
		final File result = fileChooser.showOpenDialog(ownerStage);
		if (result != null) {
			AppLogger.logInfo(String.format("Source XBee network file selected: %s.", result.getAbsolutePath()), NetworkLoader.class);
		}
		return result;
	}

	private Task<Void> getLoadNetworkTask(){
		return new Task<Void>(){
			@Override
			protected Void call(){
				
				try {
					// Polls every 100 ms until no device is still initializing; an interrupt is
					// swallowed and the wait continues.
					while (XBNAAddon.getInitializingDevices().size() > 0) {
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
							}
					}

					// Cleared so that a local device found by a previous load does not carry over
					// when the new file has no matching serial configuration.
					localDevice = null;
					
					/* Update the load folder: beside the settings, not in the temp folder deleted at close,
					 * because the loaded static maps keep their layer images in it. */
					tempNetworkFolder = new File(XBNAAddon.getInstallationDirectory(), "settings/networks/" + System.currentTimeMillis());
					// Each load gets its own folder named after the current time in milliseconds,
					// so images extracted by earlier loads stay untouched.
					tempNetworkFolder.mkdirs();

					loadXNETNetwork();
				} catch (LoadNetworkException e) {
					// call runs on a worker thread, so the error dialog is shown on the JavaFX
					// thread through runLater.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							AppLogger.logDebug("Display 'load XBee network' error dialog.", NetworkExporter.class);
							XBNAAddon.openError(XBNAAddon.getBundle().getString("error.load.title"),
									e.getMessage(),
									ownerStage);
						}
					});
					// Marks the task cancelled after a failure, so its final state differs from a
					// successful load.
					this.cancel();
				}

				return null;
			}
		};
	}

	/**
	 * Loads the information from the given XML file into an <code>ObservableList</code> of <code>NetworkDevice</code>.
	 * @param xmlFile The XML file to parse.
	 * @return An <code>ObservableList</code> of network devices with the information of the devices in the file.
	 * @throws LoadNetworkException If there is an error parsing the XML file.
	 */
	private ObservableList<NetworkDevice> loadXML(File xmlFile) throws LoadNetworkException {
		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			/* Do not resolve external entities of the loaded file. */
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setExpandEntityReferences(false);
			DocumentBuilder builder = factory.newDocumentBuilder();

			/* Parse the network descriptor. */
			Document doc = builder.parse(xmlFile);

			// Merges adjacent text nodes, so getTextContent on a tag returns its value as one
			// string.
			doc.getDocumentElement().normalize();

			/* Find the network element. */
			NodeList networkList = doc.getElementsByTagName("network");
			if (networkList.getLength() == 0) {
				throw new LoadNetworkException(XBNAAddon.getBundle().getString("error.load.invalid_file"));
			}

			/* The network description must be an element node. */
			Node nNode = networkList.item(0);
			if (nNode.getNodeType() == Node.ELEMENT_NODE) {
				Element networkElement = (Element) nNode;

				// A protocol value that is not an integer is ignored and the previous protocol
				// stays; it must be read before parseElements because new connections copy it.
				if (elementHasTag(networkElement, "protocol")) {
					try {
						protocol = XBeeProtocol.get(Integer.parseInt(getElementTagValue(networkElement, "protocol")));
						XBNAAddon.updateProtocol(protocol);
					} catch (NumberFormatException e) {
					}
				}

				/* Read the map settings. */
				loadMapSettings(networkElement);

				// Map settings are loaded just above, before devices are parsed, because a
				// device's static location is resolved against XBNAAddon's static maps by name.
				return parseElements(networkElement.getElementsByTagName("devices"));
			} else {
				throw new LoadNetworkException(XBNAAddon.getBundle().getString("error.load.invalid_file"));
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			// Parser, SAX and I/O failures are all wrapped into LoadNetworkException with the
			// bundle's generic message, so the task shows them in its error dialog.
			throw new LoadNetworkException(MessageFormat.format(XBNAAddon.getBundle().getString("error.load.generic"), e.getMessage()));
		}
	}

	private void loadMapSettings(Element networkElement) {

		/* Remove all static maps. */
		List<StaticMap> emptyMaps = new ArrayList<>(XBNAAddon.getStaticMaps());
		// Iterates over a copy because handlers of the synchronous REMOVE_STATIC_MAP event may
		// change the live list while it is being walked.
		for(StaticMap map : emptyMaps) {
			HashMap<String, Object> data = new HashMap<>();
			data.put("MAP", map);
			eventBroker.send("REMOVE_STATIC_MAP", data);
		}

		// Without a map_type tag the type defaults to dynamic, and XBNAAddon's stored map type is
		// left unchanged.
		String mapType = "dynamic";
		if (networkElement.getElementsByTagName("map_type") != null && networkElement.getElementsByTagName("map_type").getLength() > 0) {
			mapType = networkElement.getElementsByTagName("map_type").item(0).getTextContent();
			XBNAAddon.updateMapType(mapType);
		}
		// The settings of the map type in use are always applied last; for example, map_type
		// static loads the dynamic map settings first and the static maps after them.
		if (mapType.equals("dynamic")) {
			loadStaticMapsSettings(networkElement);
			loadDynamicMapSettings(networkElement);
		} else {
			loadDynamicMapSettings(networkElement);
			loadStaticMapsSettings(networkElement);
		}
	}

	private void loadDynamicMapSettings(Element networkElement) {
		// When no dynamic_map tag exists nothing happens, and the DYNAMIC_MAP_LOADED event is not
		// sent either.
		if (elementHasTag(networkElement, "dynamic_map")) {
			Element mapElement = (Element) networkElement.getElementsByTagName("dynamic_map").item(0);
			String value;
			// Location and zoom are parsed in separate try blocks, so a non-numeric value skips
			// only its own setting and the other is still applied.
			try {
				if (elementHasTag(mapElement, "location")) {
					Element locationElement = (Element) mapElement.getElementsByTagName("location").item(0);
					value = getElementTagValue(locationElement, "pos_y");
					double posY = Double.valueOf(value);
					value = getElementTagValue(locationElement, "pos_x");
					double posX = Double.valueOf(value);
					XBNAAddon.updateDynamicMapLocation(new Location(posY, posX));
				}
			} catch (NumberFormatException e) {
			}
			try {
				if (elementHasTag(mapElement, "zoom")) {
					value = getElementTagValue(mapElement, "zoom");
					int zoom = Integer.parseInt(value);
					XBNAAddon.updateDynamicMapZoom(zoom);
				}
			} catch (NumberFormatException e) {
			}
			eventBroker.send("DYNAMIC_MAP_LOADED", null);
		}
	}

	private void loadStaticMapsSettings(Element networkElement) {
		/* Load static maps. */
		NodeList mapsList = networkElement.getElementsByTagName("static_maps");
		// No static_maps container means no preference update and no STATIC_MAPS_LOADED event.
		if (mapsList == null || mapsList.getLength() <= 0) {
			return;
		}
		// getElements returns every static_map found under the first static_maps element.
		List<Element> elements = getElements(mapsList, "static_map");
		for (Element mapElement : elements) {
			String mapName = getElementAttributeValue(mapElement, "name");
			ArrayList<MapLayer> layers = new ArrayList<MapLayer>();
			NodeList layerslist = mapElement.getElementsByTagName("layers");
			if (layerslist != null && layerslist.getLength() > 0) {
				List<Element> layerElements = getElements(layerslist, "layer");
				for (Element layerElement : layerElements) {
					String layerName = getElementAttributeValue(layerElement, "name");
					String imageName = "";
					if (elementHasTag(layerElement, "image")) {
						imageName = getElementTagValue(layerElement, "image");
					}
					// Layer images are looked up in the extraction folder, and a layer whose image
					// file is missing is dropped.
					File file = new File(tempNetworkFolder, imageName);
					if (file.exists()) {
						layers.add(new MapLayer(layerName, file));
					}
				}
			}
			// A map is created only if at least one of its layers has an image on disk; otherwise
			// it is skipped entirely.
			if (!layers.isEmpty()) {
				Location location = null;
				if (elementHasTag(mapElement, "location")) {
					Element locationElement = (Element) mapElement.getElementsByTagName("location").item(0);
					String value = getElementTagValue(locationElement, "pos_y");
					double posY = Double.valueOf(value);
					value = getElementTagValue(locationElement, "pos_x");
					double posX = Double.valueOf(value);
					location = new Location(posY, posX);
				}
				// Maps without a map_id tag get StaticMap.NO_ID.
				long mapId = StaticMap.NO_ID;
				if (elementHasTag(mapElement, "map_id")) {
					mapId = Long.valueOf(getElementTagValue(mapElement, "map_id"));
				}
				StaticMap newMap = new StaticMap(mapName, layers, location, mapId);
				// A map already in the list by StaticMap's equality is not added a second time.
				if (!XBNAAddon.getStaticMaps().contains(newMap)) {
					XBNAAddon.getStaticMaps().add(newMap);
				}
			}
		}
		// Persists the rebuilt map list and then notifies listeners, once every map from the file
		// has been processed.
		MapPreferencesManager.updateStaticMapsList();
		eventBroker.send("STATIC_MAPS_LOADED", null);
	}

	/**
	 * Parses the given list of device elements into an <code>ObservableList</code> of {@code NetworkDevice}.
	 * @param devices The list of elements (devices) to parse.
	 * @return An <code>ObservableList</code> of {@code NetworkDevice}.
	 */
	private ObservableList<NetworkDevice> parseElements(NodeList devices){
		ObservableList<NetworkDevice> ndList = FXCollections.observableArrayList();
		ArrayList<Connection> connections = new ArrayList<Connection>();
		String value;
		// An empty devices list returns an empty result without touching XBNAAddon's connections.
		if(devices.getLength()==0){
			return ndList;
		}
		// Only devices under the first devices element are read, because getElements uses the
		// first node of the list as parent.
		List<Element> elements = getElements(devices, "device");
		// The variable elements is reassigned below to the connection list, but the for-each
		// already holds an iterator over the device list, so every device is still visited.
		for(Element element: elements){
			String address = null;
			String nwkAddress = null;
			String nodeId = null;
			String fwVersion = null;
			String hwVersion = null;
			// Values missing from a device entry stay null, with role UNKNOWN and no location.
			XBeeDeviceType type = XBeeDeviceType.UNKNOWN;
			Location location = null;
			boolean isLocal = false;
			ArrayList<Connection> connectionList = null;

			if(elementHasAttribute(element, "address")){
				address = getElementAttributeValue(element, "address");
				if(elementHasTag(element, "nwk_address")){
					nwkAddress = getElementTagValue(element, "nwk_address");
				}
				if(elementHasTag(element, "node_id")){
					nodeId = getElementTagValue(element, "node_id");
				}
				if(elementHasTag(element, "fw_version")){
					fwVersion = getElementTagValue(element, "fw_version");
				}
				if(elementHasTag(element, "hw_version")){
					hwVersion = getElementTagValue(element, "hw_version");
				}
				if(elementHasTag(element, "role")){
					type = XBeeDeviceType.get(getElementTagValue(element, "role"));
				}
				if (elementHasTag(element, "location")) {
					Element locationElement = (Element) element.getElementsByTagName("location").item(0);

					String locationType = getElementAttributeValue(locationElement, "type");

					// getElementTagValue searches all descendants, so pos_y and pos_x come from
					// the first such tags inside this location element.
					value = getElementTagValue(locationElement, "pos_y");
					double posY = Double.valueOf(value);
					value = getElementTagValue(locationElement, "pos_x");
					double posX = Double.valueOf(value);
					location = new Location(posY, posX);

					// Only locations of type static get a map and layer attached; other types keep
					// just the coordinates.
					if (locationType.equals("static")) {
						String mapName = getElementAttributeValue(locationElement, "static_map");
						String layerName = getElementAttributeValue(locationElement, "layer");

						StaticMap map = null;
						MapLayer layer = null;

						/* Only the first map with the given name is searched for the layer. */
						outerloop: for (StaticMap currentMap : XBNAAddon.getStaticMaps()) {
							if (currentMap.getName().equals(mapName)) {
								map = currentMap;
								for (MapLayer currentLayer : currentMap.getLayers()) {
									if (currentLayer.getName().equals(layerName)) {
										layer = currentLayer;
										break outerloop;
									}
								}
								break;
							}
						}

						// If either the named map or the layer is not found, the device keeps
						// plain coordinates with no static map.
						if(map != null && layer != null) {
							location.setStaticMap(map, layer);
						}
					}
				}

				// Opens the serial port described in serial_config to identify the local module;
				// skipped entirely when discoverLocal is false.
				if(discoverLocal && (elementHasTag(element, "serial_config"))){
					Element serialConfElem = (Element) element.getElementsByTagName("serial_config").item(0);

					try{
						XBeeDevice localXBee = XBee.getXBeeDevice(
								getElementTagValue(serialConfElem, "port"),
								new XBeeSerialPortParameters(
										Integer.parseInt(getElementTagValue(serialConfElem, "baud_rate")),
										Integer.parseInt(getElementTagValue(serialConfElem, "data_bits")),
										Integer.parseInt(getElementTagValue(serialConfElem, "stop_bits")),
										Integer.parseInt(getElementTagValue(serialConfElem, "parity")),
										Integer.parseInt(getElementTagValue(serialConfElem, "flow_control"))));
						// The opened module counts as local only when its address equals this
						// entry's address attribute; with several matches, the last one becomes
						// localDevice.
						if (localXBee != null && address.equals(localXBee.getAddressString())) {
							localDevice = localXBee;
							isLocal = true;
						}
					}catch(NumberFormatException e){
						/* Error parsing serial configuration. */
						AppLogger.logError("Error parsing serial configuration.", e, this.getClass());
					}catch(XBeeException e){
						/* Error creating the XBee device. */
						AppLogger.logError("Error creating the XBee device.", e, this.getClass());
					}
				}

				if(elementHasTag(element, "connections")){
					connectionList = new ArrayList<>();

					NodeList connectionsNode = element.getElementsByTagName("connections");
					elements = getElements(connectionsNode, "connection");
					for(Element connection:elements){
						if(!elementHasAttribute(connection, "address")){ /* There is not source of the connection. This should never happen. */
							continue;
						}

						String sourceAddress = getElementAttributeValue(connection, "address");
						// -9999 is kept as the strength when the tag is missing, holds ?, or fails
						// to parse.
						int lqiDS = -9999;
						Route.RouteStatus statusDS = Route.RouteStatus.UNKNOWN;
						try{
							if(elementHasTag(connection, "strength") && !getElementTagValue(connection, "strength").equals("?")){
								lqiDS = Integer.parseInt(getElementTagValue(connection, "strength"));
							}
							if(elementHasTag(connection, "status")){
								statusDS = Route.RouteStatus.get(Integer.parseInt(getElementTagValue(connection, "status")));
							}
						}catch(NumberFormatException e){
							/* Error parsing connection. */
							AppLogger.logError("Error parsing connection.", e, this.getClass());
						}

						// The search covers only connections from devices parsed earlier, because
						// this device's connectionList is added to connections after its own loop
						// ends.
						boolean found = false;
						/* We do not store inverse connections. */
						for(Connection c:connections) {
							/* If we already contain an inverse connection, set the two values to the connection. */
							if (c.getDestinationAddress().equals(address) && c.getSourceAddress().equals(sourceAddress)) {
								found = true;
								c.setLQIDestinationSource(lqiDS);
								c.setStatusDestinationSource(statusDS);
								break;
							}
						}
						if (!found) {
							Connection newConnection = new Connection(address, sourceAddress, lqiDS, -9999, statusDS, Route.RouteStatus.UNKNOWN);
							// New connections carry the protocol read from the descriptor, so
							// loadXML must set protocol before parsing devices.
							newConnection.setProtocol(protocol);
							connectionList.add(newConnection);
						}
					}
					// Entries merged into an earlier record are not added again; the device keeps
					// only its newly created connections.
					connections.addAll(connectionList);
				}
				NetworkDevice nd = new NetworkDevice(address, nwkAddress, nodeId, type, fwVersion, hwVersion);
				nd.setLocation(location);

				// Only the entry matched to the opened serial module is flagged as prepared and
				// local.
				if(isLocal){
					nd.setPrepared(true);
					nd.setLocalDevice(true);
				}

				if(connectionList!=null){
					nd.setConnections(connectionList);
				}
				ndList.add(nd);
			}
		}
		// XBNAAddon's connections are updated only when at least one new connection was parsed, so
		// a file without connections leaves the previous list in place.
		if(!connections.isEmpty()){
			XBNAAddon.updateConnections(connections);
		}
		return ndList;
	}

	private List<Element> getElements(NodeList nodeList, String tag){
		List<Element> elements = new ArrayList<>();
		if(nodeList == null || nodeList.getLength() <= 0 ){
			return elements;
		}

		// The first node of the list is used as parent, and getElementsByTagName returns matches
		// at any depth below it in document order.
		Element parent = (Element) nodeList.item(0);
		nodeList = parent.getElementsByTagName(tag);
		for(int i = 0; i < nodeList.getLength(); i++){
			elements.add((Element) nodeList.item(i));
		}
		return elements;
	}

	/**
	 * Null-safe; returns true when the tag occurs anywhere under the element, not only as a direct
	 * child.
	 */
	private boolean elementHasTag(Element element, String tag){
		if(element==null || tag==null){
			return false;
		}
		if(element.getElementsByTagName(tag)==null||element.getElementsByTagName(tag).getLength()<=0){
			return false;
		}
		return true;
	}

	/**
	 * Returns the text of the first matching descendant, or null when there is none.
	 */
	private String getElementTagValue(Element element, String tag){
		if(!elementHasTag(element, tag)){
			return null;
		}
		return element.getElementsByTagName(tag).item(0).getTextContent();
	}

	private boolean elementHasAttribute(Element element, String attribute){
		if(element==null || attribute==null){
			return false;
		}
		if(element.getAttribute(attribute) == null){
			return false;
		}
		return true;
	}

	private String getElementAttributeValue(Element element, String attribute){
		if(!elementHasAttribute(element, attribute)){
			return null;
		}
		return element.getAttribute(attribute);
	}

	/**
	 * Creates, shows and runs the load network task.
	 */
	private void executeLoadTask(){
		// The task is bound to the progress dialog before its thread starts, so the dialog exists
		// before the task can report progress or finish.
		Task<Void> loadTask = getLoadNetworkTask();
		/* Create the progress dialog. */
		XBNAAddon.createProgressDialog(loadTask, ownerStage, XBNAAddon.getBundle().getString("load.loading"),
				XBNAAddon.getBundle().getString("load.loading"));
		/* Run the task. */
		new Thread(loadTask).start();
	}
	
	@Override
	public void handleEvent(Event event) {
		// Only DISCOVERY_FINISHED starts a load, but any topic delivered here ends the
		// subscription below.
		switch (event.getTopic()) {
		case "DISCOVERY_FINISHED":
			// The load is moved onto the JavaFX thread through runLater because the file chooser
			// and the progress dialog must be created there.
			new Thread(() -> {
				Platform.runLater(() -> {
					// With no file chosen yet the chooser opens; otherwise the file stored by
					// loadNetwork(File, boolean) is loaded with its stored discoverLocal setting.
					if (sourceFile == null) {
						loadNetwork(getSourceFile(), true);
					} else {
						executeLoadTask();
					}
				});
			}).start();
			break;
		default:
			break;
		}
		// Unsubscribing after every event means each subscription triggers a single load.
		eventBroker.unsubscribe(this);
	}

	/**
	 * Loads the network from the selected .xnet file.
	 * @throws LoadNetworkException If there is an error loading the network.
	 */
	public void loadXNETNetwork() throws LoadNetworkException {
		// Relies on sourceFile being set and tempNetworkFolder created by the load task; the file
		// is validated here before anything is extracted.
		if (!sourceFile.exists()) {
			throw new LoadNetworkException(ERROR_FILE_NOT_EXISTS);
		}

		// The extension test ignores case, so a file named Plant.XNET passes.
		if (!sourceFile.getAbsolutePath().toLowerCase().endsWith(".xnet")) {
			throw new LoadNetworkException(ERROR_INVALID_FILE);
		}

		ArrayList<String> fileNames = new ArrayList<>();
		try {
			fileNames = ZipUtils.listZipFiles(sourceFile);
		} catch (Exception e) {
			throw new LoadNetworkException(ERROR_LISTING_FILES);
		}

		// Find the xml file.
		boolean found = false;
		for (String fileName : fileNames) {
			// The descriptor must be an entry named exactly network.xml, so an entry with a folder
			// prefix does not match.
			if (fileName.equals("network.xml")) {
				found = true;
				break;
			}
		}

		if (!found) {
			throw new LoadNetworkException(ERROR_NO_DESCRIPTOR_FILE);
		}

		// The whole archive, including static map images, is extracted before parsing, since
		// layers are resolved against files in tempNetworkFolder.
		ZipUtils.unZip(sourceFile, tempNetworkFolder);
		File xmlFile = new File(tempNetworkFolder, "network.xml");
		// Checked again after extraction, in case the entry was listed but no file was written.
		if (!xmlFile.exists()) {
			throw new LoadNetworkException(ERROR_NO_DESCRIPTOR_FILE);
		}

		ObservableList<NetworkDevice> devices =  loadXML(xmlFile);
		
		// The current network is cleared before the parsed devices, the local XBee and the source
		// file are stored.
		XBNAAddon.updateNetwork(null);
		XBNAAddon.updateNetworkDevices(devices);
		XBNAAddon.updateLocalXBee(localDevice);
		XBNAAddon.updateNetworkFile(sourceFile);
		
		// Configure a local router as aggregator.
		if (localDevice != null && localDevice.getDeviceType() == XBeeDeviceType.ROUTER) {
			// A local router has its initial AR value stored, and it is configured as aggregator
			// unless NetworkUtils.isS2B returns true for it.
			NetworkUtils.storeLocalARInitialValue(localDevice);
			if (!NetworkUtils.isS2B(localDevice)) {
				NetworkUtils.configureLocalAsAggregator(true);
			}
		}
		
		// Routes from the previous network are emptied while holding the list's monitor.
		List<NetworkRoute> networkRoutes = XBNAAddon.getNetworkRoutes();
		synchronized(networkRoutes) {
			if (networkRoutes != null && !networkRoutes.isEmpty()) {
				AppLogger.logDebug("Clearing the list of routes.", this.getClass());
				networkRoutes.clear();
			}
		}
		
		// Sent last, after the devices, connections, maps and routes are all in place.
		eventBroker.send("NETWORK_LOADED", null);
	}
}
