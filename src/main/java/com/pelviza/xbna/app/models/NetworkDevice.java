package com.pelviza.xbna.app.models;

import com.pelviza.logger.AppLogger;
import com.pelviza.xbee.XBeeDevice;
import com.pelviza.xbee.exceptions.XBeeException;
import com.pelviza.xbee.models.XBeeDeviceType;
import com.pelviza.xbee.models.XBeeProtocol;
import com.pelviza.xbna.app.addon.XBNAAddon;
import com.pelviza.xbna.app.preferences.MapPreferencesManager;
import com.pelviza.xbna.app.utils.ImagesBundle;
import com.pelviza.xbna.app.utils.NetworkUtils;
import com.pelviza.xctung.network.core.model.Connection;
import com.pelviza.xctung.network.core.model.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;

/**
 * Class to model a device present in the discovered List
 * Models both Local and Remote Devices, as per the associated
 * Xbee Node
 */
public class NetworkDevice {
    
    /**
     * Upper bound on route discovery attempts; the loop below also stops early once the route is
     * found or discovery ends.
     */
    private static final int ROUTE_RETRIES = 5;
    /**
     * Used both as the pause after each route attempt and as the margin added to the packet
     * timeout in setPacketOptions.
     */
    private static final int ASSOCIATION_TIMEOUT = 5000;
    /**
     * The shared initialization pool never runs more than this many devices at once; further
     * requests wait in its queue.
     */
    private static final int MAX_INITIALIZATION_THREADS = 4;
    
    /**
     * These pairs give the column values for a device left out of programming and for one queued
     * for it.
     */
    public static final String ELAPSED_TIME_NOT_CONFIG = "-1";
    public static final String ELAPSED_TIME_CONFIG = "0";
    /**
     * Progress data is packed as "value#state" in a single string, so both parts change together.
     */
    public static final String PROGRESS_BAR_NOT_CONFIG = "0#NOT_STARTED";
    public static final String PROGRESS_BAR_CONFIG = "0#PROGRESS";
    public static final ProgrammingStatus PROGRAMMING_STATUS_NOT_CONFIG = ProgrammingStatus.IDLE;
    public static final ProgrammingStatus PROGRAMMING_STATUS_CONFIG = ProgrammingStatus.WAITING;
    
    private StringProperty macAddress = new SimpleStringProperty("");
    private StringProperty nwkAddress = new SimpleStringProperty("");
    private StringProperty nodeId = new SimpleStringProperty("");
    private StringProperty fwVersion = new SimpleStringProperty("");
    private StringProperty hwVersion = new SimpleStringProperty("");
    private StringProperty elapsed = new SimpleStringProperty(ELAPSED_TIME_NOT_CONFIG);
    private StringProperty progressBarData = new SimpleStringProperty(PROGRESS_BAR_NOT_CONFIG);
    private StringProperty details = new SimpleStringProperty("");

    
    private BooleanProperty selected = new SimpleBooleanProperty(false);
    private BooleanProperty prepared = new SimpleBooleanProperty(false);
    private BooleanProperty reachable = new SimpleBooleanProperty(true);
    
    /**
     * The role starts as UNKNOWN so roleImage below can be built from it before the constructor
     * assigns the real role.
     */
    private ObjectProperty<DeviceRole> role = new SimpleObjectProperty(DeviceRole.UNKNOWN);
    private ObjectProperty<ProgrammingStatus> status = new SimpleObjectProperty(PROGRAMMING_STATUS_NOT_CONFIG);
    private ObjectProperty<Location> location = new SimpleObjectProperty(null);
    private ObjectProperty<Image> roleImage = new SimpleObjectProperty(ImagesBundle.getImage(role.get().getImagePath()));
    private ObjectProperty<Image> statusIconImage = new SimpleObjectProperty(null);
    
    private List<Connection> connections = new ArrayList<>();

    private Node node;
    private int packetTimeout;
    private boolean isBeingProgrammed = false;
    private boolean shouldBeProgrammed = false;
    private boolean isLocal = false;
    
    /**
     * Created lazily by initializeDevice and shared by every device; it is never shut down here.
     */
    private static ExecutorService executor;

    /**
     * Constructor for instantiating NetworkDevice from an Xbee Node
     * @param node the xbee node
     */
    public NetworkDevice(Node node) {
        // Reads addresses, role and versions from the node and its XBee device, so neither may be
        // null.
        this(node.getAddress(), node.get16bitAddress(), node.getNodeId(), node.getDeviceRole(),
                node.getXBeeDevice().getFirmwareVersion(),
                node.getXBeeDevice().getHardwareVersionString());
        this.node = node;
        // This runs before the node is assigned in the delegated constructor, so the reachable
        // listener already sees the local check.
        setReachable(node.isReachable());
        // packetTimeout is still the 10000 default here, so the device timeout becomes 10000 +
        // 5000 = 15000 ms.
        setPacketOptions(node.getXBeeDevice());
        
        if (isLocalDevice()) {
            // sets the status icon for currently connected device
            statusIconImage.set(ImagesBundle.getImage("resources/graphics/obj16/serial_port.png"));
            setPrepared(true);
        }
    }
    
    /**
     * Constructor for instantiating NetworkDevice from a String of the device MAC address
     * @param macAddress
     * @param nwkAddress
     * @param nodeId
     * @param roleType
     * @param fwVersion
     * @param hwVersion
     */
    public NetworkDevice(String macAddress, String nwkAddress, String nodeId,
            XBeeDeviceType roleType, String fwVersion, String hwVersion) {
        this.macAddress.set(macAddress);
        this.nwkAddress.set(nwkAddress);
        this.nodeId.set(nodeId);
        this.role.set(DeviceRole.get(roleType));
        this.roleImage.set(ImagesBundle.getImage(role.get().getImagePath()));
        this.fwVersion.set(fwVersion);
        this.hwVersion.set(hwVersion);
        
        // Default value before it's set to a non-default one
        this.packetTimeout = NetworkUtils.MIN_PACKET_TIMEOUT;
        
        // A local device keeps its serial port icon; only remote devices switch to a warning icon
        // when unreachable and clear it when reachable again.
        reachable.addListener((observable, oldValue, newValue) -> {
            if (!isLocalDevice())
                statusIconImage.set(newValue ? null : ImagesBundle.getImage("resources/graphics/obj16/status_warning.png"));
        });
    }

    public ObjectProperty<Image> statusIconImageProperty() {
        return statusIconImage;
    }
    
    public StringProperty macAddressProperty() {
        return macAddress;
    }

    public StringProperty nwkAddressProperty() {
        return nwkAddress;
    }

    public StringProperty nodeIdProperty() {
        return nodeId;
    }

    public ObjectProperty<DeviceRole> roleProperty() {
        return role;
    }

    public ObjectProperty<Image> roleImageProperty() {
        return roleImage;
    }

    public StringProperty fwVersionProperty() {
        return fwVersion;
    }

    public StringProperty hwVersionProperty() {
        return hwVersion;
    }
    
    public BooleanProperty selectedProperty() {
        return selected;
    }

    public StringProperty elapsedProperty() {
        return elapsed;
    }

    public ObjectProperty<ProgrammingStatus> statusProperty() {
        return status;
    }

    public StringProperty progressBarProperty() {
        return progressBarData;
    }

    public StringProperty detailsProperty() {
        return details;
    }

    public ObjectProperty<Location> locationProperty() {
        return location;
    }

    public BooleanProperty preparedProperty() {
        return prepared;
    }

    public BooleanProperty reachableProperty() {
        return reachable;
    }

    public Image getStatusIconImage(){
        return statusIconImage.get();
    }
    
    public String getMacAddress() {
        return macAddress.get();
    }

    public String getNwkAddress() {
        return nwkAddress.get();
    }

    public String getNodeId() {
        return nodeId.get();
    }
    
    public DeviceRole getRole() {
        return role.get();
    }

    public Image getRoleImage() {
        return roleImage.get();
    }
    
    public XBeeDeviceType getDeviceType() {
        return role.get().getDeviceType();
    }

    public String getFwVersion() {
        return fwVersion.get();
    }

    public String getHwVersion() {
        return hwVersion.get();
    }
    
    public boolean isSelected() {
        return selected.get();
    }

    public void setSelected(boolean checked) {
        selectedProperty().set(checked);
    }
    
    public String getElapsed() {
        return elapsed.get();
    }

    public void setElapsed(String elapsed) {
        elapsedProperty().set(elapsed);
    }

    public ProgrammingStatus getStatus() {
        return status.get();
    }

    public void setStatus(ProgrammingStatus status) {
        statusProperty().set(status);
    }

    public String getProgressBar() {
        return progressBarData.get();
    }

    public void setProgressBar(String progressBarData) {
        progressBarProperty().set(progressBarData);
    }

    public String getDetails() {
        return details.get();
    }

    public void setDetails(String details) {
        detailsProperty().set(details);
    }

    public Location getLocation() {
        return location.get();
    }

    public void setLocation(Location location) {
        locationProperty().set(location);
        // Every location change is persisted immediately, including a change to null.
        MapPreferencesManager.saveDeviceLocation(this);
    }

    public boolean isLocalDevice() {
        // When a node is attached it decides the answer, and the isLocal flag is ignored.
        if(node != null) return node.isLocalNode();
        return isLocal;
    }
    
    public void setLocalDevice(boolean isLocal) {
        this.isLocal = isLocal;
        // Setting the flag also replaces the status icon, so an earlier warning icon is lost.
        statusIconImage.set(isLocal ? ImagesBundle.getImage("resources/graphics/obj16/serial_port.png") : null);
    }
    
    public List<Connection> getConnections() {
        // With a node attached, the node's own list is returned and anything passed to
        // setConnections is not used.
        if (node != null) {
            return node.getConnectionsList();
        }
        
        return this.connections;
    }

    public void setConnections(List<Connection> connections) {
        this.connections = connections;
    }
    
    public Node getNode() {
        return node;
    }

    public void setNode(Node node) {
        this.node = node;
        // The node must not be null; packet options use the current packetTimeout, which may have
        // been refreshed by updateDeviceData.
        setPacketOptions(node.getXBeeDevice());
        // Property updates go to the FX thread because bound UI controls observe them, so they
        // apply after this method returns.
        Platform.runLater(() -> {
            macAddress.set(node.getAddress());
            nwkAddress.set(node.get16bitAddress());

            // A null node ID, or empty or null versions, keep the previous values rather than
            // blanking them.
            String deviceNodeId = node.getNodeId();
            if (deviceNodeId != null) {
                nodeId.set(deviceNodeId);
            }
            
            String deviceFWVersion = node.getXBeeDevice().getFirmwareVersion();
            if (deviceFWVersion != null && !deviceFWVersion.isEmpty()) {
                fwVersion.set(deviceFWVersion);
            }
            
            String deviceHWVersion = node.getXBeeDevice().getHardwareVersionString();
            if (deviceHWVersion != null && !deviceHWVersion.isEmpty()) {
                hwVersion.set(deviceHWVersion);
            }
            
            role.set(DeviceRole.get(node.getDeviceRole()));
            roleImage.set(ImagesBundle.getImage(role.get().getImagePath()));
            setReachable(node.isReachable());
        });
        AppLogger.logDebug(String.format("Device updated: %s", node.toString()),getClass());
    }
    
    /**
     * Returns whether this device should be programmed or not.
     * @return true if this device should be programmed, false otherwise.
     */
    public boolean shouldBeProgrammed() {
        return shouldBeProgrammed;
    }

    /**
     * Sets the flag indicating if this device must be programmed or not.
     * @param value {@code true} if this device must be programmed,
     *                          {@code false} otherwise.
     */
    public void setShouldBeProgrammed(boolean value) {
        shouldBeProgrammed = value;
    }

    /**
     * Returns whether this device is currently being programmed or not.
     * @return true if this device is currently being programmed, false otherwise.
     */
    public boolean isBeingProgrammed() {
        return isBeingProgrammed;
    }

    /**
     * Sets the flag indicating if this device is currently being programmed or not.
     * @param value {@code true} if this device is currently being programmed,
     *                          {@code false} otherwise.
     */
    public void setBeingProgrammed(boolean value) {
        isBeingProgrammed = value;
    }

    public boolean isPrepared() {
        return prepared.get();
    }

    public void setPrepared(boolean isPrepared) {
        preparedProperty().set(isPrepared);
    }

    public boolean isReachable() {
        return reachable.get();
    }

    public void setReachable(boolean isReachable) {
        reachableProperty().set(isReachable);
    }
    
    /**
     * Initializes this remote device while a discovery is in progress.
     * Local devices are skipped.
     */
    public void initializeNetworkDevice(boolean forceUpdate) {
        // node must be set, otherwise this throws before anything is registered.
        if (node.isLocalNode())
            return;

        List<NetworkDevice> initializingDevices = XBNAAddon.getInitializingDevices();

        // The check and the add share the lock, so only one thread initializes the device at a time.
        synchronized(initializingDevices) {
            if (initializingDevices.contains(this))
                return;
            initializingDevices.add(this);
        }

        try {
            // The device is only queried during discovery, while reachable, and when not yet
            // prepared unless forceUpdate is set.
            if (XBNAAddon.isDiscoveryInProgress() && node.isReachable() && (!isPrepared() || forceUpdate)) {
                updateDeviceData(false);
            }
        } catch (Exception e) {
            AppLogger.logError(e.getMessage(), e, getClass());
        } finally {
            // Remove when device initialization has finished.
            synchronized(initializingDevices) {
                // Only one occurrence is removed, so a duplicate entry would stay in the list.
                if (initializingDevices.contains(this))
                    initializingDevices.remove(this);
            }
        }
    }

    /**
     * Updates the device information like name, hardware version, 
     * firmware version and network address by reading the values from the device.
     * 
     * <p>This method <b>must not</b> be called from JavaFX thread (FX Application Thread)
     * as it performs blocking operations.</p>
     * 
     * @param read Boolean indicating if it should read the device info or just
     * initialize the device parameters.
     * @return {@code true} if the device information has been updated correctly, 
     *         {@code false} otherwise.
     */
    public boolean updateDeviceData(boolean read) {
        // This blocks on radio I/O and on up to five 5000 ms sleeps below, so it must run off the
        // FX thread.
        XBeeDevice deviceToInitialize = getNode().getXBeeDevice();

        try {
            AppLogger.logDebug(String.format("Initializing device '%s'...", getMacAddress()),getClass());
            if (read)
                deviceToInitialize.readDeviceInfo();
            else
                deviceToInitialize.initializeParameters();

            // The sleep timeout is read before setNode or setPacketOptions, so both apply the
            // updated value.
            packetTimeout = NetworkUtils.getSleepTimeout(deviceToInitialize);

            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    macAddressProperty().set(deviceToInitialize.getAddressString());
                    nwkAddressProperty().set(deviceToInitialize.get16bitAddress().toString());
                    fwVersionProperty().set(deviceToInitialize.getFirmwareVersion());
                    hwVersionProperty().set(deviceToInitialize.getHardwareVersionString());
                    nodeIdProperty().set(deviceToInitialize.getNodeIdentifier());
                    roleProperty().set(DeviceRole.get(deviceToInitialize.getDeviceType()));
                    roleImageProperty().set(ImagesBundle.getImage(roleProperty().get().getImagePath()));
                }
            });

            if (isLocalDevice()) {
                setPacketOptions(deviceToInitialize);
                
                XBNAAddon.updateLocalXBee(deviceToInitialize);
            } else {
                // recreate the node with values from the initialized device
                setNode(new Node(deviceToInitialize, getNode().getNetwork()));
            }
        } catch (XBeeException e) {
            AppLogger.logDebug(String.format("Error initializing device '%s': %s", getMacAddress(), e.getMessage()),getClass());
            // On any XBee failure the device is marked not prepared, and route discovery is
            // skipped.
            setPrepared(false);
            return false;
        }

        // Signal that device has been initialized
        setPrepared(true);

        // Route handling depends on the local radio's protocol and role, not on this device.
        XBeeDevice localDevice = XBNAAddon.getLocalXBee();
        
        // Avoid querying route of S2B selected local device
        if (NetworkUtils.isS2B(localDevice)) {
            AppLogger.logDebug(String.format("Device '%s' initialized", getMacAddress()), getClass());
            return true;
        }

        // Skip route discovery if the local device works on RAW_802_15_4 protocol,
        // if this device is an End Device, or if the local device is ZigBee based
        // and is not a Router.
        if (localDevice.getXBeeProtocol() == XBeeProtocol.RAW_802_15_4
                || deviceToInitialize.getDeviceType() == XBeeDeviceType.END_DEVICE
                || (NetworkUtils.isZigBeeBased(localDevice) && localDevice.getDeviceType() != XBeeDeviceType.ROUTER)) {
            return true;
        }

        RouteDiscoverer routeDiscoverer;
        boolean routeDetermined = false;
        int retry = ROUTE_RETRIES;
        routeDiscoverer = new RouteDiscoverer();
        // Each attempt sleeps ASSOCIATION_TIMEOUT even after success, so the worst case is 5 ×
        // 5000 = 25000 ms plus the discovery time.
        do {
            retry--;
            routeDetermined = routeDiscoverer.determineRouteToDevice(this);
            try {
                Thread.sleep(ASSOCIATION_TIMEOUT);
            } catch (InterruptedException e1) {
                // Do nothing...
            }
        } while (XBNAAddon.isDiscoveryInProgress() && !routeDetermined && retry > 0);

        AppLogger.logDebug(String.format("Device '%s' initialized", getMacAddress()), getClass());
        // This returns true even when no route was found; it reports only that the device data was
        // read.
        return true;
    }

    /**
     * Sets the default timeout and the remote AT command options of the given device.
     */
    private void setPacketOptions(XBeeDevice xbeeDevice) {
        // Example: a sleep timeout of 3000 ms gives a default timeout of 8000 ms.
        xbeeDevice.setDefaultTimeout(packetTimeout + ASSOCIATION_TIMEOUT);
        // Remote AT command options 0x42 (bits 1 and 6 set).
        xbeeDevice.setRemoteATCommandOptions(0x42);
    }

    /**
     * Compares this device with another one by their nodes, or by
     * MAC address if either of them has no node.
     */
    @Override
    public boolean equals(Object obj) {
        // Avoid NPEs
        if (!(obj instanceof NetworkDevice))
            return false;
        
        NetworkDevice other = (NetworkDevice) obj;
        
        // With two nodes the node equality decides; otherwise the MAC address does, so the two
        // paths can disagree for the same pair.
        if (this.node != null && other.getNode() != null) {
            return this.node.equals(other.getNode());
        }
        
        return this.macAddress.get().equals(other.getMacAddress());
    }
    
    /**
     * Overrides hashCode method, for consistent hashing
     */
    @Override
    public int hashCode() {
        // Only the MAC address is hashed; devices that are equal through their nodes but differ in
        // MAC can break hash-based collections.
        return Objects.hash(getMacAddress());
    }
    
    public static void initializeDevice(final NetworkDevice deviceToInitialize, boolean forceInitialize) {
        // This lazy creation is not synchronized, so concurrent first calls could each create a
        // pool.
        if (executor == null)
            executor = Executors.newFixedThreadPool(MAX_INITIALIZATION_THREADS);
        
        executor.execute(new Runnable() {
            
            @Override
            public void run() {
                deviceToInitialize.initializeNetworkDevice(forceInitialize);
            }
        });
    }
}
