// Stand-in for the SDN controller's DefaultConnectionPoint model type (the controller cannot be had here).
package com.hp.sdn.model;

import java.util.Objects;

/**
 * A connection point, equal to another with the same element and interface.
 */
public class DefaultConnectionPoint implements ConnectionPoint {

    private final ElementId elementId;
    private final InterfaceId interfaceId;

    /**
     * Creates the connection point.
     */
    public DefaultConnectionPoint(ElementId elementId, InterfaceId interfaceId) {
        this.elementId = elementId;
        this.interfaceId = interfaceId;
    }

    @Override
    public ElementId elementId() {
        return elementId;
    }

    @Override
    public InterfaceId interfaceId() {
        return interfaceId;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConnectionPoint && Objects.equals(elementId, ((ConnectionPoint) o).elementId())
                && Objects.equals(interfaceId, ((ConnectionPoint) o).interfaceId());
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
