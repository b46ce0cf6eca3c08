package com.hp.mvisor.common.config;

import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;

/**
 * A monitor flow: the traffic it matches and how it is installed.
 */
public interface Filter {

    /**
     * Returns the source address matched.
     */
    IpAddress srcIp();

    /**
     * Returns the destination address matched.
     */
    IpAddress destIp();

    /**
     * Returns the in-port matched, or null for any.
     */
    BigPortNumber inPort();

    /**
     * Returns the flow's cookie.
     */
    long cookieId();

    /**
     * Returns the seconds after which the flow is removed.
     */
    int hardTimeout();

    /**
     * Returns the idle seconds after which the flow is removed.
     */
    int idleTimeout();

    /**
     * Returns the flow's priority.
     */
    int flowPriority();
}
