// Stand-in for the OpenFlow library's DataPathId (the controller cannot be had here).
package com.hp.of.lib.dt;

/**
 * A switch's 64-bit datapath id, written as 16 hex digits.
 */
public final class DataPathId {

    private final long value;

    private DataPathId(long value) {
        this.value = value;
    }

    /**
     * Parses 16 hex digits, with or without ':' between the bytes, in either case.
     */
    public static DataPathId valueOf(String text) {
        String hex = text.trim().replace(":", "");
        if (hex.length() != 16) {
            throw new IllegalArgumentException("Bad datapath id: " + text);
        }
        return new DataPathId(Long.parseUnsignedLong(hex, 16));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataPathId && ((DataPathId) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return String.format("%016x", value);
    }
}
