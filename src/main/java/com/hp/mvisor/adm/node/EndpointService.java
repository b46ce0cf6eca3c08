package com.hp.mvisor.adm.node;

import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.util.ip.MacAddress;

import java.util.List;

/**
 * The endpoint table: end hosts and their owners.
 */
public interface EndpointService {

    /**
     * Returns the endpoint with the MAC, or null.
     */
    EndpointDevice getEndpointDevice(MacAddress mac);

    /**
     * Returns every endpoint.
     */
    List<EndpointDevice> get();
}
