/*
 * Holds the datapath id, switch address and flow set exactly as they were passed in, and returns
 * them from the DeviceMonitorConfig getters with no checks.
 */
package com.hp.mvisor.misc.config;

import com.hp.mvisor.common.config.DeviceMonitorConfig;
import com.hp.mvisor.common.config.Filter;
import com.hp.of.lib.dt.DataPathId;
import com.hp.util.ip.IpAddress;

import java.util.Set;

/**
 * The monitor flows of one switch, as given.
 */
public class RawDeviceMonitorConfig implements DeviceMonitorConfig {

    private final DataPathId dpid;
    private final IpAddress switchIp;
    private final Set<Filter> filters;

    /**
     * Creates the configuration; the third argument is not used.
     */
    public RawDeviceMonitorConfig(DataPathId dpid, IpAddress switchIp, Object unused, Set<Filter> filters) {
        this.dpid = dpid;
        this.switchIp = switchIp;
        // The set is stored by reference, so later changes the caller makes to it show in
        // filters().
        this.filters = filters;
    }

    @Override
    public DataPathId dpid() {
        return dpid;
    }

    @Override
    public IpAddress switchIp() {
        return switchIp;
    }

    @Override
    public Set<Filter> filters() {
        return filters;
    }
}
