package com.hp.mvisor.misc.endpoint;

/**
 * The classifier that tracks which user owns an endpoint.
 */
public interface ClassifierService {

    /**
     * Kinds of user events on an endpoint.
     */
    enum TrackUserEventType {
        USER_DEVICE_ADDED, USER_DEVICE_MODIFIED, USER_DEVICE_REMOVED
    }
}
