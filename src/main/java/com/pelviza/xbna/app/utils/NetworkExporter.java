package com.pelviza.xbna.app.utils;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.AbstractXBeeSerialPort;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.models.ExportNetwork;
import com.pelviza.xbna.app.models.Location;
import com.pelviza.xbna.app.models.MapLayer;
import com.pelviza.xbna.app.models.NetworkDevice;
import com.pelviza.xbna.app.models.StaticMap;
import com.pelviza.xctung.firmware.utils.FileUtils;
import com.pelviza.xctung.firmware.utils.ZipUtils;
import com.pelviza.xctung.network.core.model.Connection;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Utils class to generate a XBee network file with the information 
 * of a given network.
 *
 */
public class NetworkExporter implements XMLTags {

	/* XML network file name */
	public static final String NETWORK_FILE = "network.xml";
	
	private static final String NAME_PREFIX = "xbee_network_";
	public static final String EXTENSION_XML = ".xml";
	public static final String EXTENSION_XNET = ".xnet";
	private static final String EXTENSION_TEMP = ".temp"; 
	
	private static final String DOCUMENT_INDENTATION = "4";
	private static final String SEPARATOR = "_";
	
	private static String networkNamePrefix = NAME_PREFIX;
	
	/**
	 * Exports the given XBee network into a XBee network file (.xnet).
	 * 
	 * @param network The XBee network to export.
	 * @param parent The parent stage.
	 * 
	 * @see ExportNetwork
	 * @see Stage
	 */
	public static void exportNetwork(final ExportNetwork network, final Stage parent) {
		
		// A non-blank network name replaces the static prefix, with spaces turned into underscores
		// and a trailing separator added. Example: " My Net " gives "My_Net_". The field is static
		// and is never reset, so a later export with no name reuses the last prefix.
		if (network != null && network.getNetworkName() != null && 
				!network.getNetworkName().trim().isEmpty())
			networkNamePrefix = network.getNetworkName().trim().replaceAll(" ", SEPARATOR) + SEPARATOR;
		
		// Get the destination file where zip will be saved
		final File destinationFile = getDestinationFile(parent);
		if (destinationFile == null)
			return;
		
		// Create the task that will export the network
		Task<Void> exportNetworkTask = getExportNetworkTask(network, destinationFile);
		
		// Create the service to export the network
		Service<Void> exportNetworkService = new Service<Void>() {
			
			@Override
			protected Task<Void> createTask() {
				// The service always returns the same task instance, so this service can only be
				// started once. A Task cannot run twice.
				return exportNetworkTask;
			}
		};
		
		// Do whatever is needed once the service finishes generating the network file
		exportNetworkService.setOnSucceeded(new EventHandler<WorkerStateEvent>() {
			
			@Override
			public void handle(WorkerStateEvent event) {
				AppLogger.logDebug("Display the 'XBee network exported' information dialog.", NetworkExporter.class);
				// Show a success information dialog
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						XBNAAddon.openInformation(XBNAAddon.getBundle().getString("export.success_title"), 
								MessageFormat.format(XBNAAddon.getBundle().getString("export.success_message"), destinationFile.getAbsolutePath()));
					}
				});
			}
		});

		XBNAAddon.createProgressDialog(exportNetworkService, parent, 
				XBNAAddon.getBundle().getString("export.exporting"), 
				XBNAAddon.getBundle().getString("export.exporting"));
		
		// Start the service
		exportNetworkService.start();
	}
	
	/**
	 * Gets the destination file that will store the network information.
	 * 
	 * @param parent The parent stage.
	 * 
	 * @return The selected destination file.
	 * 
	 * @see File
	 * @see Stage
	 */
	private static File getDestinationFile(final Stage parent){
		// Generate save dialog
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(XBNAAddon.getBundle().getString("export.command"));
		// The suggested file name is the prefix plus the local time as MMddyy_HHmmss. For example,
		// "xbee_network_" exported on March 5, 2021 at 14:07:09 gives
		// "xbee_network_030521_140709".
		fileChooser.setInitialFileName(networkNamePrefix + 
				new SimpleDateFormat("MMddyy_HHmmss").format(new Date()).toString());
		fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
		fileChooser.getExtensionFilters().addAll(
				new FileChooser.ExtensionFilter(XBNAAddon.getBundle().getString("export.filter_xnet"), "*" + EXTENSION_XNET));
		
		AppLogger.logInfo("FileChooser generated for the 'XBee network export' operation.", NetworkExporter.class);
		// Show save dialog and wait for user response
		File destinationFile = fileChooser.showSaveDialog(parent);
		
		// The GTK save dialog does not add the extension of the chosen filter, and only .xnet
		// files can be loaded again.
		if (destinationFile != null && !destinationFile.getName().toLowerCase().endsWith(EXTENSION_XNET))
			destinationFile = new File(destinationFile.getPath() + EXTENSION_XNET);
		
		// showSaveDialog returns null when the user cancels, and exportNetwork then aborts without
		// exporting.
		if (destinationFile != null) 
			AppLogger.logInfo(String.format("Destination XBee network file selected: %s.", 
					destinationFile.getAbsolutePath()), NetworkExporter.class);
		
		return destinationFile;
	}
	
	/**
	 * Gets the task to export an XBee network.
	 * 
	 * @param network The XBee network to export.
	 * @param file The XBee network file to store the information.
	 * 
	 * @return The task to export an XBee network.
	 * 
	 * @see ExportNetwork
	 * @see File
	 * @see Task
	 */
	private static Task<Void> getExportNetworkTask(final ExportNetwork network, final File file) {
		return new Task<Void>() {

			@Override
			protected Void call() throws Exception {

				// Create the network file
				final String error = writeXNETNetwork(network, file);
				if (error != null) {
					// UI work must run on the JavaFX application thread, while call() runs on the
					// service's background thread.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							AppLogger.logDebug("Display 'XBee network export' error dialog.", NetworkExporter.class);
							XBNAAddon.openError(XBNAAddon.getBundle().getString("error.export.title"), error);
						}
					});
					// Cancelling marks the worker as cancelled instead of succeeded, so the
					// success dialog is not shown after an error.
					cancel();
				}
				
				return null;
			}
			
		};
	}
	
	/**
	 * Writes an XBee network into the network file.
	 * 
	 * @param network The XBee network to export.
	 * @param networkFile The XBee network file to store the information.
	 * 
	 * @return The message explaining the failure of the operation if any, {@code null} otherwise.
	 */
	private static String writeXML(final ExportNetwork network, final File networkFile) {
		
		// Validation problems are returned as localized messages rather than thrown, matching the
		// error-string contract of the callers.
		if (network == null || network.getNetworkDevices() == null) 
			return XBNAAddon.getBundle().getString("error.export.invalid_network");
		if (networkFile == null)
			return XBNAAddon.getBundle().getString("error.export.invalid_file");
		
		try {
			// Build document
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = dbf.newDocumentBuilder();
			Document doc = docBuilder.newDocument();
			
			// Create network tag and attributes
			Element rootElement = doc.createElement("network");
			// Child element order in the output follows the order of the appendChild calls:
			// protocol, description, date, map_type, then the optional map sections, then devices.
			rootElement.setAttribute("name", network.getNetworkName());
			doc.appendChild(rootElement);
			
			// Create protocol tag
			Element protocolElement = doc.createElement("protocol");
			protocolElement.setTextContent(String.valueOf(network.getProtocol().getID()));
			rootElement.appendChild(protocolElement);
			
			// Create XBee network description tag
			Element descriptionElement = doc.createElement("description");
			descriptionElement.setTextContent(network.getNetworkDescription());
			rootElement.appendChild(descriptionElement);
			
			// Create date tag
			Element dateElement = doc.createElement("date");
			dateElement.setTextContent(TimeUtils.DATE_FORMAT.format(new Date()));
			rootElement.appendChild(dateElement);
			
			// Create map type tag
			Element mapTypeElement = doc.createElement("map_type");
			mapTypeElement.setTextContent(XBNAAddon.getMapType());
			rootElement.appendChild(mapTypeElement);
			
			// Write dynamic map information
			if (XBNAAddon.getDynamicMapLocation() != null)
				writeDynamicMapInfo(rootElement, doc);
			
			// Write static map information
			if (!XBNAAddon.getStaticMaps().isEmpty())
				writeStaticMaps(rootElement, doc);
			
			// Create devices tag
			writeDevices(network.getNetworkDevices(), rootElement, doc);

			return writeToFile(networkFile, doc);

		} catch (ParserConfigurationException e) {
			return MessageFormat.format(XBNAAddon.getBundle().getString("error.export.generic"), e.getMessage());
		}
	}
	
	/**
	 * Writes the dynamic map information into the network document.
	 * 
	 * @param networkTag The XML network tag.
	 * @param doc The XML document reference to the network document.
	 * 
	 * @see Element
	 * @see Document
	 */
	private static void writeDynamicMapInfo(final Element networkTag, final Document doc) {
		Location dynamicMapLocation = XBNAAddon.getDynamicMapLocation();
		// Create dynamic map tag
		Element dynamicMapTag = doc.createElement("dynamic_map");
		
		// Create location tag
		Element locationTag = doc.createElement("location");
		// Create position Y tag
		Element posYTag = doc.createElement("pos_y");
		posYTag.setTextContent(String.valueOf(dynamicMapLocation.getPosY()));
		locationTag.appendChild(posYTag);
		// Create position X tag
		Element posXTag = doc.createElement("pos_x");
		posXTag.setTextContent(String.valueOf(dynamicMapLocation.getPosX()));
		locationTag.appendChild(posXTag);
		dynamicMapTag.appendChild(locationTag);

		// Create zoom tag
		Element zoomTag = doc.createElement("zoom");
		zoomTag.setTextContent(String.valueOf(XBNAAddon.getDynamicMapZoom()));
		dynamicMapTag.appendChild(zoomTag);
		
		networkTag.appendChild(dynamicMapTag);
	}
	
	/**
	 * Writes the information of the available static maps into the network document.
	 * 
	 * @param networkTag The XML network tag.
	 * @param doc The XML document reference to the network document.
	 * 
	 * @see Element
	 * @see Document
	 * @see Location
	 */
	private static void writeStaticMaps(final Element networkTag, final Document doc) {
		// Create the static maps tag
		Element staticMapsTag = doc.createElement("static_maps");
		
		for (StaticMap staticMap: XBNAAddon.getStaticMaps()) {
			// Create the static map tag
			Element staticMapTag = doc.createElement("static_map");
			// Create name attribute
			staticMapTag.setAttribute("name", staticMap.getName());
			// Create layers tag
			Element layersTag = doc.createElement("layers");
			for (MapLayer layer: staticMap.getLayers()) {
				// Create layer tag
				Element layerTag = doc.createElement("layer");
				// Create name attribute
				layerTag.setAttribute("name", layer.getName());
				// Create image tag
				Element imageTag = doc.createElement("image");
				// The image path is relative to the archive root as "<normalized map
				// name>/<normalized layer file>". It must match the folder and file names that
				// writeXNETNetwork creates when it copies the layer images, or the XML will point
				// at entries that are not in the zip.
				imageTag.setTextContent(String.format("%s/%s", normalizeName(staticMap.getName()), getNormalizedLayerImageName(layer)));
				layerTag.appendChild(imageTag);
				
				layersTag.appendChild(layerTag);
			}
			
			staticMapTag.appendChild(layersTag);
			
			// Create location tag
			if (staticMap.getLocation() != null) {
				Element locationTag = doc.createElement("location");
				// Create position Y tag
				Element posYTag = doc.createElement("pos_y");
				posYTag.setTextContent(String.valueOf(staticMap.getLocation().getPosY()));
				locationTag.appendChild(posYTag);
				// Create position X tag
				Element posXTag = doc.createElement("pos_x");
				posXTag.setTextContent(String.valueOf(staticMap.getLocation().getPosX()));
				locationTag.appendChild(posXTag);
				
				staticMapTag.appendChild(locationTag);
			}
			
			// Create map id tag
			Element mapIdTag = doc.createElement("map_id");
			mapIdTag.setTextContent(String.valueOf(staticMap.getStaticMapID()));
			staticMapTag.appendChild(mapIdTag);
			
			staticMapsTag.appendChild(staticMapTag);
		}
		
		networkTag.appendChild(staticMapsTag);
	}
	
	
	/**
	 * Writes the given devices into the network document.
	 * 
	 * @param devices The list of devices to write.
	 * @param networkTag The XML network tag.
	 * @param doc The XML document reference to the network document.
	 * 
	 * @see NetworkDevice
	 * @see List
	 * @see Element
	 * @see Document
	 */
	private static void writeDevices(final List<NetworkDevice> devices, final Element networkTag, final Document doc) {
		
		// With no devices, the <devices> element is left out entirely rather than written empty.
		if (devices == null || devices.size() == 0)
			return;
			
		// Create the devices tag
		Element devicesTag = doc.createElement("devices");
		
		for (NetworkDevice device : devices) {
			
			// Null entries in the device list are skipped silently.
			if (device == null)
				continue;
	
			// Create the XBee device tag
			Element deviceTag = doc.createElement("device");
			// Create address attribute
			deviceTag.setAttribute("address", device.getMacAddress());

			// Create role tag
			Element roleTag = doc.createElement("role");
			roleTag.setTextContent(device.getDeviceType().getName());
			deviceTag.appendChild(roleTag);
			
			// Create network address tag
			Element nwkAddressTag = doc.createElement("nwk_address");
			nwkAddressTag.setTextContent(device.getNwkAddress());
			deviceTag.appendChild(nwkAddressTag);
			
			// The parent address is only written when the device has a node with a known parent.
			if (device.getNode() != null && device.getNode().getParent()  != null) {
				// Create parent address tag
				Element parentAddressTag = doc.createElement("parent_address");
				parentAddressTag.setTextContent(device.getNode().getParent().getAddress());
				deviceTag.appendChild(parentAddressTag);
			}
			
			// Create node id tag
			Element nodeIdTag = doc.createElement("node_id");
			nodeIdTag.setTextContent(device.getNodeId());
			deviceTag.appendChild(nodeIdTag);
			
			// Create firmware version tag
			Element fwVersionTag = doc.createElement("fw_version");
			fwVersionTag.setTextContent(device.getFwVersion());
			deviceTag.appendChild(fwVersionTag);
			
			// Create hardware version tag
			Element hwVersionTag = doc.createElement("hw_version");
			hwVersionTag.setTextContent(device.getHwVersion());
			deviceTag.appendChild(hwVersionTag);
			
			// Create location tag
			if (device.getLocation() != null) {
				Element locationTag = doc.createElement("location");
				// Create type attribute
				locationTag.setAttribute("type", device.getLocation().isStaticLocation() ? "static" : "dynamic");
				// Static locations also record the static map and layer names that the position
				// refers to. Dynamic locations have only the coordinates.
				if (device.getLocation().isStaticLocation()) {
					// Create static map attribute
					locationTag.setAttribute("static_map", device.getLocation().getStaticMap().getName());
					// Create static map layer attribute
					locationTag.setAttribute("layer", device.getLocation().getMapLayer().getName());
				}

				// Create position Y tag
				Element posYTag = doc.createElement("pos_y");
				posYTag.setTextContent(String.valueOf(device.getLocation().getPosY()));
				locationTag.appendChild(posYTag);
				// Create position X tag
				Element posXTag = doc.createElement("pos_x");
				posXTag.setTextContent(String.valueOf(device.getLocation().getPosX()));
				locationTag.appendChild(posXTag);

				deviceTag.appendChild(locationTag);
			}
			
			// Write serial configuration if local device
			if (device.isLocalDevice())
				writeSerialConfig((AbstractXBeeSerialPort)XBNAAddon.getLocalXBee().getXBeeInterface(), deviceTag, doc);
			
			// A <connections> element is written for every device whenever the connection list
			// exists, even if none of the connections involve that device.
			if (XBNAAddon.getConnections() != null)
				writeConnections(device, deviceTag, doc);

			devicesTag.appendChild(deviceTag);
		}
		
		networkTag.appendChild(devicesTag);
	}
	
	/**
	 * Writes XBee serial port configuration into the network document.
	 * 
	 * @param serialPort the XBee serial port to write.
	 * @param deviceTag The XBee device tag.
	 * @param doc The XML document reference to the network document.
	 * 
	 * @see AbstractXBeeSerialPort
	 * @see Element
	 * @see Document
	 */
	private static void writeSerialConfig(final AbstractXBeeSerialPort serialPort, final Element deviceTag, final Document doc) {
		// Create serial configuration tag
		Element serialConfigTag = doc.createElement("serial_config");
		
		// Create port tag
		Element portTag = doc.createElement("port");
		portTag.setTextContent(serialPort.getPort());
		serialConfigTag.appendChild(portTag);
		
		// Create baud rate tag
		Element baudRateTag = doc.createElement("baud_rate");
		baudRateTag.setTextContent(String.valueOf(serialPort.getPortParameters().baudrate));
		serialConfigTag.appendChild(baudRateTag);
		
		// Create data bits tag
		Element dataBitsTag = doc.createElement("data_bits");
		dataBitsTag.setTextContent(String.valueOf(serialPort.getPortParameters().dataBits));
		serialConfigTag.appendChild(dataBitsTag);
		
		// Create stop bits tag
		Element stopBitsTag = doc.createElement("stop_bits");
		stopBitsTag.setTextContent(String.valueOf(serialPort.getPortParameters().stopBits));
		serialConfigTag.appendChild(stopBitsTag);
		
		// Create parity tag
		Element parityTag = doc.createElement("parity");
		parityTag.setTextContent(String.valueOf(serialPort.getPortParameters().parity));
		serialConfigTag.appendChild(parityTag);
		
		// Create flow control tag
		Element flowControlTag = doc.createElement("flow_control");
		flowControlTag.setTextContent(String.valueOf(serialPort.getPortParameters().flowControl));
		serialConfigTag.appendChild(flowControlTag);
		
		deviceTag.appendChild(serialConfigTag);
	}
	
	/**
	 * Writes the connections information for the given device into the network document.
	 * 
	 * @param device The XBee device to use to print the connections.
	 * @param deviceTag The XBee device tag.
	 * @param doc The XML document reference to the network document.
	 * 
	 * @see NetworkDevice
	 * @see Element
	 * @see Document
	 */
	private static void writeConnections(final NetworkDevice device, final Element deviceTag, final Document doc) {
		List<Connection> connections = XBNAAddon.getConnections();
		
		// Create connections tag
		Element connectionsTag = doc.createElement("connections");
		
		for (Connection con : connections) {
			
			if (con == null)
				continue;
			
			String connectedDeviceAdd = null;
			String lqi = null;
			String status = null;
			
			// Only connections where this device is the source or the destination are written.
			// Each one is recorded from this device's point of view: the peer address, plus the
			// link quality and status in the direction leaving this device.
			if (!con.getSourceAddress().equals(device.getMacAddress()) && !con.getDestinationAddress().equals(device.getMacAddress()))
				continue;
			
			if (con.getSourceAddress().equals(device.getMacAddress())) {
				connectedDeviceAdd = con.getDestinationAddress();
				lqi = con.getLQISourceDestination();
				status = String.valueOf(con.getStatusSourceDestination().getID());
			} else {
				connectedDeviceAdd = con.getSourceAddress();
				lqi = con.getLQIDestinationSource();
				status = String.valueOf(con.getStatusDestinationSource().getID());
			}
			
			Element connectionTag = doc.createElement("connection");
			// Create address attribute
			connectionTag.setAttribute("address", connectedDeviceAdd);
			
			// Create strength tag
			Element strengthTag = doc.createElement("strength");
			strengthTag.setTextContent(lqi);
			connectionTag.appendChild(strengthTag);
			
			// Create status tag
			Element statusTag = doc.createElement("status");
			statusTag.setTextContent(status);
			connectionTag.appendChild(statusTag);
			
			connectionsTag.appendChild(connectionTag);
		}
		
		deviceTag.appendChild(connectionsTag);
	}
	
	/**
	 * Writes the devices document into the given file.
	 * 
	 * @param file The file where to write the devices.
	 * @param doc The XML document.
	 * 
	 * @return The error message if there was any. {@code null} otherwise.
	 * 
	 * @see Document
	 */
	private static String writeToFile(final File file, final Document doc) {
		// The XML is written to a sibling ".temp" file first and only then moved over the target,
		// so a transform failure does not leave a partly written target file.
		File tempFile = new File(file.getAbsolutePath() + EXTENSION_TEMP);
		if (tempFile.exists())
			tempFile.delete();
		
		try {
			DOMSource domSource = new DOMSource(doc);
			StreamResult streamResult = new StreamResult(tempFile);
			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer sf = tf.newTransformer();
			sf.setOutputProperty(OutputKeys.INDENT, "yes");
			sf.setOutputProperty(OutputKeys.METHOD, "xml");
			// The XML declaration is left out of the output, and each nesting level is indented by
			// DOCUMENT_INDENTATION (4) spaces.
			sf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			sf.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", DOCUMENT_INDENTATION);
			sf.transform(domSource, streamResult);
			// The target is deleted before renaming because File.renameTo may fail when the
			// destination already exists. The boolean result of renameTo is not checked.
			if (file.exists())
				file.delete();
			tempFile.renameTo(file);
			return null;
		} catch (TransformerException e) {
			return MessageFormat.format(XBNAAddon.getBundle().getString("error.export.generic"), e.getMessage());
		}
	}
	
	/**
	 * Exports the given XBee network into a XBee network file (.xnet).
	 * 
	 * @param xbeeNetwork The XBee network to export.
	 * @param file The destination XBee network file.
	 * 
	 * @return The error message if there was any. {@code null} otherwise.
	 * 
	 * @see ExportNetwork
	 * @see File
	 */
	public static String writeXNETNetwork(final ExportNetwork xbeeNetwork, final File file) {
		// Each export works in its own folder named by the current millisecond, so the network.xml
		// and images of concurrent or earlier exports are not mixed in. The finally block always
		// deletes this folder, on success, on error and on early return.
		File dir = new File(XBNAAddon.NETWORK_TEMP_DIR, String.valueOf(System.currentTimeMillis()));
		dir.mkdirs();
		
		try {
			// Generate network.xml file
			File networkFile = new File(dir, NETWORK_FILE);
			networkFile.getParentFile().mkdirs();
			
			// Write network
			String error = writeXML(xbeeNetwork, networkFile);
			if (error != null)
				return error;
			
			// Copy maps images to temporal folder
			for (StaticMap map : XBNAAddon.getStaticMaps()) {
				// The folder name comes from the same normalizeName call used in the XML <image>
				// paths. Two maps whose names differ only in case or spaces map to the same
				// folder, and their layer images can overwrite each other.
				File mapFolder = new File(dir, normalizeName(map.getName()));
				mapFolder.mkdirs();
				for (MapLayer layer : map.getLayers()) {
					// Layers whose image file is missing are skipped, yet their <image> entry is
					// still written in the XML.
					if (!layer.getImage().exists())
						continue;
					File layerFile = new File(mapFolder, getNormalizedLayerImageName(layer));
					Files.copy(layer.getImage().toPath(), layerFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
			
			// Compress all files and save result in the destination file
			if (file.exists())
				file.delete();
			// Zips only the contents of the temporary folder, so network.xml and the map folders
			// sit at the root of the .xnet archive.
			ZipUtils.zipFolderContents(dir.getPath(), file.getPath());
			return null;
		} catch (Exception e) {
			// Any failure, including I/O from copying or zipping, is turned into a message string,
			// so callers only ever see null on success or text on failure; an exception without a
			// message gives its own name.
			return e.getMessage() != null ? e.getMessage() : e.toString();
		} finally {
			FileUtils.delete(dir);
		}
	}
	
	private static String normalizeName(String name) {
		return name.replace(" ", "_").toLowerCase();
	}
	
	private static String getNormalizedLayerImageName(MapLayer layer) {
		// Keeps the original image extension, starting at its last dot, and replaces the base name
		// with the normalized layer name. Example: layer "Floor 1" with image "plan.PNG" gives
		// "floor_1.PNG". An image name without a dot gives the normalized name alone.
		String imageName = layer.getImage().getName();
		return normalizeName(layer.getName()) + imageName.substring(imageName.contains(".") ? imageName.lastIndexOf(".") : imageName.length());
	}
}
