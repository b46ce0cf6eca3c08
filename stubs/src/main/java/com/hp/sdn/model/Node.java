// Stand-in for the SDN controller's Node model type (the controller cannot be had here).
package com.hp.sdn.model;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * An end host the controller has learned.
 */
public interface Node {

    /**
     * Returns the host's id.
     */
    NodeId id();

    /**
     * Returns the host's address.
     */
    IpAddress ip();

    /**
     * Returns the host's MAC.
     */
    MacAddress mac();

    /**
     * Returns where the host is attached, or null when not known.
     */
    NodeLocation location();
}
