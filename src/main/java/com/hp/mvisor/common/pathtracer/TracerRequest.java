package com.hp.mvisor.common.pathtracer;

import com.hp.mvisor.common.config.Filter;

/**
 * A request to trace the path of the traffic between two hosts.
 */
public interface TracerRequest {

    /**
     * Returns the traffic traced.
     */
    Filter filter();

    /**
     * Returns the kind of request.
     */
    Tracer.TRACEREQ_TYPE type();

    /**
     * Returns the switch to start from, "unknown" for the source host's switch.
     */
    String switchId();

    /**
     * Returns the trace's id.
     */
    long traceIdentifier();
}
