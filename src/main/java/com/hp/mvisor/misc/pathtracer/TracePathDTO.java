/*
 * Records a trace path as an ordered list of distinct links and a map from each link to its latest
 * stat. Both change together under the object's lock. The status is volatile and is read or set
 * without the lock.
 */
package com.hp.mvisor.misc.pathtracer;

import com.hp.mvisor.common.pathtracer.TracePath;
import com.hp.mvisor.common.pathtracer.Tracer;
import com.hp.sdn.model.Link;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A path of a trace; a new one has status UNKNOWN and no links.
 */
public class TracePathDTO implements TracePath {

    private final List<Link> links = new ArrayList<>();
    private final Map<Link, TracerStatDTO> stats = new HashMap<>();
    private volatile Tracer.TRACESTATUS status = Tracer.TRACESTATUS.UNKNOWN;

    @Override
    public synchronized void updateLinks(Link link, TracerStatDTO stat) {
        // contains keeps each link once, so a link seen again keeps its first place and only its
        // stat is replaced.
        if (!links.contains(link)) {
            links.add(link);
        }
        stats.put(link, stat);
    }

    @Override
    public synchronized Link lastVisitedLink() {
        return links.isEmpty() ? null : links.get(links.size() - 1);
    }

    @Override
    public Tracer.TRACESTATUS status() {
        return status;
    }

    @Override
    public void status(Tracer.TRACESTATUS status) {
        this.status = status;
    }

    @Override
    public TracePath path() {
        return this;
    }

    @Override
    public synchronized List<Link> links() {
        // Returns a copy, so callers can iterate it without the lock while updateLinks runs.
        return new ArrayList<>(links);
    }

    @Override
    public synchronized TracerStatDTO stats(Link link) {
        return stats.get(link);
    }

    @Override
    public synchronized String toString() {
        return status + " " + links + " " + stats.values();
    }
}
