package com.hp.mvisor.adm.topo;

import com.hp.mvisor.common.topo.GraphNode;
import com.hp.sdn.model.Link;

import java.util.Iterator;
import java.util.List;

/**
 * The topology that the network visualizer shows: its nodes and links.
 */
public interface NetworkVisualizerTopologyService {

    /**
     * Returns the links of the topology.
     */
    Iterator<Link> getLinks();

    /**
     * Returns the node with the id, or null when there is none.
     */
    GraphNode getNode(String id);

    /**
     * Returns the nodes of the topology.
     */
    List<GraphNode> getNodes();

    /**
     * Returns the time of the last change to the topology, in milliseconds.
     */
    long lastModified();
}
