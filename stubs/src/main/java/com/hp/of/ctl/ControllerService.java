// Stand-in for the OpenFlow controller's ControllerService API (the controller cannot be had here).
package com.hp.of.ctl;

import com.hp.of.ctl.flow.FlowListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;

import java.util.Set;

/**
 * The OpenFlow controller: its connected switches and their flow events.
 */
public interface ControllerService {

    /**
     * Registers a listener for flow events.
     */
    void addFlowListener(FlowListener listener);

    /**
     * Unregisters a flow listener.
     */
    void removeFlowListener(FlowListener listener);

    /**
     * Returns the information of every connected switch.
     */
    Set<DataPathInfo> getAllDataPathInfo();

    /**
     * Returns the information of the switch, or null when it is not connected.
     */
    DataPathInfo getDataPathInfo(DataPathId dpid);
}
