// Stand-in for the SDN controller's LinkKey model type (the controller cannot be had here).
package com.hp.sdn.model;

import java.util.Objects;

/**
 * The key of a link: its source and destination.
 */
public final class LinkKey {

    private final ConnectionPoint src;
    private final ConnectionPoint dst;

    /**
     * Creates the key.
     */
    public LinkKey(ConnectionPoint src, ConnectionPoint dst) {
        this.src = src;
        this.dst = dst;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LinkKey && Objects.equals(src, ((LinkKey) o).src) && Objects.equals(dst, ((LinkKey) o).dst);
    }

    @Override
    public int hashCode() {
        return Objects.hash(src, dst);
    }

    @Override
    public String toString() {
        return src + "->" + dst;
    }
}
