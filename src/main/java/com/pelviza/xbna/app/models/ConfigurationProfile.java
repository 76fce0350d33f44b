package com.pelviza.xbna.app.models;

import com.pelviza.xctung.firmware.models.XBeeProfile;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

/**
 * Pairs an XBee profile with the devices and groups it targets, exposing the profile path and a
 * joined group string as observable properties for display.
 */
public class ConfigurationProfile {

    private XBeeProfile profile;

    private StringProperty profilePathProperty;

    private StringProperty targetGroupsProperty;

    private String profileTempPath;

    private List<NetworkDevice> targetDevices;

    private List<TargetGroup> targetGroups;

    /**
     * Separator between target groups.
     */
    private static final String TARGET_GROUP_SEPARATOR = " - ";

    /**
     * Constructor for ConfigurationProfile
     */
    public ConfigurationProfile(XBeeProfile profile, String profileTempPath, List<NetworkDevice> targetDevices,
            List<TargetGroup> targetGroups) {

        // These empty lists are replaced right below by the caller's lists, which are kept by
        // reference rather than copied.
        this.targetDevices = new ArrayList<NetworkDevice>();
        this.targetGroups = new ArrayList<TargetGroup>();
        profilePathProperty = new SimpleStringProperty("");
        targetGroupsProperty = new SimpleStringProperty("");

        this.profile = profile;
        this.targetDevices = targetDevices;
        this.targetGroups = targetGroups;
        this.profileTempPath = profileTempPath;

        // Populate the profile path property.
        profilePathProperty.set(profile.getProfileFilePath());

        // Must run after the group list is assigned; a null group list throws here.
        populateTargetGroupsProperty();
    }

    /**
     * Returns the observable value for this configuration profile's profile path string
     */
    public StringProperty profilePathProperty() {
        return profilePathProperty;
    }

    /**
     * Returns the observable value for this configuration profile's target groups string
     */
    public StringProperty targetGroupsProperty() {
        return targetGroupsProperty;
    }

    /**
     * Set the profile for this configuration.
     * 
     * @param profile
     *            new XBeeProfile to set.
     */
    public void setProfile(final XBeeProfile profile) {
        this.profile = profile;
        profilePathProperty.set(profile.getProfileFilePath());
    }

    /**
     * Return's the profile for this configuration.
     * 
     * @return XBeeProfile
     */
    public XBeeProfile getProfile() {
        return profile;
    }

    /**
     * Sets this configuration profile's list of target groups.
     * 
     * @param targetGroups
     *            TargetGroup list to set.
     */
    public void setTargetGroups(List<TargetGroup> targetGroups) {
        this.targetGroups = targetGroups;
        populateTargetGroupsProperty();
    }

    /**
     * Joins group names with the separator, e.g. groups "A" and "B" give "A - B".
     */
    private void populateTargetGroupsProperty() {
        // Append all the target groups.
        StringBuilder targetGroupsBuilder = new StringBuilder();
        for (TargetGroup targetGroup : targetGroups) {
            targetGroupsBuilder.append(targetGroup.toString() + TARGET_GROUP_SEPARATOR);
        }

        // Remove last separator.
        if (targetGroups.size() > 0) {
            targetGroupsProperty.set(targetGroupsBuilder.substring(0,
                    targetGroupsBuilder.length() - TARGET_GROUP_SEPARATOR.length()));
        } else {
            targetGroupsProperty.set("");
        }
    }

    /**
     * Removes all target groups from this configuration profile.
     */
    public void clearTargetGroups() {
        // Clears the shared list in place, which the caller that supplied it will also see.
        targetGroups.clear();
        targetGroupsProperty.set("");
    }

    /**
     * Returns this configuration profile's list of target groups.
     * 
     * @return TargetGroup list of this configuration profile.
     */
    public List<TargetGroup> getTargetGroups() {
        return targetGroups;
    }

    /**
     * Sets this configuration profile's list of target devices.
     * 
     * @param targetDevices
     *            TargetDevice list to set.
     */
    public void setTargetDevices(List<NetworkDevice> targetDevices) {
        this.targetDevices = targetDevices;
        // No property population needed here.
    }

    /**
     * Adds a device to this configuration profile's target devices.
     * 
     * @param device
     *            The device to add.
     */
    public void addTargetDevice(NetworkDevice device) {
        // Only add it if not already in the list.
        if (!targetDevices.contains(device)) {
            targetDevices.add(device);
        }

        // No property population needed here.
    }

    /**
     * Return's this configurations target devices.
     * 
     * @return The list of target devices.
     */
    public List<NetworkDevice> getTargetDevices() {
        return targetDevices;
    }

    /**
     * Returns this profile temporary path.
     * 
     * @return The profile temporary path.
     */
    public String getProfileTempPath() {
        return profileTempPath;
    }

}
