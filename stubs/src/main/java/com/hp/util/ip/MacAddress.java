// Stand-in for the controller utility library's MacAddress (the library cannot be had here).
package com.hp.util.ip;

/**
 * A 48-bit MAC address.
 */
public final class MacAddress {

    private final long value;

    private MacAddress(long value) {
        this.value = value;
    }

    /**
     * Parses six hex bytes separated by ':' or '-', such as "00:1b:2c:3d:4e:5f".
     */
    public static MacAddress valueOf(String text) {
        String[] parts = text.trim().split("[:-]", -1);
        if (parts.length != 6) {
            throw new IllegalArgumentException("Bad MAC address: " + text);
        }
        long v = 0;
        for (String p : parts) {
            if (p.length() != 2) {
                throw new IllegalArgumentException("Bad MAC address: " + text);
            }
            v = (v << 8) | Integer.parseInt(p, 16);
        }
        return new MacAddress(v);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MacAddress && ((MacAddress) o).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int shift = 40; shift >= 0; shift -= 8) {
            sb.append(String.format("%02x", (value >> shift) & 255)).append(shift > 0 ? ":" : "");
        }
        return sb.toString();
    }
}
