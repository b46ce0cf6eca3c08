// Stand-in for the SDN controller's NodeId model type (the controller cannot be had here).
package com.hp.sdn.model;

import com.hp.util.ip.IpAddress;

/**
 * The id of an end host: its address within its segment.
 */
public final class NodeId {

    private final String id;

    private NodeId(String id) {
        this.id = id;
    }

    /**
     * Returns the id of the host with the address in the segment.
     */
    public static NodeId valueOf(IpAddress ip, SegmentId segment) {
        return new NodeId(segment == SegmentId.UNKNOWN ? ip.toString() : ip + "/" + segment);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NodeId && ((NodeId) o).id.equals(id);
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
