package com.hp.mvisor.common.pathtracer;

import java.util.Collection;

/**
 * The state of a trace and the paths found.
 */
public interface TracerResponse {

    /**
     * Returns the trace's state.
     */
    Tracer.TRACESTATUS status();

    /**
     * Sets the trace's state.
     */
    void status(Tracer.TRACESTATUS status);

    /**
     * Returns the paths found.
     */
    Collection<TracePath> path();

    /**
     * Adds a path found.
     */
    void updatePathSet(TracePath path);
}
