/*
 * Pairs a target device with the list of devices on the route to it. toString reports the target's
 * MAC address and how many devices that list holds.
 */
package com.pelviza.xbna.app.models;

import java.util.ArrayList;
import java.util.List;

/**
 * Class modeling a route to a target device.
 */
public class NetworkRoute {

    private NetworkDevice targetDevice;
    private List<NetworkDevice> devicesInRoute = new ArrayList<>();
    
    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up in
     * getDevicesInRoute and toString.
     */
    public NetworkRoute(NetworkDevice tDevice, List<NetworkDevice> devices) {
        targetDevice = tDevice;
        devicesInRoute = devices;
    }

    public NetworkDevice getTargetDevice() {
        return targetDevice;
    }

    public void setTargetDevice(NetworkDevice targetDevice) {
        this.targetDevice = targetDevice;
    }

    public List<NetworkDevice> getDevicesInRoute() {
        return devicesInRoute;
    }

    public void setDevicesInRoute(List<NetworkDevice> devicesInRoute) {
        this.devicesInRoute = devicesInRoute;
    }
    
    @Override
    public String toString() {
        return String.format("Size of route for %s device: %d",
                targetDevice.getMacAddress(),
                devicesInRoute.size());
    }
}
