package com.hp.mvisor.common.topo;

import com.hp.sdn.model.NodeLocation;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * A node of the topology graph: a switch, an access point or an end host.
 */
public interface GraphNode {

    /**
     * Kinds of nodes.
     */
    enum Type {
        SWITCH, AP, STATION, DESTINATION
    }

    /**
     * Returns the node's id.
     */
    String id();

    /**
     * Returns the node's address.
     */
    IpAddress ip();

    /**
     * Returns the node's MAC.
     */
    MacAddress mac();

    /**
     * Returns the user of an end host, or null.
     */
    String user();

    /**
     * Returns the kind of node.
     */
    Type type();

    /**
     * Sets the kind of node.
     */
    void setType(Type type);

    /**
     * Returns where an end host is attached, or null.
     */
    NodeLocation connectedTo();
}
