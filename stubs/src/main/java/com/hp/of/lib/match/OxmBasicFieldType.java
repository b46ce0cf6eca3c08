// Stand-in for the OpenFlow library's OxmBasicFieldType (the controller cannot be had here).
package com.hp.of.lib.match;

/**
 * Match field types.
 */
public enum OxmBasicFieldType {
    IN_PORT, IPV4_SRC, IPV4_DST
}
