package com.hp.mvisor.adm.agent;

import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.config.SessionId;

/**
 * Receives news of the capture agents.
 */
public interface CommunicatorListener {

    /**
     * Called when an agent's disk is full.
     */
    void agentDiskOverrun(Agent agent);

    /**
     * Called when an agent's session ends.
     */
    void sessionInactivated(Agent agent, SessionId sessionId);

    /**
     * Called when an agent is added, removed or changed.
     */
    void agentContext(AgentEvent event);
}
