// Stand-in for the SDN controller's NodeListener (the controller cannot be had here).
package com.hp.sdn.node;

/**
 * Receives end host events.
 */
public interface NodeListener {

    /**
     * Called for each end host event.
     */
    void event(NodeEvent event);
}
