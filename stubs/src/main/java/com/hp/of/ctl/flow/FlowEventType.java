// Stand-in for the OpenFlow controller's FlowEventType (the controller cannot be had here).
package com.hp.of.ctl.flow;

/**
 * Kinds of flow events.
 */
public enum FlowEventType {
    FLOW_REMOVED
}
