// Stand-in for the SDN controller's NodeEvent (the controller cannot be had here).
package com.hp.sdn.node;

import com.hp.sdn.model.Node;

/**
 * An event about a end host.
 */
public class NodeEvent {

    /**
     * Kinds of end host events.
     */
    public enum Type {
        NODE_ADDED, NODE_REMOVED, NODE_MOVED, NODE_UPDATED
    }

    private final Type type;
    private final Node subject;

    /**
     * Creates the event.
     */
    public NodeEvent(Type type, Node subject) {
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
     * Returns the end host the event is about.
     */
    public Node subject() {
        return subject;
    }
}
