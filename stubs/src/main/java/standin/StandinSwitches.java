// Stand-in for the switches behind the device service (devices, which cannot be had here): each monitor flow
// set on a switch stays until it is taken off or its hard timeout runs out; then the switch reports it to the
// controller's flow listeners with the packets it matched from the traffic set for its host pair, which takes
// every shortest path.
package standin;

import com.hp.mvisor.adm.dm.MvDeviceService;
import com.hp.mvisor.common.config.DeviceMonitorConfig;
import com.hp.mvisor.common.config.Filter;
import com.hp.mvisor.common.exception.dm.DeviceNotSupportedException;
import com.hp.of.ctl.flow.FlowEvent;
import com.hp.of.ctl.flow.FlowEventType;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.MFieldBasicBigPort;
import com.hp.of.lib.match.MFieldBasicIp;
import com.hp.of.lib.match.Match;
import com.hp.of.lib.match.MatchField;
import com.hp.of.lib.match.OxmBasicFieldType;
import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.DefaultConnectionPoint;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.ElementId;
import com.hp.sdn.model.InterfaceId;
import com.hp.sdn.model.Link;
import com.hp.sdn.model.Node;
import com.hp.util.ip.IpAddress;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The switches stand-in, behind MvDeviceService.
 */
public class StandinSwitches implements MvDeviceService {

    private final StandinController controller;
    private final Map<String, Long> traffic = new ConcurrentHashMap<>();
    private final Map<Flow, ScheduledFuture<?>> flows = new ConcurrentHashMap<>();
    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "standin-switches");
        t.setDaemon(true);
        return t;
    });

    /**
     * A flow on one switch.
     */
    private static final class Flow {
        private final DataPathId dpid;
        private final Filter filter;

        Flow(DataPathId dpid, Filter filter) {
            this.dpid = dpid;
            this.filter = filter;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Flow && ((Flow) o).dpid.equals(dpid) && ((Flow) o).filter.equals(filter);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dpid, filter);
        }
    }

    /**
     * Creates the switches of the controller.
     */
    public StandinSwitches(StandinController controller) {
        this.controller = controller;
    }

    /**
     * Sets the traffic from one host to another, in packets a second; 0 stops it.
     */
    public void setTraffic(String srcIp, String dstIp, long packetsPerSecond) {
        traffic.put(IpAddress.valueOf(srcIp) + "-" + IpAddress.valueOf(dstIp), packetsPerSecond);
    }

    @Override
    public void setTracker(DeviceMonitorConfig config) throws DeviceNotSupportedException {
        if (controller.getDevice(config.dpid()) == null) {
            throw new DeviceNotSupportedException("Unknown switch " + config.dpid());
        }
        for (Filter f : config.filters()) {
            Flow flow = new Flow(config.dpid(), f);
            // A hard timeout of 0 schedules the expiry at once in this stub, whereas an OpenFlow
            // switch treats a hard timeout of 0 as none and keeps the flow until it is deleted.
            ScheduledFuture<?> old = flows.put(flow,
                    clock.schedule(() -> expire(flow), f.hardTimeout(), TimeUnit.SECONDS));
            if (old != null) {
                old.cancel(false);
            }
        }
    }

    @Override
    public void unSetTracker(DeviceMonitorConfig config) {
        for (Iterator<Map.Entry<Flow, ScheduledFuture<?>>> it = flows.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Flow, ScheduledFuture<?>> e = it.next();
            Filter on = e.getKey().filter;
            for (Filter f : config.filters()) {
                if (e.getKey().dpid.equals(config.dpid()) && on.srcIp().equals(f.srcIp())
                        && on.destIp().equals(f.destIp()) && on.flowPriority() == f.flowPriority()
                        && (f.inPort() == null || f.inPort().equals(on.inPort()))) {
                    e.getValue().cancel(false);
                    it.remove();
                    break;
                }
            }
        }
    }

    private void expire(Flow flow) {
        if (flows.remove(flow) == null) {
            return;
        }
        Filter f = flow.filter;
        Long rate = traffic.get(f.srcIp() + "-" + f.destIp());
        ConnectionPoint at = new DefaultConnectionPoint(DeviceId.valueOf(flow.dpid),
                f.inPort() == null ? null : InterfaceId.valueOf(f.inPort()));
        // An OpenFlow switch reports the packets the flow actually matched, but this stub reports
        // the set rate times the whole hard timeout, so 10 packets a second with a 30 second
        // timeout gives 300. It reports 0 when no traffic is set for the pair or the flow's switch
        // port is not on any shortest path, and the rate is read only at expiry, so a change made
        // mid-flow counts for the whole timeout.
        long packets = rate != null && route(f.srcIp(), f.destIp()).contains(at) ? rate * f.hardTimeout() : 0;
        List<MatchField> fields = Arrays.asList(new MFieldBasicBigPort(OxmBasicFieldType.IN_PORT, f.inPort()),
                new MFieldBasicIp(OxmBasicFieldType.IPV4_SRC, f.srcIp()),
                new MFieldBasicIp(OxmBasicFieldType.IPV4_DST, f.destIp()));
        controller.sendFlowEvent(new FlowEvent(FlowEventType.FLOW_REMOVED, flow.dpid,
                new FlowEvent.FlowRemoved(f.cookieId(), f.flowPriority(), packets, new Match(fields))));
    }

    /**
     * Returns the switch ports where the traffic enters each switch on any shortest path over the held links,
     * from the source host's switch to the destination host's, as switches spread a host pair's traffic over
     * equal-cost paths; empty when either host or a path is missing.
     */
    private Set<ConnectionPoint> route(IpAddress srcIp, IpAddress dstIp) {
        Iterator<Node> src = controller.getNodes(srcIp).iterator();
        Iterator<Node> dst = controller.getNodes(dstIp).iterator();
        if (!src.hasNext() || !dst.hasNext()) {
            return Collections.emptySet();
        }
        Node from = src.next();
        ElementId target = dst.next().location().elementId();
        Map<ElementId, Integer> depth = new HashMap<>();
        Map<ElementId, List<Link>> cameBy = new HashMap<>();
        Deque<ElementId> queue = new ArrayDeque<>();
        queue.add(from.location().elementId());
        depth.put(from.location().elementId(), 0);
        while (!queue.isEmpty()) {
            ElementId at = queue.remove();
            for (Link l : controller.getLinksFrom((DeviceId) at)) {
                ElementId to = l.dst().elementId();
                if (!depth.containsKey(to)) {
                    depth.put(to, depth.get(at) + 1);
                    queue.add(to);
                }
                if (depth.get(to) == depth.get(at) + 1) {
                    cameBy.computeIfAbsent(to, k -> new ArrayList<>()).add(l);
                }
            }
        }
        if (!depth.containsKey(target)) {
            return Collections.emptySet();
        }
        Set<ConnectionPoint> hops = new HashSet<>();
        hops.add(new DefaultConnectionPoint(from.location().elementId(), from.location().interfaceId()));
        Deque<ElementId> back = new ArrayDeque<>(Collections.singleton(target));
        while (!back.isEmpty()) {
            for (Link l : cameBy.getOrDefault(back.remove(), Collections.emptyList())) {
                if (hops.add(l.dst())) {
                    back.add(l.src().elementId());
                }
            }
        }
        return hops;
    }
}
