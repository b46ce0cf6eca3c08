// Stand-in for the controller utility library's BigPortNumber (the library cannot be had here).
package com.hp.util.ip;

/**
 * A switch port number.
 */
public final class BigPortNumber {

    private final long port;

    private BigPortNumber(long port) {
        if (port < 0) {
            throw new IllegalArgumentException("Bad port number: " + port);
        }
        this.port = port;
    }

    /**
     * Returns the port with the given number.
     */
    public static BigPortNumber valueOf(long port) {
        return new BigPortNumber(port);
    }

    /**
     * Parses a decimal port number.
     */
    public static BigPortNumber bpn(String text) {
        return new BigPortNumber(Long.parseLong(text.trim()));
    }

    /**
     * Returns the port number.
     */
    public long toLong() {
        return port;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BigPortNumber && ((BigPortNumber) o).port == port;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(port);
    }

    @Override
    public String toString() {
        return Long.toString(port);
    }
}
