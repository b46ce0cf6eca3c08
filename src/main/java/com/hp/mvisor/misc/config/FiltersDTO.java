package com.hp.mvisor.misc.config;

import com.hp.mvisor.common.config.MonitorState;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * A row of the filters table: traffic captured on a target switch, and the state of its tap.
 */
public class FiltersDTO {

    /**
     * The tap configuration a filter belongs to.
     */
    public static class TapConfig {

        private final MonitorState state;

        /**
         * Creates a tap configuration in the given state.
         */
        public TapConfig(MonitorState state) {
            this.state = state;
        }

        /**
         * Returns the tap's state.
         */
        public MonitorState getState() {
            return state;
        }
    }

    private final TapConfig tapConfig;
    private final IpAddress targetSwitch;
    private final IpAddress srcIp;
    private final IpAddress dstIp;
    private final MacAddress srcMac;
    private final MacAddress dstMac;

    /**
     * Creates the row; any address may be null.
     */
    public FiltersDTO(TapConfig tapConfig, IpAddress targetSwitch, IpAddress srcIp, IpAddress dstIp,
            MacAddress srcMac, MacAddress dstMac) {
        this.tapConfig = tapConfig;
        this.targetSwitch = targetSwitch;
        this.srcIp = srcIp;
        this.dstIp = dstIp;
        this.srcMac = srcMac;
        this.dstMac = dstMac;
    }

    /**
     * Returns the tap configuration.
     */
    public TapConfig getTapConfig() {
        return tapConfig;
    }

    /**
     * Returns the address of the switch the traffic is captured on.
     */
    public IpAddress getTargetSwitch() {
        return targetSwitch;
    }

    /**
     * Returns the source address matched, or null.
     */
    public IpAddress getSrcIp() {
        return srcIp;
    }

    /**
     * Returns the destination address matched, or null.
     */
    public IpAddress getDstIp() {
        return dstIp;
    }

    /**
     * Returns the source MAC matched, or null.
     */
    public MacAddress getSrcMac() {
        return srcMac;
    }

    /**
     * Returns the destination MAC matched, or null.
     */
    public MacAddress getDstMac() {
        return dstMac;
    }
}
