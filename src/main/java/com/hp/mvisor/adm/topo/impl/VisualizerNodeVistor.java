/*
 * Traces which switches carry traffic between a request's source and destination hosts by probing
 * the topology one switch at a time. `visit` takes a queued switch, installs a monitor flow at the
 * far end of each outgoing link not yet probed, and sets `counter` to the number of reports it now
 * expects. Each `update` call handles one report, extending or forking the paths in `resp`, and
 * queues the reporting switch. Once `counter` reaches zero, a path-discovery trace calls `visit`
 * again or finishes. `analyzePath` and `updatePathStats` then reuse `counter` to collect packet
 * counts along the completed paths.
 */
package com.hp.mvisor.adm.topo.impl;

import com.hp.mvisor.common.admin.TopologyConfig;
import com.hp.mvisor.common.config.Filter;
import com.hp.mvisor.common.pathtracer.TracePath;
import com.hp.mvisor.common.pathtracer.Tracer;
import com.hp.mvisor.common.pathtracer.TracerRequest;
import com.hp.mvisor.common.pathtracer.TracerResponse;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.config.MonitorFilter;
import com.hp.mvisor.misc.pathtracer.TracePathDTO;
import com.hp.mvisor.misc.pathtracer.TraceResponseDTO;
import com.hp.mvisor.misc.pathtracer.TracerStatDTO;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.DefaultConnectionPoint;
import com.hp.sdn.model.DefaultLink;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.ElementId;
import com.hp.sdn.model.InterfaceId;
import com.hp.sdn.model.Link;
import com.hp.sdn.model.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.slf4j.Logger;

/**
 * Walks the topology hop by hop from the source switch, installing monitor
 * flows on outgoing links and extending the discovered paths as hops report
 * received packets.
 */
public class VisualizerNodeVistor {
    private TracerRequest req;
    private TracerResponse resp;
    /**
     * Devices whose visit has finished, appended at the end of `visit` and cleared by `startFrom`.
     */
    private Queue<ElementId> visitedSet = new LinkedList<>();
    /**
     * Links that already have a monitor flow. `visit` checks both directions, so a link probed one
     * way is never probed again the other way.
     */
    private Queue<Link> visitedLinks = new LinkedList<>();
    /**
     * FIFO of devices still to visit, filled by `setStartHop`, `update` and `visit(String)`. It
     * can hold duplicates, which `visit` removes in one go.
     */
    private Queue<ElementId> nextHops = new LinkedList<>();
    private Set<ConnectionPoint> ackedSet = new HashSet<>();
    /**
     * For each visited device, the single-link probe paths made in its latest visit. `update`
     * finds a report's probe here by the source device of the link that reached the reporter.
     */
    private Map<ElementId, Set<TracePath>> pathMap = new HashMap<>();

    private Node startHop = null;
    private Node endHop = null;
    final static Logger log = MvisorLog.ADMIN.getLogger();
    /**
     * Holds the source switch's datapath id as a string, unless the request names a switch other
     * than the literal "unknown".
     */
    private String switchIdInspected = "unknown";
    private List<ConnectionPoint> traversalList = new ArrayList<>();

    private NVPathTracer pt = null;
    /**
     * Reports still expected in the current round. During discovery `visit` sets it and `update`
     * lowers it by one per report. During analysis it counts the deployed flows instead.
     */
    private long counter = 0;

    /**
     * Status is set to INPROGRESS before `init`, so a failed endpoint lookup or the same-switch
     * shortcut in `init` can overwrite it.
     */
    public VisualizerNodeVistor(TracerRequest req, NVPathTracer pt) {
        this.req = req;
        this.pt = pt;
        this.resp = new TraceResponseDTO(req.type(), req.traceIdentifier(), req.filter());
        this.resp.status(Tracer.TRACESTATUS.INPROGRESS);
        init();
    }

    /**
     * No tracer is given and `init` is not run, so `setNvp` must be called before any method that
     * uses `pt`.
     */
    public VisualizerNodeVistor(TracerRequest rq) {
        req = rq;
        resp = new TraceResponseDTO(req.type(), req.traceIdentifier(), req.filter());
    }

    void setHops(Node start, Node end) {
        this.startHop = start;
        this.endHop = end;
    }

    /**
     * Gives the opposite-direction link, so `visitedLinks` can be checked for a link probed from
     * the other end.
     */
    private Link reverseLink(Link link) {
        return new DefaultLink(link.dst(), link.src(), link.type());
    }

    /**
     * The start hop is resolved before the end hop. If both are missing, DESTINATIONUNKNOWN
     * replaces SOURCEUNKNOWN. When both hosts share a switch, a single link between their two
     * connection points is a complete path, and no flows are installed.
     */
    void init() {
        setStartHop(pt.startHop(req.filter()));
        setEndHop(pt.endHop(req.filter()));

        // Each setter has already set the failure status, so nothing more is needed here.
        if (startHop == null || endHop == null) {
            return;
        }

        if (startHop.location().elementId().equals(endHop.location().elementId())) {

            DeviceId did = startHop.location().elementId();
            InterfaceId ifid = startHop.location().interfaceId();
            ConnectionPoint stCon = new DefaultConnectionPoint(did, ifid);

            DeviceId destid = endHop.location().elementId();
            InterfaceId destifId = endHop.location().interfaceId();
            ConnectionPoint end = new DefaultConnectionPoint(destid, destifId);

            TracePath tp = new TracePathDTO();

            tp.updateLinks(new DefaultLink(stCon, end), null);
            tp.status(Tracer.TRACESTATUS.COMPLETE);
            resp.updatePathSet(tp);
            resp.status(Tracer.TRACESTATUS.COMPLETE);
            return;
        }
    }

    /**
     * Maps the host's device to a datapath id, then looks up the starting device by
     * `switchIdInspected`. The start is queued and its connection point recorded only if both
     * lookups succeed; otherwise the status says which step failed.
     */
    void setStartHop(Node n) {
        startHop = n;
        if (n == null) {
            resp.status(Tracer.TRACESTATUS.SOURCEUNKNOWN);
            return;
        }

        DeviceId did = startHop.location().elementId();
        InterfaceId ifid = startHop.location().interfaceId();

        ConnectionPoint stCon = new DefaultConnectionPoint(did, ifid);

        DataPathId dpid = pt.topoMgr().dpid(did);
        if (dpid == null) {
            resp.status(Tracer.TRACESTATUS.SOURCESWITCHUNKNOWN);
            return;
        }

        switchIdInspected = dpid.toString();
        if (!req.switchId().equals("unknown")) {
            switchIdInspected = req.switchId();
        }

        Device startDevice = pt.topoMgr().getDevice(switchIdInspected);
        ElementId startFrom = startDevice == null ? null : startDevice.id();

        if (startFrom == null) {
            resp.status(Tracer.TRACESTATUS.SOURCESWITCHUNKNOWN);
            return;
        }

        nextHops.add(startFrom);
        traversalList.add(stCon);
    }

    /**
     * On null, `endHop` keeps its earlier value and only the status changes.
     */
    void setEndHop(Node n) {
        if (n == null) {
            resp.status(Tracer.TRACESTATUS.DESTINATIONUNKNOWN);
            return;
        }
        endHop = n;
    }

    Queue<ElementId> visitedHops() {
        return visitedSet;
    }

    /**
     * Handles one device per call, even if more are queued. Example: three outgoing links, one
     * already probed and one of type NODE, give one flow, so `counter` is 1. When no flow is
     * installed, the trace becomes NOROUTE.
     */
    void visit() {
        log.info("visitor invoked {} ", req);

        int traceCounter = 0;

        // An empty queue returns without changing the status.
        if (nextHops.size() == 0) {
            return;
        }

        ElementId id = nextHops.remove();

        // A null entry abandons the trace and drops any paths found so far.
        if (id == null) {
            log.info("no next hop");
            resp.path().clear();
            resp.status(Tracer.TRACESTATUS.ABANDONED);
            return;
        }

        log.info("visiting {}", id);
        // Paths that met at this device queued it once each; one visit serves them all.
        nextHops.removeIf(id::equals);

        Set<TracePath> pathset = pathMap.get(id);

        if (pathset == null) {
            pathset = new HashSet<>();
            pathMap.put(id, pathset);
        }

        Set<Link> outgoingLinks = pt.topoMgr().linkService().getLinksFrom((DeviceId) id);
        // Drops probe paths left from an earlier visit to the same device, so reports can only
        // match this round's probes.
        pathset.clear();

        log.info("outgoing link size {}", outgoingLinks.size());
        for (Link ln : outgoingLinks) {

            TracePath path = new TracePathDTO();

            if (!visitedLinks.contains(ln) && !visitedLinks.contains(reverseLink(ln))) {
                Filter ft = null;
                // NODE links get no flow and are not added to `visitedLinks`.
                if (ln.type() != Link.Type.NODE) {

                    visitedLinks.add(ln);
                    TopologyConfig tc = pt.topoMgr().getTopologyConfigDetails();
                    // Matches the request's IP pair on the ingress port of the link's far end. The
                    // cookie comes from the configured range string, and `parseInt` throws if that
                    // string is not numeric.
                    ft = new MonitorFilter(req.filter().srcIp(), req.filter().destIp(),
                            ln.dst().interfaceId().port(), Integer.parseInt(tc.cookieIdRange()),
                            req.filter().hardTimeout(), req.filter().idleTimeout(), req.filter().flowPriority());

                    // If installation fails, the link still counts as visited but no report is
                    // expected for it.
                    if (pt.installFlows(ft, ln.dst().elementId(), false)) {
                        path.updateLinks(ln, null);
                        pathset.add(path);
                        traceCounter++;
                    }
                }
            } else {
                log.info("ln type {}  already traversed {}", ln.type(), ln);
            }
        }
        visitedSet.add(id);

        // The count replaces `counter` rather than adding to it.
        counter = traceCounter;

        log.info("total inpsector set {}", counter);

        if (counter == 0) {
            resp.status(Tracer.TRACESTATUS.NOROUTE);
            resp.path().clear();
        }
    }


    public void updateAckList(ConnectionPoint cp) {
        log.debug("added to the set {} ", cp.elementId().toString() + cp.interfaceId().toString());
        ackedSet.add(cp);
    }

    public Set<ConnectionPoint> ackSet() {
        return ackedSet;
    }

    /**
     * Each report lowers `counter` by one, whatever its packet count. With packets, a probe path
     * matching a link into `cp` either completes (NEXT_HOP) or extends or forks a discovered path
     * (PATH_DISCOVER). With no packets, the probe is dropped or the paths feeding it are marked
     * NOROUTE. A null `cp` abandons the trace without touching `counter`.
     */
    public void update(ConnectionPoint cp, long packetReceived) {

        if (cp == null) {
            log.info("dpid disconnected code ...");
            resp.status(Tracer.TRACESTATUS.ABANDONED);
            return;
        }

        log.info("update invoked {} received {} ", cp, packetReceived);

        log.info("counter {}", counter);

        counter = counter - 1;

        boolean inProgress = false;


        Set<Link> linkset = pt.topoMgr().linkService().getLinksTo(cp);

        log.info("link size {}", linkset.size());

        if (packetReceived > 0) {
            for (Link ln : linkset) {

                // Links from devices that have no probe paths are skipped.
                Set<TracePath> pathset = pathMap.get(ln.src().elementId());

                if (pathset == null) {
                    continue;
                }

                Iterator<TracePath> iter = pathset.iterator();

                while (iter.hasNext()) {
                    TracePath tp = iter.next();
                    if (tp.lastVisitedLink().equals(ln)) {

                        // Removing the probe stops a second report over the same link from
                        // matching it again.
                        iter.remove();
                        tp.updateLinks(ln, null);
                        log.debug("updated links data for {}", ln);

                        if (req.type() == Tracer.TRACEREQ_TYPE.NEXT_HOP) {
                            tp.status(Tracer.TRACESTATUS.COMPLETE);
                            resp.updatePathSet(tp);
                            log.info("update response status {}", resp);
                            // For NEXT_HOP, the path-extension logic below is skipped.
                            continue;
                        }

                        log.debug("working on pathset size {}", resp.path().size());
                        // The checks below take a status of UNKNOWN on this placeholder to mean no
                        // fork was found.
                        TracePath forkedPath = new TracePathDTO();
                        boolean matchFound = false;

                        int activePaths = 0;
                        for (TracePath discoveredPath : resp.path()) {
                            if (discoveredPath.status() == Tracer.TRACESTATUS.COMPLETE) {
                                activePaths++;
                            }
                            // Every discovered path ending at this link's source is extended by the
                            // link. The reporting device is queued for the next visit unless it is
                            // the destination device.
                            if (discoveredPath.lastVisitedLink().dst().elementId().equals(ln.src().elementId())) {
                                discoveredPath.updateLinks(ln, null);
                                discoveredPath.status(Tracer.TRACESTATUS.INPROGRESS);
                                log.debug("comparing current hop {} , end hop {}", cp.elementId(), endHop.location().elementId());
                                if (!cp.elementId().equals(endHop.location().elementId())) {
                                    nextHops.add(cp.elementId());
                                } else {
                                    discoveredPath.status(Tracer.TRACESTATUS.COMPLETE);
                                }
                                matchFound = true;
                            } else if (discoveredPath.lastVisitedLink().src().elementId().equals(ln.src().elementId())) {
                                forkedPath = discoveredPath;
                                break;
                            }
                        }
                        if (!matchFound) {
                            TracePath clonePath = new TracePathDTO();

                            // Nothing in the response touches this device yet, so a new path
                            // starts from `ln`.
                            if (forkedPath.status() == Tracer.TRACESTATUS.UNKNOWN) {
                                log.info("match not found and tracepath list in  response is empty");
                                clonePath.updateLinks(ln, null);
                                clonePath.status(Tracer.TRACESTATUS.INPROGRESS);

                                if (!cp.elementId().equals(endHop.location().elementId())) {
                                    nextHops.add(cp.elementId());
                                } else {
                                    clonePath.status(Tracer.TRACESTATUS.COMPLETE);
                                }
                            } else {
                                log.debug("proceeding with forked path");
                                List<Link> linkSet = forkedPath.path().links();

                                // Copies every link of the sibling except its last, with its
                                // stats, and `ln` is appended below. Example: sibling A→B, B→C
                                // with `ln` B→D gives A→B, B→D.
                                for (int i = 0; i < linkSet.size() - 1; i++) {
                                    clonePath.updateLinks(linkSet.get(i), forkedPath.stats(linkSet.get(i)));
                                    clonePath.status(Tracer.TRACESTATUS.INPROGRESS);
                                    log.debug("updating links {}", linkSet.get(i));
                                }

                                // A sibling of only one link leaves nothing to copy, so the clone
                                // is just `ln`.
                                if (linkSet.size() == 1) {
                                    log.debug("forked at initial junction", cp);
                                    clonePath.status(Tracer.TRACESTATUS.INPROGRESS);
                                }
                                if (!cp.elementId().equals(endHop.location().elementId())) {
                                    nextHops.add(cp.elementId());
                                } else {
                                    clonePath.status(Tracer.TRACESTATUS.COMPLETE);
                                }

                                log.debug("next hhop size {}", nextHops.size());
                            }
                            clonePath.updateLinks(ln, null);
                            resp.updatePathSet(clonePath);
                            log.info("updated path set");
                        }
                    }
                }
            }
        } else {
            // A report with zero packets means traffic did not take this link.
            for (Link ln : linkset) {
                Set<TracePath> pathset = pathMap.get(ln.src().elementId());
                if (req.type() == Tracer.TRACEREQ_TYPE.NEXT_HOP) {
                    if (pathset != null) {
                        Iterator<TracePath> pathNodeIter = pathset.iterator();
                        while (pathNodeIter.hasNext()) {
                            TracePath tp = pathNodeIter.next();
                            if (tp.lastVisitedLink().equals(ln)) {
                                pathNodeIter.remove();
                            }
                        }
                    }
                }

                // For PATH_DISCOVER, discovered paths waiting at the link's source are marked
                // NOROUTE.
                if (req.type() == Tracer.TRACEREQ_TYPE.PATH_DISCOVER) {
                    for (TracePath dp : resp.path()) {
                        if (dp.lastVisitedLink().dst().elementId().equals(ln.src().elementId())) {
                            dp.status(Tracer.TRACESTATUS.NOROUTE);
                        }
                    }
                }
            }
        }

        // The response stays INPROGRESS if any path is still in progress.
        for (TracePath discoveredPath : resp.path()) {
            if (discoveredPath.status() == Tracer.TRACESTATUS.INPROGRESS) {
                resp.status(Tracer.TRACESTATUS.INPROGRESS);
                inProgress = true;
                break;
            }
        }

        log.debug("notification {} ", counter);
        // At zero, every probe from the last visit has reported. Discovery goes on with the next
        // queued device if any path is in progress; otherwise the trace is complete.
        if (counter == 0) {
            if (req.type() == Tracer.TRACEREQ_TYPE.NEXT_HOP) {
                log.info("All next hop inspected for req {} ", req);
                resp.status(Tracer.TRACESTATUS.COMPLETE);
            } else if (inProgress) {
                visit();
            } else {
                log.info("All path inspected for req {} ", req);
                resp.status(Tracer.TRACESTATUS.COMPLETE);
            }
        }
    }

    Tracer.TRACESTATUS status() {
        return resp.status();
    }

    /**
     * A complete trace with no paths is reported as NOROUTE.
     */
    TracerResponse traceResponse() {
        if (resp.status() == Tracer.TRACESTATUS.COMPLETE && resp.path().size() == 0) {
            resp.status(Tracer.TRACESTATUS.NOROUTE);
        }
        return resp;
    }

    /**
     * Continues the trace from a named switch. An unknown switch gives NOROUTE, and reaching the
     * destination switch gives DESTINATION without a visit.
     */
    public void visit(String sid) {
        Device device = pt.topoMgr().getDevice(sid);
        if (device == null) {
            resp.status(Tracer.TRACESTATUS.NOROUTE);
            return;
        }

        if (device.id().equals(endHop.location().elementId())) {
            resp.status(Tracer.TRACESTATUS.DESTINATION);
            return;
        }
        nextHops.add(device.id());
        resp.status(Tracer.TRACESTATUS.INPROGRESS);
        visit();
    }

    public TracerRequest req() {
        return req;
    }

    public void setNvp(NVPathTracer nvp) {
        pt = nvp;
    }

    public String nextHopSwitch() {
        return switchIdInspected;
    }

    /**
     * Resets the discovery state for a restart from `sid`, but does not queue `sid`;
     * `visit(String)` does that.
     */
    public void startFrom(String sid) {
        pathMap.clear();
        visitedSet.clear();
        nextHops.clear();
        switchIdInspected = sid;
        resp.path().clear();
        resp.status(Tracer.TRACESTATUS.INPROGRESS);
    }

    /**
     * Deploys one flow per link of every complete path, with the hard and idle timeouts both set
     * to the analyze duration. Example: complete paths of 3 and 2 links deploy 5 flows, so
     * `counter` is 5.
     */
    public void analyzePath() {
        counter = 0;
        resp.status(Tracer.TRACESTATUS.ANALYZING);
        for (TracePath tp : resp.path()) {
            if (tp.status() == Tracer.TRACESTATUS.COMPLETE) {
                for (Link ln : tp.path().links()) {
                    MonitorFilter ft = new MonitorFilter(req.filter().srcIp(), req.filter().destIp(),
                            ln.dst().interfaceId().port(), cookie(), analyzeTime(), analyzeTime(),
                            req.filter().flowPriority());
                    pt.deployAsyncFlows(ft, ln.dst().elementId(), true);
                    counter++;
                }
            }
        }
    }

    int analyzeTime() {
        TopologyConfig tc = pt.topoMgr().getTopologyConfigDetails();
        return (int) tc.analyzeDuration();
    }

    /**
     * Parses the configured cookie range string and throws if it is not numeric.
     */
    int cookie() {
        TopologyConfig tc = pt.topoMgr().getTopologyConfigDetails();
        return Integer.parseInt(tc.cookieIdRange());

    }

    /**
     * Stores `packetCount` on every path that holds any link into `cp`. The status becomes
     * ANALYZED when `counter` reaches exactly zero. A null `cp` abandons the trace.
     */
    public void updatePathStats(ConnectionPoint cp, long packetCount) {
        if (cp == null) {
            resp.status(Tracer.TRACESTATUS.ABANDONED);
            return;
        }

        Set<Link> linkset = pt.topoMgr().linkService().getLinksTo(cp);
        Iterator<Link> it = linkset.iterator();

        while (it.hasNext()) {
            Link ln = it.next();
            for (TracePath tp : resp.path()) {
                if (tp.path().links().contains(ln)) {
                    tp.updateLinks(ln, new TracerStatDTO(packetCount));
                    // One is taken off per complete path containing the link, matching the
                    // one-per-path count in analyzePath.
                    if (tp.status() == Tracer.TRACESTATUS.COMPLETE) {
                        counter = counter - 1;
                    }
                }
            }
        }
        log.debug("counter remaining hops {}", counter);
        if (counter == 0) {
            log.debug("All hops analyzed");
            resp.status(Tracer.TRACESTATUS.ANALYZED);
        }
    }
}
