package com.hp.mvisor.common.config;

import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.IpAddress;

import java.util.Set;

/**
 * The monitor flows to set on, or take off, one switch.
 */
public interface DeviceMonitorConfig {

    /**
     * Returns the switch's datapath id.
     */
    DataPathId dpid();

    /**
     * Returns the switch's address.
     */
    IpAddress switchIp();

    /**
     * Returns the flows.
     */
    Set<Filter> filters();
}
