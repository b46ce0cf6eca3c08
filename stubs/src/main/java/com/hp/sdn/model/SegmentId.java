// Stand-in for the SDN controller's SegmentId model type (the controller cannot be had here).
package com.hp.sdn.model;

import com.hp.util.ip.VlanId;

/**
 * A network segment: a VLAN, or unknown.
 */
public final class SegmentId {

    /** The segment of hosts whose VLAN is not known. */
    public static final SegmentId UNKNOWN = new SegmentId("unknown");

    private final String id;

    private SegmentId(String id) {
        this.id = id;
    }

    /**
     * Returns the segment of the VLAN.
     */
    public static SegmentId valueOf(VlanId vlan) {
        return new SegmentId("vlan" + vlan);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SegmentId && ((SegmentId) o).id.equals(id);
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
