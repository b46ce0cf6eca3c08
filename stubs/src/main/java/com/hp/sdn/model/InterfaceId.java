// Stand-in for the SDN controller's InterfaceId model type (the controller cannot be had here).
package com.hp.sdn.model;

import com.hp.util.ip.BigPortNumber;

/**
 * The id of an interface: its port.
 */
public final class InterfaceId {

    private final BigPortNumber port;

    private InterfaceId(BigPortNumber port) {
        this.port = port;
    }

    /**
     * Returns the interface of the port.
     */
    public static InterfaceId valueOf(BigPortNumber port) {
        if (port == null) {
            throw new IllegalArgumentException("No port");
        }
        return new InterfaceId(port);
    }

    /**
     * Returns the port.
     */
    public BigPortNumber port() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof InterfaceId && ((InterfaceId) o).port.equals(port);
    }

    @Override
    public int hashCode() {
        return port.hashCode();
    }

    @Override
    public String toString() {
        return port.toString();
    }
}
