// Stand-in for the OpenFlow library's MatchField (the controller cannot be had here).
package com.hp.of.lib.match;

/**
 * One field of a flow match.
 */
public class MatchField {

    private final OxmBasicFieldType fieldType;

    /**
     * Creates a field of the given type.
     */
    public MatchField(OxmBasicFieldType fieldType) {
        this.fieldType = fieldType;
    }

    /**
     * Returns the field's type.
     */
    public OxmBasicFieldType getFieldType() {
        return fieldType;
    }
}
