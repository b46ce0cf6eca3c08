package com.hp.mvisor.misc.endpoint;

import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * An end host with its owner.
 */
public class EndpointDevice {

    /**
     * The owner of an endpoint.
     */
    public static class Owner {

        private final String name;

        /**
         * Creates the owner.
         */
        public Owner(String name) {
            this.name = name;
        }

        /**
         * Returns the owner's name.
         */
        public String name() {
            return name;
        }
    }

    private final IpAddress ip;
    private final MacAddress mac;
    private final int vlan;
    private final Owner owner;

    /**
     * Creates the endpoint; vlan 0 means none.
     */
    public EndpointDevice(IpAddress ip, MacAddress mac, int vlan, Owner owner) {
        this.ip = ip;
        this.mac = mac;
        this.vlan = vlan;
        this.owner = owner;
    }

    /**
     * Returns the owner.
     */
    public Owner getDeviceOwner() {
        return owner;
    }

    /**
     * Returns the address.
     */
    public IpAddress ip() {
        return ip;
    }

    /**
     * Returns the MAC.
     */
    public MacAddress mac() {
        return mac;
    }

    /**
     * Returns the VLAN, 0 for none.
     */
    public int getVlan() {
        return vlan;
    }

    @Override
    public String toString() {
        return "Endpoint{ip=" + ip + ", mac=" + mac + ", vlan=" + vlan + "}";
    }
}
