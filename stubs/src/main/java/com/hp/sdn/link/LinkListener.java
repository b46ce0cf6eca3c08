// Stand-in for the SDN controller's LinkListener (the controller cannot be had here).
package com.hp.sdn.link;

/**
 * Receives link events.
 */
public interface LinkListener {

    /**
     * Called for each link event.
     */
    void event(LinkEvent event);
}
