// Stand-in for the SDN controller's NodeService API (the controller cannot be had here).
package com.hp.sdn.node;

import com.hp.sdn.model.Node;
import com.hp.util.ip.IpAddress;

import java.util.Iterator;
import java.util.Set;

/**
 * The end hosts the controller has learned.
 */
public interface NodeService {

    /**
     * Registers an end host listener.
     */
    void addListener(NodeListener listener);

    /**
     * Unregisters an end host listener.
     */
    void removeListener(NodeListener listener);

    /**
     * Returns every end host.
     */
    Iterator<Node> getNodes();

    /**
     * Returns the end hosts with the address.
     */
    Set<Node> getNodes(IpAddress ip);
}
