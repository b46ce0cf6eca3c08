// Stand-in for the SDN controller's DeviceEvent (the controller cannot be had here).
package com.hp.sdn.device;

import com.hp.sdn.model.Device;

/**
 * An event about a device.
 */
public class DeviceEvent {

    /**
     * Kinds of device events.
     */
    public enum Type {
        DEVICE_ADDED, DEVICE_REMOVED, DEVICE_AVAILABILITY_CHANGED
    }

    private final Type type;
    private final Device subject;

    /**
     * Creates the event.
     */
    public DeviceEvent(Type type, Device subject) {
        this.type = type;
        this.subject = subject;
    }

    /**
     * Returns the kind of event.
     */
    public Type type() {
        return type;
    }

    /**
     * Returns the device the event is about.
     */
    public Device subject() {
        return subject;
    }
}
