package com.hp.mvisor.misc.endpoint;

/**
 * A user event on an endpoint.
 */
public class EndpointEvent {

    private final EndpointDevice endpoint;
    private final ClassifierService.TrackUserEventType eventType;

    /**
     * Creates the event.
     */
    public EndpointEvent(EndpointDevice endpoint, ClassifierService.TrackUserEventType eventType) {
        this.endpoint = endpoint;
        this.eventType = eventType;
    }

    /**
     * Returns the endpoint.
     */
    public EndpointDevice endpoint() {
        return endpoint;
    }

    /**
     * Returns the kind of event.
     */
    public ClassifierService.TrackUserEventType eventType() {
        return eventType;
    }
}
