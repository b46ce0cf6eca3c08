// Stand-in for the SDN controller's DeviceService API (the controller cannot be had here).
package com.hp.sdn.device;

import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.DeviceId;

import java.util.Iterator;

/**
 * The devices the controller knows.
 */
public interface DeviceService {

    /**
     * Registers a device listener.
     */
    void addListener(DeviceListener listener);

    /**
     * Unregisters a device listener.
     */
    void removeListener(DeviceListener listener);

    /**
     * Returns every device.
     */
    Iterator<Device> getDevices();

    /**
     * Returns the switch with the datapath id, or null.
     */
    Device getDevice(DataPathId dpid);

    /**
     * Returns the device with the id, or null.
     */
    Device getDevice(DeviceId id);
}
