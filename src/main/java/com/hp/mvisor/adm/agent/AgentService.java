package com.hp.mvisor.adm.agent;

import com.hp.mvisor.misc.agent.Agent;
import com.hp.util.ip.IpAddress;

import java.util.Set;

/**
 * The capture agents known to the application.
 */
public interface AgentService {

    /**
     * Registers a listener.
     */
    void addListener(CommunicatorListener listener);

    /**
     * Unregisters a listener.
     */
    void removeListener(CommunicatorListener listener);

    /**
     * Returns the agent on the host with the address, or null.
     */
    Agent getAgent(IpAddress ip);

    /**
     * Returns every agent.
     */
    Set<Agent> getAllAgents();
}
