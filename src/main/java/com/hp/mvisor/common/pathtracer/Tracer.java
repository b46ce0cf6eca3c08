package com.hp.mvisor.common.pathtracer;

/**
 * The path tracer's states and kinds of requests.
 */
public interface Tracer {

    /**
     * States of a trace and of each of its paths.
     */
    enum TRACESTATUS {
        NOTSTARTED, INPROGRESS, ANALYZING, ANALYZED, COMPLETE, NOROUTE, ABANDONED, SOURCEUNKNOWN,
        SOURCESWITCHUNKNOWN, DESTINATIONUNKNOWN, DESTINATION, UNKNOWN
    }

    /**
     * Kinds of trace requests: the whole path, or the hop after one switch.
     */
    enum TRACEREQ_TYPE {
        PATH_DISCOVER, NEXT_HOP
    }
}
