// Stand-in for the controller utility library's EqualityCondition (the library cannot be had here).
package com.hp.util.filter;

import java.util.Objects;

/**
 * A condition that a stored value equals a given value.
 */
public class EqualityCondition {

    /**
     * How the value is compared.
     */
    public enum Mode {
        EQUAL
    }

    private final Object value;
    private final Mode mode;

    /**
     * Creates the condition.
     */
    public EqualityCondition(Object value, Mode mode) {
        this.value = value;
        this.mode = mode;
    }

    /**
     * Returns true when the candidate satisfies the condition.
     */
    public boolean matches(Object candidate) {
        return mode == Mode.EQUAL && Objects.equals(value, candidate);
    }
}
