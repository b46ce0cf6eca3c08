// Stand-in for the OpenFlow controller's FlowListener API (the controller cannot be had here).
package com.hp.of.ctl.flow;

/**
 * Receives flow events from the controller.
 */
public interface FlowListener {

    /**
     * Called for each flow event.
     */
    void event(FlowEvent event);
}
