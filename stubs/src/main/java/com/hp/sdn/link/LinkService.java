// Stand-in for the SDN controller's LinkService API (the controller cannot be had here).
package com.hp.sdn.link;

import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.Link;

import java.util.Iterator;
import java.util.Set;

/**
 * The links between switches that the controller knows.
 */
public interface LinkService {

    /**
     * Registers a link listener.
     */
    void addListener(LinkListener listener);

    /**
     * Unregisters a link listener.
     */
    void removeListener(LinkListener listener);

    /**
     * Returns every link.
     */
    Iterator<Link> getLinks();

    /**
     * Returns the links leaving the device.
     */
    Set<Link> getLinksFrom(DeviceId id);

    /**
     * Returns the links arriving at the connection point.
     */
    Set<Link> getLinksTo(ConnectionPoint cp);
}
