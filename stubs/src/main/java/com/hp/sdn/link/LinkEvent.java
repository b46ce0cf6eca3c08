// Stand-in for the SDN controller's LinkEvent (the controller cannot be had here).
package com.hp.sdn.link;

import com.hp.sdn.model.Link;

/**
 * An event about a link.
 */
public class LinkEvent {

    /**
     * Kinds of link events.
     */
    public enum Type {
        LINK_ADDED, LINK_REMOVED, LINK_UPDATED
    }

    private final Type type;
    private final Link subject;

    /**
     * Creates the event.
     */
    public LinkEvent(Type type, Link subject) {
        this.type = type;
        this.subject = subject;
    }

    /**
     * Returns the kind of event.
     */
    public Type type() {
        return type;
    }

    /**
     * Returns the link the event is about.
     */
    public Link subject() {
        return subject;
    }
}
