/*
 * Holds the fixed parts of a trace request and returns them unchanged, except that a null switch
 * id is replaced at construction.
 */
package com.hp.mvisor.misc.pathtracer;

import com.hp.mvisor.common.config.Filter;
import com.hp.mvisor.common.pathtracer.Tracer;
import com.hp.mvisor.common.pathtracer.TracerRequest;

/**
 * A trace request.
 */
public class TracerRequestDTO implements TracerRequest {

    private final Filter filter;
    private final Tracer.TRACEREQ_TYPE type;
    private final String switchId;
    private final long traceIdentifier;

    /**
     * Creates the request; a null switch id means the source host's switch.
     */
    public TracerRequestDTO(Filter filter, Tracer.TRACEREQ_TYPE type, String switchId, long traceIdentifier) {
        this.filter = filter;
        this.type = type;
        // Null becomes "unknown", which TracerRequest.switchId() documents as the source host's
        // switch, so switchId() never returns null; for example, new TracerRequestDTO(f,
        // PATH_DISCOVER, null, 7).switchId() gives "unknown".
        this.switchId = switchId == null ? "unknown" : switchId;
        this.traceIdentifier = traceIdentifier;
    }

    @Override
    public Filter filter() {
        return filter;
    }

    @Override
    public Tracer.TRACEREQ_TYPE type() {
        return type;
    }

    @Override
    public String switchId() {
        return switchId;
    }

    @Override
    public long traceIdentifier() {
        return traceIdentifier;
    }

    @Override
    public String toString() {
        return "TracerRequest{id=" + traceIdentifier + ", type=" + type + ", switchId=" + switchId + ", filter="
                + filter + "}";
    }
}
