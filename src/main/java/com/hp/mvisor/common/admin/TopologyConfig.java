package com.hp.mvisor.common.admin;

/**
 * Settings of the topology's path tracing.
 */
public interface TopologyConfig {

    /**
     * Returns the seconds a discovery flow stays on a switch, one discovery round.
     */
    long tracceInterval();

    /**
     * Returns the priority of the trace flows.
     */
    long priority();

    /**
     * Returns the seconds an analysis flow stays on a switch.
     */
    long analyzeDuration();

    /**
     * Returns the cookie that marks the trace flows, as decimal text.
     */
    String cookieIdRange();
}
