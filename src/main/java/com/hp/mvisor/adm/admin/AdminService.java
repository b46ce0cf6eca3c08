package com.hp.mvisor.adm.admin;

import com.hp.mvisor.adm.node.EndpointListener;

/**
 * The application's administration: it tells listeners of endpoint changes.
 */
public interface AdminService {

    /**
     * Registers an endpoint listener.
     */
    void addListener(EndpointListener listener);

    /**
     * Unregisters an endpoint listener.
     */
    void removeListener(EndpointListener listener);
}
