// Stand-in for the controller utility library's IpAddress (the library cannot be had here): IPv4 only.
package com.hp.util.ip;

/**
 * An IPv4 address.
 */
public final class IpAddress {

    private final long value;

    private IpAddress(long value) {
        this.value = value;
    }

    /**
     * Parses dotted-decimal text such as "10.0.0.1".
     */
    public static IpAddress valueOf(String text) {
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 4) {
            throw new IllegalArgumentException("Bad IP address: " + text);
        }
        long v = 0;
        for (String p : parts) {
            int b = Integer.parseInt(p);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException("Bad IP address: " + text);
            }
            v = (v << 8) | b;
        }
        return new IpAddress(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof IpAddress && ((IpAddress) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return (value >> 24) + "." + ((value >> 16) & 255) + "." + ((value >> 8) & 255) + "." + (value & 255);
    }
}
