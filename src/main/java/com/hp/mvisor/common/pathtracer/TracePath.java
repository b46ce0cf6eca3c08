package com.hp.mvisor.common.pathtracer;

import com.hp.mvisor.misc.pathtracer.TracerStatDTO;
import com.hp.sdn.model.Link;

import java.util.List;

/**
 * One path of a trace: its links in order, with their packet counts.
 */
public interface TracePath {

    /**
     * Appends the link with its stat, or sets the stat of the link when the path holds it.
     */
    void updateLinks(Link link, TracerStatDTO stat);

    /**
     * Returns the path's last link, or null when it has none.
     */
    Link lastVisitedLink();

    /**
     * Returns the path's state.
     */
    Tracer.TRACESTATUS status();

    /**
     * Sets the path's state.
     */
    void status(Tracer.TRACESTATUS status);

    /**
     * Returns the path itself, whose links() are in order.
     */
    TracePath path();

    /**
     * Returns the links in order.
     */
    List<Link> links();

    /**
     * Returns the stat of the link, or null.
     */
    TracerStatDTO stats(Link link);
}
