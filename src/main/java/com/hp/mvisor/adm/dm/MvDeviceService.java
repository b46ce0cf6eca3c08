package com.hp.mvisor.adm.dm;

import com.hp.mvisor.common.config.DeviceMonitorConfig;
import com.hp.mvisor.common.exception.dm.AuthenticationFailureException;
import com.hp.mvisor.common.exception.dm.DeviceNotSupportedException;

/**
 * Sets and takes off monitor flows on switches.
 */
public interface MvDeviceService {

    /**
     * Installs the configuration's flows on its switch.
     */
    void setTracker(DeviceMonitorConfig config) throws DeviceNotSupportedException, AuthenticationFailureException;

    /**
     * Removes the flows of the configuration's switch that its flows cover.
     */
    void unSetTracker(DeviceMonitorConfig config) throws DeviceNotSupportedException, AuthenticationFailureException;
}
