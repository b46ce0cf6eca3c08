// Stand-in for the SDN controller's NodeLocation model type (the controller cannot be had here).
package com.hp.sdn.model;

import java.util.Objects;

/**
 * Where an end host is attached: a device and its interface.
 */
public class NodeLocation {

    private final DeviceId elementId;
    private final InterfaceId interfaceId;

    /**
     * Creates the location.
     */
    public NodeLocation(DeviceId elementId, InterfaceId interfaceId) {
        this.elementId = elementId;
        this.interfaceId = interfaceId;
    }

    /**
     * Returns the device.
     */
    public DeviceId elementId() {
        return elementId;
    }

    /**
     * Returns the interface.
     */
    public InterfaceId interfaceId() {
        return interfaceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeLocation && Objects.equals(elementId, ((NodeLocation) o).elementId)
                && Objects.equals(interfaceId, ((NodeLocation) o).interfaceId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(elementId, interfaceId);
    }

    @Override
    public String toString() {
        return elementId + "/" + interfaceId;
    }
}
