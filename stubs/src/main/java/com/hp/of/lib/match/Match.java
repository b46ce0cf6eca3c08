// Stand-in for the OpenFlow library's Match (the controller cannot be had here).
package com.hp.of.lib.match;

import java.util.List;

/**
 * The match of a flow: its fields.
 */
public class Match {

    private final List<MatchField> fields;

    /**
     * Creates a match of the given fields.
     */
    public Match(List<MatchField> fields) {
        this.fields = fields;
    }

    /**
     * Returns the match's fields.
     */
    public List<MatchField> getMatchFields() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
