/*
 * Carries a trace's type, id and filter, fixed at creation, plus a status that starts at
 * NOTSTARTED and a growing list of found paths. The volatile status and the copy-on-write list let
 * readers follow progress without locking.
 */
package com.hp.mvisor.misc.pathtracer;

import com.hp.mvisor.common.config.Filter;
import com.hp.mvisor.common.pathtracer.TracePath;
import com.hp.mvisor.common.pathtracer.Tracer;
import com.hp.mvisor.common.pathtracer.TracerResponse;

import java.util.Collection;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The response of a trace; its paths may be read while the trace goes on.
 */
public class TraceResponseDTO implements TracerResponse {

    private final Tracer.TRACEREQ_TYPE traceRequest;
    private final long traceIdentifier;
    private final Filter filter;
    /**
     * CopyOnWriteArrayList lets path() hand out the live list: iteration works on a snapshot and
     * does not throw ConcurrentModificationException while updatePathSet adds.
     */
    private final Collection<TracePath> transit = new CopyOnWriteArrayList<>();
    private volatile Tracer.TRACESTATUS status = Tracer.TRACESTATUS.NOTSTARTED;

    /**
     * Creates the response of the trace.
     */
    public TraceResponseDTO(Tracer.TRACEREQ_TYPE traceRequest, long traceIdentifier, Filter filter) {
        this.traceRequest = traceRequest;
        this.traceIdentifier = traceIdentifier;
        this.filter = filter;
    }

    @Override
    public Tracer.TRACESTATUS status() {
        return status;
    }

    @Override
    public void status(Tracer.TRACESTATUS status) {
        this.status = status;
    }

    @Override
    public Collection<TracePath> path() {
        return transit;
    }

    @Override
    public void updatePathSet(TracePath path) {
        // Adds with no duplicate check, so the same path passed twice is listed twice.
        transit.add(path);
    }

    @Override
    public String toString() {
        return "TraceResponse{id=" + traceIdentifier + ", type=" + traceRequest + ", status=" + status + ", filter="
                + filter + ", path=" + transit + "}";
    }
}
