package com.hp.mvisor.adm.topo.impl;

import com.hp.mvisor.common.pathtracer.Tracer;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.of.ctl.flow.FlowEvent;
import com.hp.of.ctl.flow.FlowEventType;
import com.hp.of.ctl.flow.FlowListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.MFieldBasicBigPort;
import com.hp.of.lib.match.MFieldBasicIp;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchField;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.DefaultConnectionPoint;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.InterfaceId;
import com.hp.util.ip.BigPortNumber;

import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Flow state manager will be used out of band flowrmoved messages to provide additional info on
 * flow tracing
 *
 *
 */
public class NVFlowStateManager implements FlowListener {
    /**
    * logging for Path trace stats.
    */
    static final Logger log = MvisorLog.PATHTRACE.getLogger();
    /**
     * Filled by event() on the listener thread and drained by FlowEventProcessor. The deque is
     * unbounded, so add() never blocks the caller.
     */
    private BlockingDeque<FlowEvent> FlowEventQueue = new LinkedBlockingDeque<FlowEvent>();
    /**
     * Filled by updateHops once a master flow hit is accepted, and drained by
     * BackFlowCleanerProcessor, which removes the backup flow at that connection point.
     */
    private BlockingDeque<BackCleanerParameters> FlowCleanerQueue =
                        new LinkedBlockingDeque<BackCleanerParameters>();
    private NVPathTracer nvp = null;
    private ExecutorService es = null;
    /**
     * Both worker loops read this between polls, so clearing it stops them within about one 5
     * second poll.
     */
    volatile boolean isActive = true;
    /**
     * Set false for each matching FLOW_REMOVED, and set true by each worker pass and at the end of
     * updateHops.
     */
    boolean eventProcessed = false;

    /**
     *
     * @return boolean true if event is processed
     */
    boolean eventProccessed() {
        return eventProcessed;
    }
    /**
     *
     * @param nvPathTracer
     *       path tracer
     * @param flowEventProcessor
     *      Flow event executor
     * start the event processor
     */
    public NVFlowStateManager(final NVPathTracer nvPathTracer, final ExecutorService flowEventProcessor) {
        es = flowEventProcessor;
        nvp = nvPathTracer;
        // Each worker holds one executor thread until shutdown or interrupt, so the executor needs
        // at least two threads for both loops to run.
        es.submit(new FlowEventProcessor());
        es.submit(new BackFlowCleanerProcessor());
    }

    @Override
    public void event(final FlowEvent event) {
        log.debug("staeted flow monitor {} {}", event.type(), FlowEventType.FLOW_REMOVED);
        if (event.type() == FlowEventType.FLOW_REMOVED) {
            eventProcessed = false;
            log.debug("got inside check for Flow removed");
            // The cookie marks flows installed by the path tracer. Only those reach the queue;
            // every other removal and event type is dropped.
            long id = event.flowRemoved().getCookie();
            log.debug("flow removed {}", event.flowRemoved().toDebugString());
            if (nvp.isPathVisibilityFlow(id)) {
                log.debug("pushing  event to the queue for processing");
                FlowEventQueue.add(event);
            }
        }
    }

    void shutdown() {
        // Only clears the flag. Events still queued when the loops exit are never processed.
        isActive = false;
    }

    /**
     * verifies path tracer purge event and will result in change in link status if path
     * is impacted.it updates information on current packet count in interested path.
     *
     */
    class FlowEventProcessor implements Runnable {
        @Override
        public void run() {
            while (isActive && !Thread.currentThread().isInterrupted()) {
                try {
                    eventProcessed = true;
                    log.debug("waiting for flow removed event");
                    // The timed poll lets the loop recheck isActive instead of blocking forever on
                    // an empty queue.
                    FlowEvent event = FlowEventQueue.poll(5, TimeUnit.SECONDS);
                    if (event != null) {
                        flowEventProcessor(event);

                    }
                } catch (InterruptedException e) {
                    log.error("Exception :InterruptedException");
                    // Restoring the interrupt flag ends the loop at the next while check.
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    // Any other failure, including a trace that has since been unregistered, is
                    // logged and the loop keeps running.
                    log.error("exception {}", e.getMessage());
                }
            }
        }
    }
    /**
     * Due to timing failure master and cleaner flow can trigger in arbitrary order and can cause
     * discrenpency in master slave data collection.oly defense here is to mock the retry flow which is used
     * for path discovery , if packet count is > 0.
     *
     */
    class BackFlowCleanerProcessor implements Runnable {
        @Override
        public void run() {
            while (isActive && !Thread.currentThread().isInterrupted()) {
                try {
                    eventProcessed = true;
                    log.debug("waiting for flow removed event");
                    BackCleanerParameters data = FlowCleanerQueue.poll(5, TimeUnit.SECONDS);
                    if (data != null) {
                        // The constructor order (visitor, cp) is swapped here to match
                        // removeBackupFlows(cp, nv).
                        nvp.removeBackupFlows(data.connectionPoint(), data.visitor());
                        log.debug("done with event parsing");
                    }
                } catch (InterruptedException e) {
                    log.error("exception {}", e.getMessage());
                    Thread.currentThread().interrupt();
                } catch (Exception e) {
                    log.error("exception {}", e.getMessage());
                }
            }
        }
    }

    /**
     * Update hop information on the trace visitor and queues remove flows to for cleanup.
     *
     * @param dpid
     *        device identifier
     * @param cookie
     *       flow cookie id to identify the path trace
     * @param pktCount
     * packet count
     * @param portnumber
     * bid port number
     * @param priority
     *      flow priority
     *
     */
    public void  updateHops(final DataPathId dpid, final long cookie, final long pktCount, final long portnumber,
                     final int priority) {
        ConnectionPoint cp = new DefaultConnectionPoint(DeviceId.valueOf(dpid), InterfaceId.valueOf(BigPortNumber.valueOf(portnumber)));
        VisualizerNodeVistor nv = nvp.getNodeVisitor(cookie);
        if (nv.status() == Tracer.TRACESTATUS.INPROGRESS) {
            log.debug("flow mocked priority {}", priority);
            // A master flow hit counts only when the priority equals the request priority and at
            // least one packet matched.
            if (pktCount > 0 && priority == nv.req().filter().flowPriority()) {

                // Acking before update lets a later backup flow hit at the same connection point
                // be skipped below.
                nv.updateAckList(cp);
                nv.update(cp, pktCount);

                FlowCleanerQueue.add(new BackCleanerParameters(nv, cp));
            //retry as packet confirm that its a path packet from src to dst
           } else if (priority == (nv.req().filter().flowPriority() - 1)) {
            log.debug("paccket count {} for cp {}", pktCount, cp);
            Set<ConnectionPoint> ackSet = nv.ackSet();
            log.debug("check for cp {} result {}", cp, ackSet.contains(cp));
            if (!ackSet.contains(cp)) {
                log.debug("invoking update as retry flow hit for cp {} , nv {}", cp, nv);
                nv.update(cp, pktCount);
            } else {
                log.debug("no need to invokeupdate as master has already flow hit for cp {} , nv {}", cp, nv);
            }
        }
        } else if (nv.status() == Tracer.TRACESTATUS.ANALYZING && priority != (nv.req().filter().flowPriority() - 1)) {
            nv.updatePathStats(cp, pktCount);
        }
        eventProcessed = true;
    }

    /**
     * Update hop information on the trace visitor and queues remove flows to for cleanup.
     *
     * @param event
     *        flow event
     *
     */
    public void flowEventProcessor(final FlowEvent event) {
        long portnumber = 0;
        long pktCount = event.flowRemoved().getPacketCount();
        log.debug("received packet {}", pktCount);
        MFieldBasicBigPort bigPort = null;
        String skey = null;
        String dkey = null;
        Match m = event.flowRemoved().getMatch();
        // The casts assume that IN_PORT fields are MFieldBasicBigPort and that IPv4 fields are
        // MFieldBasicIp.
        for (MatchField mf : m.getMatchFields()) {
            if (mf.getFieldType() == OxmBasicFieldType.IN_PORT) {
                bigPort = (MFieldBasicBigPort) mf;
                portnumber = bigPort.getPort().toLong();
            }
            if (mf.getFieldType().equals(OxmBasicFieldType.IPV4_SRC)) {
                MFieldBasicIp ip = (MFieldBasicIp) mf;
                skey = ip.getIpAddress().toString();
            }
            if (mf.getFieldType().equals(OxmBasicFieldType.IPV4_DST)) {
                MFieldBasicIp ip = (MFieldBasicIp) mf;
                dkey = ip.getIpAddress().toString();
            }
        }
        // Flows that do not match on all of in-port, IPv4 source and IPv4 destination are ignored.
        if (skey == null || dkey == null || bigPort == null) {
            return;
        }
        // Builds the same "src-dst" key as registerRequest. The stored value is the trace id,
        // which getNodeVisitor looks up.
        long id = nvp.getMonitoringId(skey + "-" + dkey);
        updateHops(event.dpid(), id, pktCount, portnumber, event.flowRemoved().getPriority());
        log.debug("done with event parsing");
    }

    /**
     * Pairs a visitor with the connection point whose backup flow is to be removed.
     */
    static class BackCleanerParameters {
        private VisualizerNodeVistor nv;
        private ConnectionPoint cp;

        public BackCleanerParameters(final VisualizerNodeVistor nv, final ConnectionPoint cp) {
            this.nv = nv;
            this.cp = cp;
        }

        public VisualizerNodeVistor visitor() {
            return nv;
        }

        public ConnectionPoint connectionPoint() {
            return cp;
        }

    }

}
