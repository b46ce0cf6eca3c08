// Stand-in for the SDN controller's DefaultLink model type (the controller cannot be had here).
package com.hp.sdn.model;

import java.util.Objects;

/**
 * A link, equal to another with the same source, destination and kind.
 */
public class DefaultLink implements Link {

    private final ConnectionPoint src;
    private final ConnectionPoint dst;
    private final Type type;

    /**
     * Creates a link between two switches.
     */
    public DefaultLink(ConnectionPoint src, ConnectionPoint dst) {
        this(src, dst, Type.DIRECT);
    }

    /**
     * Creates a link of the given kind.
     */
    public DefaultLink(ConnectionPoint src, ConnectionPoint dst, Type type) {
        this.src = src;
        this.dst = dst;
        this.type = type;
    }

    @Override
    public ConnectionPoint src() {
        return src;
    }

    @Override
    public ConnectionPoint dst() {
        return dst;
    }

    @Override
    public Type type() {
        return type;
    }

    @Override
    public Link info() {
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Link)) {
            return false;
        }
        Link l = (Link) o;
        return Objects.equals(src, l.src()) && Objects.equals(dst, l.dst()) && type == l.type();
    }

    @Override
    public int hashCode() {
        return Objects.hash(src, dst, type);
    }

    @Override
    public String toString() {
        return src + "->" + dst + "(" + type + ")";
    }
}
