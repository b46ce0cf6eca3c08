// Stand-in for the OpenFlow library's MFieldBasicIp (the controller cannot be had here).
package com.hp.of.lib.match;

import com.hp.util.ip.IpAddress;

/**
 * A match field holding an IP address.
 */
public class MFieldBasicIp extends MatchField {

    private final IpAddress ip;

    /**
     * Creates an address field of the given type.
     */
    public MFieldBasicIp(OxmBasicFieldType fieldType, IpAddress ip) {
        super(fieldType);
        this.ip = ip;
    }

    /**
     * Returns the address.
     */
    public IpAddress getIpAddress() {
        return ip;
    }

    @Override
    public String toString() {
        return getFieldType() + "=" + ip;
    }
}
