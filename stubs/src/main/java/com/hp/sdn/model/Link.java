// Stand-in for the SDN controller's Link model type (the controller cannot be had here).
package com.hp.sdn.model;

/**
 * A directed link from one connection point to another.
 */
public interface Link {

    /**
     * Kinds of links.
     */
    enum Type {
        /** Between two switches. */
        DIRECT,
        /** Between a switch and an end host. */
        NODE
    }

    /**
     * Returns the source.
     */
    ConnectionPoint src();

    /**
     * Returns the destination.
     */
    ConnectionPoint dst();

    /**
     * Returns the kind of link.
     */
    Type type();

    /**
     * Returns the link's information: its kind.
     */
    Link info();
}
