// Stand-in for the SDN controller's DeviceListener (the controller cannot be had here).
package com.hp.sdn.device;

/**
 * Receives device events.
 */
public interface DeviceListener {

    /**
     * Called for each device event.
     */
    void event(DeviceEvent event);
}
