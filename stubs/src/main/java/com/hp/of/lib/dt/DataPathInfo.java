// Stand-in for the OpenFlow controller's DataPathInfo (the controller cannot be had here).
package com.hp.of.lib.dt;

import com.hp.util.ip.IpAddress;

/**
 * What the controller knows of a connected switch.
 */
public class DataPathInfo {

    private final DataPathId dpid;
    private final IpAddress remoteAddress;

    /**
     * Creates the information of a switch connected from the given address.
     */
    public DataPathInfo(DataPathId dpid, IpAddress remoteAddress) {
        this.dpid = dpid;
        this.remoteAddress = remoteAddress;
    }

    /**
     * Returns the switch's datapath id.
     */
    public DataPathId dpid() {
        return dpid;
    }

    /**
     * Returns the switch's address.
     */
    public IpAddress remoteAddress() {
        return remoteAddress;
    }
}
