// Stand-in for the controller utility library's VlanId (the library cannot be had here).
package com.hp.util.ip;

/**
 * A VLAN id, 0 to 4095.
 */
public final class VlanId {

    private final int id;

    private VlanId(int id) {
        if (id < 0 || id > 4095) {
            throw new IllegalArgumentException("Bad VLAN id: " + id);
        }
        this.id = id;
    }

    /**
     * Returns the VLAN with the given id.
     */
    public static VlanId valueOf(int id) {
        return new VlanId(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof VlanId && ((VlanId) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return Integer.toString(id);
    }
}
