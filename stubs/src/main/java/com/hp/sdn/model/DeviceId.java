// Stand-in for the SDN controller's DeviceId model type (the controller cannot be had here).
package com.hp.sdn.model;

import com.hp.of.lib.dt.DataPathId;

/**
 * The id of a device. A switch's id is the text of its datapath id.
 */
public final class DeviceId implements ElementId {

    private final String id;

    private DeviceId(String id) {
        this.id = id;
    }

    /**
     * Returns the id of the switch with the datapath id.
     */
    public static DeviceId valueOf(DataPathId dpid) {
        return new DeviceId(dpid.toString());
    }

    /**
     * Returns the id with the given text.
     */
    public static DeviceId valueOf(String id) {
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("Empty device id");
        }
        return new DeviceId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceId && ((DeviceId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
