// Stand-in for the SDN controller's NetworkElement model type (the controller cannot be had here).
package com.hp.sdn.model;

/**
 * An element of the network.
 */
public interface NetworkElement {

    /**
     * Kinds of elements.
     */
    enum Type {
        SWITCH, ACCESS_POINT
    }

    /**
     * Returns the kind of element.
     */
    Type type();
}
