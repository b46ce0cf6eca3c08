/*
 * Holds the topology trace settings as fields that start at default values, and returns them
 * unchanged through the TopologyConfig getters.
 */
package com.hp.mvisor.misc.admin;

import com.hp.mvisor.common.admin.TopologyConfig;

/**
 * Topology settings, with the defaults that a new installation stores.
 */
public class TopologyConfigDTO implements TopologyConfig {

    private long tracceInterval = 2;
    private long priority = 1000;
    private long analyzeDuration = 10;
    /**
     * The cookie is kept as decimal text, as cookieIdRange() promises, so a reader must parse it.
     */
    private String cookieIdRange = "4096";

    @Override
    public long tracceInterval() {
        return tracceInterval;
    }

    @Override
    public long priority() {
        return priority;
    }

    @Override
    public long analyzeDuration() {
        return analyzeDuration;
    }

    @Override
    public String cookieIdRange() {
        return cookieIdRange;
    }
}
