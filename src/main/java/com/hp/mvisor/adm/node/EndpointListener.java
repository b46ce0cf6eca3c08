package com.hp.mvisor.adm.node;

import com.hp.mvisor.misc.endpoint.EndpointEvent;

/**
 * Receives endpoint events.
 */
public interface EndpointListener {

    /**
     * Called for each user event on an endpoint.
     */
    void endpointAdded(EndpointEvent event);

    /**
     * Called when an endpoint is removed.
     */
    void endpointRemoved(EndpointEvent event);
}
