package com.pelviza.xbna.app.models;

import com.pelviza.xbee.models.XBeeDeviceType;

import java.util.EnumSet;
import java.util.HashMap;

/**
 * Enumerative that contains the different supported and known device roles.
 *<p>
 * Contains also methods to retrieve role information such role id, name or image path.
 */
public enum DeviceRole {
    /**
     * The ID and name come from the matching XBee device type, so lookups here depend on those
     * names staying distinct.
     */
    COORDINATOR(XBeeDeviceType.COORDINATOR.getId(), 
            XBeeDeviceType.COORDINATOR.getName(), 
            "resources/graphics/obj16/coordinator.png",
            "resources/graphics/map/marker_coordinator.png"),
    ROUTER(XBeeDeviceType.ROUTER.getId(), 
            XBeeDeviceType.ROUTER.getName(), 
            "resources/graphics/obj16/router.png",
            "resources/graphics/map/marker_router.png"),
    END_DEVICE(XBeeDeviceType.END_DEVICE.getId(), 
            XBeeDeviceType.END_DEVICE.getName(), 
            "resources/graphics/obj16/end_device.png",
            "resources/graphics/map/marker_end_device.png"),
    UNKNOWN(XBeeDeviceType.UNKNOWN.getId(), 
            XBeeDeviceType.UNKNOWN.getName(), 
            "resources/graphics/obj16/unknown.png", 
            "resources/graphics/map/marker_unknown.png");

    private int id;
    private String name;
    private String imagePath;
    private String markerImagePath;

    /**
     * Creates a new {@link DeviceRole} element with the given parameters.
     * 
     * @param id The id of the device role.
     * @param name The name of device role.
     * @param imagePath The path of the roles icon.
     * @param markerImagePath The path of the role's marker icon.
     */
    DeviceRole(int id, String name, String imagePath, String markerImagePath) {
        this.id = id;
        this.name = name;
        this.imagePath = imagePath;
        this.markerImagePath = markerImagePath;
    }

    /**
     * Returns the role id.
     * 
     * @return The role id.
     */
    public int getId() {
        return id;
    }

    /**
     * Returns the role name.
     * 
     * @return The role name.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the role image path.
     * 
     * @return The role image path.
     */
    public String getImagePath() {
        return imagePath;
    }

    /**
     * Returns the role marker image path.
     * 
     * @return The role marker image path.
     */
    public String getMarkerImagePath() {
        return markerImagePath;
    }

    /**
     * Returns the {@link DeviceRole} that matches with the provided name.
     * 
     * @param name The role name to be used to retrieve the device role.
     * 
     * @return The device role with the given name, {@code null} if there is no device role with that name.
     */
    public static DeviceRole get(String name) {
        // Matching is exact and case-sensitive; an unknown or null name returns null.
        for (DeviceRole role : DeviceRole.values()) {
            if (role.getName().equals(name))
                return role;
        }
        return null;
    }

    /**
     * Returns the {@link DeviceRole} that matches with the provided XBee device type.
     * 
     * @param type The XBee device type to be used to retrieve the device role.
     * 
     * @return The device role with matching type, {@code null} if there is no device role with that type.
     */
    public static DeviceRole get(XBeeDeviceType type) {
        for (DeviceRole role : DeviceRole.values()) {
            // Matches by name rather than ID, and a null type throws.
            if (role.getName().equals(type.getName()))
                return role;
        }
        return null;
    }

    /**
     * Returns the XBee device type associated with this role.
     * 
     * @return The XBee device type associated with this role.
     */
    public XBeeDeviceType getDeviceType() {
        // Converts back through the ID, so round trips depend on IDs matching XBee device types.
        return XBeeDeviceType.get(getId());
    }

    /**
     * Returns the {@code DeviceRole} string representation.
     * 
     * @return The {@code DeviceRole} string representation.
     */
    @Override
    public String toString() {
        return getName();
    }

    // Define a map the will be used to retrieve a role object through a given ID.
    private static HashMap<Integer, DeviceRole> lookupTable = new HashMap<Integer, DeviceRole>();
    static {
        for (DeviceRole role : EnumSet.allOf(DeviceRole.class)) {
            lookupTable.put(role.getId(), role);
        }
    }
}
