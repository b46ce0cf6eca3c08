package com.hp.mvisor.misc.agent;

import com.hp.util.ip.IpAddress;

/**
 * A capture agent running on a host, a destination of monitored traffic.
 */
public class Agent {

    private final IpAddress ip;

    /**
     * Creates the agent of the host with the address.
     */
    public Agent(IpAddress ip) {
        this.ip = ip;
    }

    /**
     * Returns the host's address.
     */
    public IpAddress ip() {
        return ip;
    }
}
