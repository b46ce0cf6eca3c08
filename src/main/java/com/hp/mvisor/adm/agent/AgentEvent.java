package com.hp.mvisor.adm.agent;

import com.hp.util.ip.IpAddress;

/**
 * A change of the agent on a host.
 */
public class AgentEvent {

    /**
     * Kinds of agent changes.
     */
    public enum Status {
        ADDED, DELETED, MODIFIED
    }

    private final IpAddress ipAddress;
    private final Status status;

    /**
     * Creates the event.
     */
    public AgentEvent(IpAddress ipAddress, Status status) {
        this.ipAddress = ipAddress;
        this.status = status;
    }

    /**
     * Returns the host's address.
     */
    public IpAddress ipAddress() {
        return ipAddress;
    }

    /**
     * Returns the kind of change.
     */
    public Status status() {
        return status;
    }
}
