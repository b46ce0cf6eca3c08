// Stand-in for the SDN controller's Device model type (the controller cannot be had here).
package com.hp.sdn.model;

import com.hp.of.lib.dt.DataPathId;

/**
 * A device: a switch or an access point.
 */
public interface Device extends NetworkElement {

    /**
     * Returns the device's id.
     */
    DeviceId id();

    /**
     * Returns the datapath id, or null for a device that is no OpenFlow switch.
     */
    DataPathId dpid();

    /**
     * Returns true while the device is reachable.
     */
    boolean isOnline();
}
