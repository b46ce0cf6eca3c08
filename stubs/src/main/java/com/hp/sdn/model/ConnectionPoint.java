// Stand-in for the SDN controller's ConnectionPoint model type (the controller cannot be had here).
package com.hp.sdn.model;

/**
 * An interface of an element.
 */
public interface ConnectionPoint {

    /**
     * Returns the element.
     */
    ElementId elementId();

    /**
     * Returns the interface.
     */
    InterfaceId interfaceId();
}
