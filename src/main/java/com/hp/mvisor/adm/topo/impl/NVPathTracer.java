package com.hp.mvisor.adm.topo.impl;

import com.hp.api.NotFoundException;
import com.hp.mvisor.common.admin.TopologyConfig;
import com.hp.mvisor.common.config.DeviceMonitorConfig;
import com.hp.mvisor.common.config.Filter;
import com.hp.mvisor.common.exception.dm.AuthenticationFailureException;
import com.hp.mvisor.common.exception.dm.DeviceNotSupportedException;
import com.hp.mvisor.common.pathtracer.Tracer;
import com.hp.mvisor.common.pathtracer.TracerRequest;
import com.hp.mvisor.common.pathtracer.TracerResponse;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.config.MonitorFilter;
import com.hp.mvisor.misc.config.RawDeviceMonitorConfig;
import com.hp.mvisor.misc.pathtracer.TracerRequestDTO;
import com.hp.of.lib.dt.DataPathId;
import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.DefaultConnectionPoint;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.ElementId;
import com.hp.sdn.model.InterfaceId;
import com.hp.sdn.model.Node;
import com.hp.util.NamedThreadFactory;
import com.hp.util.ip.IpAddress;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * PathTracer API integration with MvisorRestAPI server.
 *
 *
 *
 */
public class NVPathTracer {
    private NVFlowStateManager fsm = null;
    /**
    * logging for Path trace stats.
    */
    static final Logger log = MvisorLog.PATHTRACE.getLogger();
    private NetworkVisualizerTopologyManager nvTm = null;
    /**
     * Keyed by trace id. Holds every registered trace until unRegisterRequest or
     * resetPathDiscovery.
     */
    private ConcurrentMap<Long, VisualizerNodeVistor> traceRequestMap = new ConcurrentHashMap<Long, VisualizerNodeVistor>();
    /**
     * Maps a "srcIp-destIp" key to its trace id, allowing at most one trace per host pair.
     */
    private ConcurrentMap<String, Long> activeMonitoringSession = new ConcurrentHashMap<String, Long>();
    /**
     * Pool of free trace ids. registerRequest takes one out and unRegisterRequest puts it back.
     */
    private ConcurrentLinkedQueue<Long> traceIdentifierQueue = new ConcurrentLinkedQueue<Long>();
    private ExecutorService vistorProcessor;
    private ExecutorService flowEventProcessor;
    /**
     * Sizes both flowPusher and flowEventProcessor.
     */
    int MAX_WORKERS = 5;
    /**
     * PathAnalyzer holds one of these threads for its whole life, which leaves four for
     * FlowDeployer tasks.
     */
    private ExecutorService flowPusher =
             Executors.newFixedThreadPool(MAX_WORKERS, NamedThreadFactory.namedThreads("Path-analyzer"));
    private volatile boolean isActive = true;
    private BlockingDeque<VisualizerNodeVistor> requestQueue = new LinkedBlockingDeque<VisualizerNodeVistor>();
    private BlockingDeque<VisualizerNodeVistor> analyzerQueue = new LinkedBlockingDeque<VisualizerNodeVistor>();

    /**
     * Fills only the id pool. No workers are started and no topology manager is set.
     */
    public NVPathTracer() {
        resetCounters();
    }

    void resetCounters() {
        // Five fixed ids cap concurrent traces at five. Calling this again without clearing the
        // pool would add duplicates, which is why resetPathDiscovery clears first.
        traceIdentifierQueue.add(30000L);
        traceIdentifierQueue.add(30001L);
        traceIdentifierQueue.add(30002L);
        traceIdentifierQueue.add(30003L);
        traceIdentifierQueue.add(30004L);
    }

    void shutdown() {

        // The flags go first, so the loops stop at their next check. shutdownNow then interrupts
        // threads blocked in poll.
        isActive = false;
        fsm.shutdown();
        vistorProcessor.shutdownNow();
        flowEventProcessor.shutdownNow();
        flowPusher.shutdownNow();
    }
    /**
     *
     * @param networkVisualizerTopologyManager topology manager
     *
     * start the the Path trace monitor.
     */
    public NVPathTracer(final NetworkVisualizerTopologyManager networkVisualizerTopologyManager) {
        nvTm = networkVisualizerTopologyManager;
        vistorProcessor = Executors
                .newSingleThreadExecutor(NamedThreadFactory.namedThreads("mvisor-node-trakcer"));
        vistorProcessor.submit(new HopVistor());
        // NVFlowStateManager takes two of these five threads for its worker loops.
        flowEventProcessor = Executors.newFixedThreadPool(MAX_WORKERS, NamedThreadFactory.namedThreads("Flow-Event-Processor"));
        fsm = new NVFlowStateManager(this, flowEventProcessor);
        flowPusher.submit(new PathAnalyzer());
        resetCounters();
    }

    NVFlowStateManager flowStateMonitor() {
        return fsm;
    }

    /**
     *
     *
     * PathTracer REST APIs.
     *
     * @param request
     *            traceRequest of type TracerRequest
     * @return returns traceRequest with Registration identification
     *
     *         Below are the sample REST operations for PathTracerManager. <br>
     *         {@link https://controller.example:8080/admanagement/v1/pathtracer}
     * <li>Input: See {@link TracerRequest} for details about input object.</li>
     *
     * The TracerRequest returned in response will have trace Id set.
     *
     *
     * To perform path discovery from source and destinations, it is required to register for a
     * trace request. After the first run , if next hop of a path trace is to be introspected,
     * nexthop api should be invoked with traceid and switch id.Registering for a different trace
     * request with same host pair will lead to failure,It is required to deregister or stop
     * existing path trace before starting registering new path trace for given host pair.trace
     * request is registered in a hashtable and unique trace identifier is produced.
     *
     * <pre>
     * <code>
     *  <br>
     * Sample Input:
     * <br>
     * {
     * <br>"filter": {
     *   <br>"srcIp": "203.0.113.11",
     *   <br>"destIp": "203.0.113.13",
     *   <br>"inPort": 1
     *  <br>},
     * <br>"type": "PATH_DISCOVER or NEXT_HOP",
     * <br>"switchId" : "00EEEEEEEEEEEEEE"
     * }
     * <br>
     * Sample output:
     *{
     * <br>"hopTotal": 4,
     * <br>"status": "NOTSTARTED",
     * <br>"traceIdentifier": 346977,
     * <br>"traceRequest": "PATH_DISCOVER",
     * <br>"filter": {
     * <br>"hardTimeout": 2,
     * <br>"idleTimeout": 2,
     * <br>"srcIp": "203.0.113.21",
     * <br>"destIp": "203.0.113.22",
     * <br>"inPort": 1,
     * <br>"cookieId": 1,
     * <br>"flowPriority": 1
     * <br>},
     * <br>"transit": null,
     * <br>"errors": null
     * </code></pre>
     */
    public synchronized TracerRequest registerRequest(final TracerRequest request) {
        log.info("register request {} ", request);
        String activeSessionPair = request.filter().srcIp() + "-" + request.filter().destIp();
        // The same key is split on "-" in abondonActivePathTrace and looked up by getMonitoringId.
        if (activeMonitoringSession.keySet().contains(activeSessionPair)) {
            throw new UnsupportedOperationException("Trace request is already registered for given pair of hosts");
        }
        // Returns null once all five ids are out.
        Long id = traceIdentifierQueue.poll();
        if (id == null) {
           throw new UnsupportedOperationException("All trace tokens are utilized , maximum of five trace is supported ");
        }
        TracerRequest trRequest =
                new TracerRequestDTO(getMonitorFilter(request), request.type(),
                                                        request.switchId(), id);
        VisualizerNodeVistor nVistor = new VisualizerNodeVistor(trRequest, this);
        // The visitor goes into the map before it is queued, so HopVistor and flow events can find
        // it by id. The session key is registered last.
        traceRequestMap.put(id, nVistor);
        requestQueue.add(nVistor);
        activeMonitoringSession.put(activeSessionPair, id);
        return trRequest;

    }

    /**
     * The configured trace interval is passed in both timeout positions, and the configured
     * priority becomes the master flow priority. The backup flow later gets one below it.
     */
    private Filter getMonitorFilter(final TracerRequest req) {
        TopologyConfig tc = topoMgr().getTopologyConfigDetails();
        return new MonitorFilter(req.filter().srcIp(), req.filter().destIp(), req.traceIdentifier(),
                         (int) tc.tracceInterval(), (int) tc.tracceInterval(), (int) tc.priority());
    }
    /**
     * abandon active path trace if any switch becomes unavailable
     *
     * @param dpid
     *          datapath id of the unavailable switch.
     */
    void abondonActivePathTrace(final DataPathId dpid) {
        // Iteration over the concurrent map is weakly consistent, so traces added or removed
        // meanwhile may or may not be visited.
        for (Map.Entry<Long,  VisualizerNodeVistor> entry : traceRequestMap.entrySet()) {
            VisualizerNodeVistor nv = entry.getValue();
            if (nv.traceResponse().status() == Tracer.TRACESTATUS.INPROGRESS
                    && nv.visitedHops().contains(DeviceId.valueOf(dpid))) {
                // A null point with zero packets ends an in-progress discovery that had already
                // passed the lost switch.
                nv.update(null, 0);
            }
            if (nv.traceResponse().status() == Tracer.TRACESTATUS.ANALYZING
                    && nv.visitedHops().contains(DeviceId.valueOf(dpid))) {
                nv.updatePathStats(null, 0);
            }
        }

    }
    /**
     * abandon active path trace if a host of the traced pair becomes unavailable
     *
     * @param n
     *          node.
     */
    void abondonActivePathTrace(final Node n) {
        for (String activePair : activeMonitoringSession.keySet()) {
            // pair[0] is the source IP and pair[1] the destination, which relies on the address
            // text holding no "-".
            String[] pair = activePair.split("-");
            if (pair[0].equals(n.ip().toString()) || pair[1].equals(n.ip().toString())) {
                Long id = activeMonitoringSession.get(activePair);
                VisualizerNodeVistor nv = id == null ? null : traceRequestMap.get(id);
                // A trace being unregistered meanwhile has already left the maps.
                if (nv == null) {
                    continue;
                }
                if (nv.traceResponse().status() == Tracer.TRACESTATUS.INPROGRESS) {
                    nv.update(null, 0);
                }
                if (nv.traceResponse().status() == Tracer.TRACESTATUS.ANALYZING) {
                    nv.updatePathStats(null, 0);
                }
            }
        }
    }

    /**
     *
     * @param id
     *            unique ID issued for Path trace REST DTO.
     * @return returns the last trace response of the removed request
     *
     *         Below are the sample REST operations for PathTracerManager. <br>
     *         {@link https://controller.example:8080/admanagement/v1/pathtracer/{ID}
     * <li>Input: See {@link long} for details about input id issued during register request.</li>
     *
     * unregister request will remove the registered request for path trace and release its
     * trace identifier.
     *
     *
     *         <br>
     *         Sample output: <br>
     *         { <br>
     *         "hopTotal": 4, <br>
     *         "status": "COMPLETE", <br>
     *         "traceIdentifier": 78622, <br>
     *         "traceRequest": "PATH_DISCOVER", <br>
     *         "filter": { <br>
     *         "hardTimeout": 2, <br>
     *         "idleTimeout": 2, <br>
     *         "srcIp": "203.0.113.31", <br>
     *         "destIp": "203.0.113.32", <br>
     *         "inPort": 1, <br>
     *         "cookieId": 1, <br>
     *         "flowPriority": 1 <br>
     *         }, <br>
     *         "transit": [ <br>
     *         { <br>
     *         "state": "FORWARD", <br>
     *         "trafficSent": 0, <br>
     *         "firstHop": false, <br>
     *         "connectionPoint": "00000000000013C5/0012" <br>
     *         }, <br>
     *         { <br>
     *         "state": "FORWARD", <br>
     *         "trafficSent": 4000000, <br>
     *         "firstHop": false, <br>
     *         "connectionPoint": "00000000000013C5/0003" <br>
     *         }, <br>
     *         { <br>
     *         "state": "FORWARD", <br>
     *         "trafficSent": 4000000, <br>
     *         "firstHop": false, <br>
     *         "connectionPoint": "00000000000023C5/0000" <br>
     *         }, <br>
     *         { <br>
     *         "state": "FORWARD", <br>
     *         "trafficSent": 4000000, <br>
     *         "firstHop": false, <br>
     *         "connectionPoint": "00000000000023C5/0014" <br>
     *         }, <br>
     *         { <br>
     *         "state": "FORWARD", <br>
     *         "trafficSent": 4000000, <br>
     *         "firstHop": false, <br>
     *         "connectionPoint": "00000000000033C5/0009" <br>
     *         }, <br>
     *         { <br>
     *         "state": "FORWARD", <br>
     *         "trafficSent": 4000000, <br>
     *         "firstHop": false, <br>
     *         "connectionPoint": "00000000000033C5/0019" <br>
     *         } <br>
     *         ], <br>
     *         "errors": "<br>
     *         </code></pre>
     *         </br>
     *
     */
    public TracerResponse unRegisterRequest(final long id) {

        log.info("unregister request {} ", id);

        // Removing first means a second call for the same id gets null and throws, so the id is
        // returned to the pool only once.
        VisualizerNodeVistor nv = traceRequestMap.remove(id);
        if (nv == null) {
            throw new NotFoundException("Trace request Id does not exists");
        }
        activeMonitoringSession.remove(nv.req().filter().srcIp() + "-" + nv.req().filter().destIp());

        // The id goes back to the pool last, so no new registration can reuse it while the old
        // entries remain.
        traceIdentifierQueue.add(id);
        return nv.traceResponse();
    }

    /**
     *
     * @param id
     *            next hop registration identifier
     * @param sid
     *            next hop switch id
     *
     * @return returns a Registry according to the ID; if sid is next hop switch it will return
     *         current registered response if sid is null ,it will return current registered
     *         response
     *
     *         Below are the sample REST operations for PathTracerManager. <br>
     *         {@link https://controller.example:8080/admanagement/v1/pathtracer/nexthop/{id}/{sid} }
     * <li>Input: See {@link long} for details about input id issued during register request.sid
     * gives next hop to traverse {
     * @link String} valid switch id</li>
     *       </br>
     *       <li>Output: {@link TracerResponse}
     * </li>
     *
     *
     * <br>
     *  Sample input:localhost:8080/admanagement/v1/pathtracer/nexthop/345788/01fe005631000608<br>
     *         </br>
     *         Sample output: <br>
     *         { <br>
     *         "hopTotal": 5, <br>
     *         "status": "INPROGRESS", <br>
     *         "traceIdentifier": 345788, <br>
     *         "traceRequest": "NEXT_HOP", <br>
     *         "filter": { <br>
     *         "hardTimeout": 0, <br>
     *         "idleTimeout": 0, <br>
     *         "srcIp": "203.0.113.11", <br>
     *         "destIp": "203.0.113.13", <br>
     *         "inPort": 1, <br>
     *         "cookieId": 1, <br>
     *         "flowPriority": 1 <br>
     *         }, <br>
     *         "transit": [ <br>
     *         { <br>
     *         "state": "FORWARD", <br>
     *         "trafficSent": 0, <br>
     *         "firstHop": false, <br>
     *         "connectionPoint": "00EEEEEEEEEEEEEE/0012" <br>
     *         }, <br>
     *         { <br>
     *         "state": "FORWARD", <br>
     *         "trafficSent": 6000000, <br>
     *         "firstHop": false, <br>
     *         "connectionPoint": "00EEEEEEEEEEEEEE/0005" <br>
     *         }, <br>
     *         { <br>
     *         "state": "FORWARD", <br>
     *         "trafficSent": 6000000, <br>
     *         "firstHop": false, <br>
     *         "connectionPoint": "00AAAAAAAAAAAAAA/0000" <br>
     *         } <br>
     *         ], <br>
     *         "errors": "<br>
     *         </code></pre>
     *         </br>
     *
     */
    public TracerResponse nextHop(final long id, final String sid) {
        log.debug("nexthop traceid {} sid {}", id, sid);
        VisualizerNodeVistor nv = traceRequestMap.get(id);
        if (nv == null) {
            throw new NotFoundException("Trace Id does not exists");
        }
        // A null sid, or the current next-hop switch, just returns the current response. A
        // different switch restarts the trace unless it is in progress.
        if (sid != null && !nv.nextHopSwitch().equals(sid)) {
            if (nv.status().equals(Tracer.TRACESTATUS.INPROGRESS)) {
                throw new UnsupportedOperationException("concurrent trace not supported");
            }
            // The start switch is set before queuing, so HopVistor visits from the new switch.
            nv.startFrom(sid);
            requestQueue.add(nv);
            return nv.traceResponse();
        }
        return nv.traceResponse();
    }

    Node startHop(final Filter ft) {
        Node src = null;
        Set<Node> nodeSet = nvTm.nodeService().getNodes(ft.srcIp());
        // Takes the first node with this IP, or null if none. When several match, the set's
        // iteration order decides.
        if (nodeSet.iterator().hasNext()) {
            src = nodeSet.iterator().next();
        }
        return src;
    }

    Node endHop(final Filter ft) {

        Node dst = null;

        Set<Node> nodeSet = nvTm.nodeService().getNodes(ft.destIp());

        if (nodeSet.iterator().hasNext()) {
            dst = nodeSet.iterator().next();
        }
        return dst;
    }

    NetworkVisualizerTopologyManager topoMgr() {
        return nvTm;
    }
    /**
     * Install monitoring flows on the switches involved in src host.
     *
     * @param ft
     *            Filter which contains the source dst ip
     * @param elementId
     *            switch id where flow need to install
     * @param analyze
     *            flow installer for path discovery or path analyzer.
     * @return true if the flows were installed
     */

    boolean installFlows(final Filter ft, final ElementId elementId, final boolean analyze) {
        log.info("installing flow {} ,{}", elementId, ft);
        HashSet<Filter> filterSet = new HashSet<Filter>();
        IpAddress switchIp = nvTm.grabHostSwitchIp(elementId);
        if (switchIp == null) {
            return false;
        }
        filterSet.add(ft);
        TopologyConfig tc = nvTm.getTopologyConfigDetails();
        Filter backup = null;
        // A backup flow is added only for discovery with a hard timeout under 25. It uses the
        // configured cookie, five times the timeouts and one lower priority, e.g. timeouts 2/2 at
        // priority 10 give 10/10 at priority 9.
        if (!analyze && ft.hardTimeout() < 25) {
            // A non-numeric cookie config throws here, outside the try below, and reaches the
            // caller.
            backup = new MonitorFilter(ft.srcIp(), ft.destIp(), ft.inPort(), Integer.parseInt(tc.cookieIdRange()),
                    ft.hardTimeout() * 5, ft.idleTimeout() * 5, ft.flowPriority() - 1);
            filterSet.add(backup);
        }
        DeviceMonitorConfig dev =
                new RawDeviceMonitorConfig(DataPathId.valueOf(elementId.toString()), switchIp, null, filterSet);
        try {
            topoMgr().nvDeviceService().setTracker(dev);
            // Success means only that setTracker returned. Every exception it throws maps to
            // false.
            return true;
        } catch (DeviceNotSupportedException e) {
            log.error("failure while installing flow {}", e);
            return false;
        } catch (AuthenticationFailureException e) {
            log.error("failure while installing flow {}", e);
            return false;
        } catch (Exception e) {
            log.error("failure while installing flow {}", e);
            return false;
        }
    }

    boolean isPathVisibilityFlow(final long id) {
        // The config is read and parsed on each call. Only the single configured cookie value
        // counts as a path tracer flow.
        if (id == Integer.parseInt(topoMgr().getTopologyConfigDetails().cookieIdRange())) {
            return true;
        } else {
            return false;
        }
    }

    long getMonitoringId(final String key) {
        // Unboxing throws NullPointerException when the pair is not registered.
        return activeMonitoringSession.get(key);
    }

    /**
     * Hop visitor which initaites the inbound hop analysis for queued requests.
     *
     */
    class HopVistor implements Runnable {
        @Override
        public void run() {
            log.info("initiated Hopmonitor thread");
            while (isActive && !Thread.currentThread().isInterrupted()) {
                try {

                    VisualizerNodeVistor nv = requestQueue.poll(5, TimeUnit.SECONDS);
                    if (nv != null) {
                        log.info("iniltiated pciked  reques {} ", nv);
                        // NEXT_HOP requests resume from the stored next-hop switch, while others
                        // start a full visit.
                        if (nv.req().type().equals(Tracer.TRACEREQ_TYPE.NEXT_HOP)) {
                            nv.visit(nv.nextHopSwitch());
                        } else {
                            nv.visit();
                        }
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    log.error("Execption :HopVistor {}", e.getMessage());
                }
            }
        }
    }

    /**
     * deploys flows asynchronously on the flow pusher pool.
     *
     */
    void deployAsyncFlows(final MonitorFilter ft, final ElementId id, final boolean analyze) {
        // Runs on flowPusher, whose free threads are shared with the long-running PathAnalyzer.
        flowPusher.submit(new FlowDeployer(ft, id, analyze));
    }

    class FlowDeployer implements Runnable {
        MonitorFilter ft;
        ElementId id;
        boolean analyze;

        public FlowDeployer(final MonitorFilter filter, final ElementId id, final boolean analyze) {
            ft = filter;
            this.id = id;
            this.analyze = analyze;
        }

        @Override
        public void run() {
           try {
            if (!installFlows(ft, id, analyze)) {
                throw new IllegalStateException("flow not installed on " + id);
            }
           } catch (Exception ex) {
            // Any failure, thrown or refused, reports this hop to the trace's path stats with zero
            // packets.
            ConnectionPoint cp = new DefaultConnectionPoint(id, InterfaceId.valueOf(ft.inPort()));
            VisualizerNodeVistor nv = getNodeVisitor(getMonitoringId(ft.srcIp().toString() + "-" + ft.destIp().toString()));
            if (nv != null) {
               nv.updatePathStats(cp, 0);
            }
        }
        }
    }
    /**
     * Path analyzer which picks queued requests and analyzes their discovered path.
     *
     */
    class PathAnalyzer implements Runnable {
        @Override
        public void run() {
            log.info("initiated Hopmonitor thread");
            while (isActive && !Thread.currentThread().isInterrupted()) {
                try {
                    VisualizerNodeVistor nv = analyzerQueue.poll(5, TimeUnit.SECONDS);
                    if (nv != null) {
                        log.info("picked  reques {} for analysis", nv);
                        nv.analyzePath();
                    }
                } catch (InterruptedException e) {
                    log.error("Execption :InterruptedException");
                    Thread.currentThread().interrupt();
                } catch (Exception ex) {
                    log.error("Execption :PathAnalyzer");
                }
            }
        }
    }

    /**
     * Returns null for an id that is not registered.
     */
    public VisualizerNodeVistor getNodeVisitor(long cookie) {
        return traceRequestMap.get(cookie);
    }

    /**
     * Retrive all the Requests.
     *
     * @return set of requests .
     */
    public Set<TracerRequest> request() {
        // Copies into a new set, so later registry changes do not affect the result.
        Set<TracerRequest> requestSet = new HashSet<TracerRequest>();
        Iterator<VisualizerNodeVistor> nvIter = traceRequestMap.values().iterator();
        while (nvIter.hasNext()) {
            requestSet.add(nvIter.next().req());
        }
        return requestSet;
    }
    /**
     *
     * Need trace status for registerationId and should be equal to COMPLETE to start pathstats
     * API {@link VisualizerNodeVistor}
     *
     * @param id
     *            Is the Registration identifier
     * @return the trace response, now in ANALYZING state
     *
     * Compute the stats on path trace and summarize.
     *
     */
    synchronized TracerResponse analyzePath(final long id) {
        log.info("analyzing  traceid {} ", id);
        VisualizerNodeVistor nv = traceRequestMap.get(id);
        if (nv == null) {
            throw new NotFoundException("Trace Id does not exists");
        }
        // Only a completed discovery may be analyzed.
        if (nv.traceResponse().status() != Tracer.TRACESTATUS.COMPLETE) {
            throw new UnsupportedOperationException("operation not permitted ,Path not yet discovered");
        }
        if (nv.traceResponse().status() == Tracer.TRACESTATUS.ANALYZING) {
            throw new UnsupportedOperationException("operation not permitted ,analysis in progress");
        }
        if (nv.req().type() != Tracer.TRACEREQ_TYPE.PATH_DISCOVER) {
            throw new UnsupportedOperationException("operation not permitted ,for next hop");
        }
        // The status is set before queuing, so a repeated call fails the COMPLETE check above.
        nv.traceResponse().status(Tracer.TRACESTATUS.ANALYZING);
        analyzerQueue.add(nv);
        return nv.traceResponse();
    }
    /**
     * clear all registered traces and reset the counters
     *
     *
     */
    public void resetPathDiscovery() {
        synchronized (this) {
            traceRequestMap.clear();
            activeMonitoringSession.clear();
            // The pool is cleared before refilling so it holds each of the five ids exactly once.
            traceIdentifierQueue.clear();
            resetCounters();
        }
    }
    /**
     * Cleanup the backup rules.
     *
     * @param cp
     *        connection point
     * @param nv
     *        nodevistor
     * @return
     *       status of removal
     */
    public boolean removeBackupFlows(final ConnectionPoint cp, VisualizerNodeVistor nv) {
        log.info("removing flow {} ,{}", cp.elementId(), nv.req().filter());

        ElementId elementId = cp.elementId();
        HashSet<Filter> filterSet = new HashSet<Filter>();
        IpAddress switchIp = nvTm.grabHostSwitchIp(cp.elementId());
        if (switchIp == null) {
            return false;
        }
        Filter ft = nv.req().filter();

        // The backup filter is rebuilt with the same five-times timeout and one-lower priority
        // derivation as installFlows, from the request's filter.
        Filter backup = new MonitorFilter(ft.srcIp(), ft.destIp(), ft.inPort(), ft.cookieId(), ft.hardTimeout() * 5,
                    ft.idleTimeout() * 5, ft.flowPriority() - 1);
        filterSet.add(backup);

        DeviceMonitorConfig dev =
                new RawDeviceMonitorConfig(DataPathId.valueOf(elementId.toString()), switchIp, null, filterSet);
        try {
            // Success means only that unSetTracker returned. Every exception it throws maps to
            // false.
            topoMgr().nvDeviceService().unSetTracker(dev);
            return true;
        } catch (DeviceNotSupportedException e) {
            log.error("failure while installing flow {}", e);
            return false;
        } catch (AuthenticationFailureException e) {
            log.error("failure while installing flow {}", e);
            return false;
        } catch (Exception e) {
            log.error("failure while installing flow {}", e);
            return false;
        }
    }

}
