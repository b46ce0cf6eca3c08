// Stand-in for the OpenFlow library's MFieldBasicBigPort (the controller cannot be had here).
package com.hp.of.lib.match;

import com.hp.util.ip.BigPortNumber;

/**
 * A match field holding a port.
 */
public class MFieldBasicBigPort extends MatchField {

    private final BigPortNumber port;

    /**
     * Creates a port field of the given type.
     */
    public MFieldBasicBigPort(OxmBasicFieldType fieldType, BigPortNumber port) {
        super(fieldType);
        this.port = port;
    }

    /**
     * Returns the port.
     */
    public BigPortNumber getPort() {
        return port;
    }

    @Override
    public String toString() {
        return getFieldType() + "=" + port;
    }
}
