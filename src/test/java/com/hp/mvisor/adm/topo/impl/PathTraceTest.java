/*
 * Exercises the manager's path tracer on switches s1, s2 and s3 in a line, with H1 on s1 port 1
 * and H3 on s3 port 2. Each test sets traffic through Start's switches and registers a trace by
 * source and destination IP. It then waits for the status to leave its passing states and compares
 * the paths as strings. Discovery, next-hop stepping, per-link analysis, refusals, id reuse and
 * abandonment on topology changes are covered.
 */
package com.hp.mvisor.adm.topo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.api.NotFoundException;
import com.hp.mvisor.common.pathtracer.TracePath;
import com.hp.mvisor.common.pathtracer.Tracer.TRACEREQ_TYPE;
import com.hp.mvisor.common.pathtracer.Tracer.TRACESTATUS;
import com.hp.mvisor.common.pathtracer.TracerResponse;
import com.hp.mvisor.misc.admin.TopologyConfigDTO;
import com.hp.mvisor.misc.config.MonitorFilter;
import com.hp.mvisor.misc.pathtracer.TracerRequestDTO;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.Link;
import com.hp.sdn.model.Node;
import com.hp.util.ip.IpAddress;
import com.hp.util.json.JSON;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import standin.Start;

/**
 * Path discovery, next hop, path analysis and trace end, on three switches in a line with a
 * host at each end, traced through the manager as the start joins it.
 */
public class PathTraceTest {

    private static final String H1 = "203.0.113.1";
    private static final String H3 = "203.0.113.3";

    /**
     * JUnit 4 builds a new instance for each test method, so every test gets its own Start and
     * topology.
     */
    private final Start host = new Start();
    private NetworkVisualizerTopologyManager manager;
    private Device s1;
    private Device s2;
    private Device s3;
    private Node h1;

    @Before
    public void start() throws Exception {
        s1 = host.controller.addSwitch("0000000000000001", "127.0.0.11");
        s2 = host.controller.addSwitch("0000000000000002", "127.0.0.12");
        s3 = host.controller.addSwitch("0000000000000003", "127.0.0.13");
        // Links are s1 port 2 to s2 port 1 and s2 port 2 to s3 port 1; the expected hop strings
        // below use these ports.
        host.controller.addLink(s1, 2, s2, 1);
        host.controller.addLink(s2, 2, s3, 1);
        h1 = host.controller.addHost(H1, "00:00:00:00:01:01", 0, s1, 1);
        host.controller.addHost(H3, "00:00:00:00:03:03", 0, s3, 2);
        // The topology is built before start so the manager loads it at start rather than through
        // events.
        manager = host.start();
        // Sets the interval and analyze duration to 1, below the defaults 2 and 10 that
        // TopologyConfigTest checks.
        manager.addTopologyConfigDetails(JSON.fromJson(
                "{\"tracceInterval\":1,\"priority\":1000,\"analyzeDuration\":1,\"cookieIdRange\":\"4096\"}",
                TopologyConfigDTO.class));
    }

    /**
     * The four numeric filter fields are zero and the request's last two arguments are null and 0.
     * A refused request throws UnsupportedOperationException out of this method, which refusals
     * relies on.
     */
    private long register(String src, String dst, TRACEREQ_TYPE type) {
        return manager.registerRequest(new TracerRequestDTO(new MonitorFilter(IpAddress.valueOf(src),
                IpAddress.valueOf(dst), 0, 0, 0, 0), type, null, 0)).traceIdentifier();
    }

    /**
     * The wait continues while the status equals any of passing, and ends at once if none are
     * given. It polls the response fetched once here, so it relies on that object's status
     * changing; a fresh response is fetched afterwards.
     */
    private TracerResponse awaitEnd(long id, TRACESTATUS... passing) throws InterruptedException {
        TracerResponse trace = manager.path(id, null);
        Await.until("trace end", () -> {
            for (TRACESTATUS s : passing) {
                if (trace.status() == s) {
                    return false;
                }
            }
            return true;
        });
        return manager.path(id, null);
    }

    /**
     * Renders each path as its status, a space and its link list, for example "COMPLETE [hop,
     * hop]".
     */
    private static List<String> links(TracerResponse trace) {
        List<String> paths = new ArrayList<>();
        for (TracePath p : trace.path()) {
            paths.add(p.status() + " " + p.path().links());
        }
        return paths;
    }

    /**
     * Builds the text a DIRECT link is expected to print inside links(), from device ids and
     * ports, for example hop(s1, 2, s2, 1) for the s1-to-s2 cable.
     */
    private String hop(Device a, int pa, Device b, int pb) {
        return a.id() + "/" + pa + "->" + b.id() + "/" + pb + "(DIRECT)";
    }

    @Test
    public void discoveryFollowsTheTraffic() throws Exception {
        // 50 is the traffic count; analysisCountsThePacketsOfEachLink expects it back as each
        // link's packet count.
        host.switches.setTraffic(H1, H3, 50);
        long id = register(H1, H3, TRACEREQ_TYPE.PATH_DISCOVER);
        assertEquals(TRACESTATUS.COMPLETE, awaitEnd(id, TRACESTATUS.INPROGRESS).status());
        assertEquals("[COMPLETE [" + hop(s1, 2, s2, 1) + ", " + hop(s2, 2, s3, 1) + "]]",
                links(manager.path(id, null)).toString());
        // Only this one request is registered, so the list size is 1 and lookup by id returns it.
        assertEquals(1, manager.request().size());
        assertEquals(id, manager.request(id).traceIdentifier());
    }

    @Test
    public void discoveryLeavesTheBranchTheTrafficDoesNotTake() throws Exception {
        // s4 hangs off s2 port 3 but carries no traffic, so the discovered path must not include
        // it.
        Device s4 = host.controller.addSwitch("0000000000000004", "127.0.0.14");
        host.controller.addLink(s2, 3, s4, 1);
        host.switches.setTraffic(H1, H3, 50);
        long id = register(H1, H3, TRACEREQ_TYPE.PATH_DISCOVER);
        TracerResponse trace = awaitEnd(id, TRACESTATUS.INPROGRESS);
        assertEquals(TRACESTATUS.COMPLETE, trace.status());
        assertEquals("[COMPLETE [" + hop(s1, 2, s2, 1) + ", " + hop(s2, 2, s3, 1) + "]]", links(trace).toString());
    }

    @Test
    public void aForkIntoTheDestinationCompletes() throws Exception {
        // A second cable from s2 port 3 to s3 port 3 gives two routes into the destination switch,
        // each expected as its own COMPLETE path.
        host.controller.addLink(s2, 3, s3, 3);
        host.switches.setTraffic(H1, H3, 50);
        long id = register(H1, H3, TRACEREQ_TYPE.PATH_DISCOVER);
        TracerResponse trace = awaitEnd(id, TRACESTATUS.INPROGRESS);
        assertEquals(TRACESTATUS.COMPLETE, trace.status());
        // Paths are sorted because their order is not fixed. The strings share the s1 hop and
        // first differ at s2 port 2 versus 3, so the port-2 path sorts first.
        assertEquals("[COMPLETE [" + hop(s1, 2, s2, 1) + ", " + hop(s2, 2, s3, 1) + "], COMPLETE ["
                + hop(s1, 2, s2, 1) + ", " + hop(s2, 3, s3, 3) + "]]", sorted(links(trace)));
    }

    @Test
    public void pathsMeetingAtASwitchAreBothFollowed() throws Exception {
        host.controller.addLink(s1, 3, s2, 3);
        host.switches.setTraffic(H1, H3, 50);
        long id = register(H1, H3, TRACEREQ_TYPE.PATH_DISCOVER);
        TracerResponse trace = awaitEnd(id, TRACESTATUS.INPROGRESS);
        assertEquals(TRACESTATUS.COMPLETE, trace.status());
        // Here the paths first differ at s1 port 2 versus 3, so the port-2 path sorts first.
        assertEquals("[COMPLETE [" + hop(s1, 2, s2, 1) + ", " + hop(s2, 2, s3, 1) + "], COMPLETE ["
                + hop(s1, 3, s2, 3) + ", " + hop(s2, 2, s3, 1) + "]]", sorted(links(trace)));
    }

    private static String sorted(List<String> paths) {
        // Sorts the caller's list in place.
        Collections.sort(paths);
        return paths.toString();
    }

    @Test
    public void noTrafficIsNoRoute() throws Exception {
        // No traffic is set, so the trace ends NOROUTE with no paths.
        long id = register(H1, H3, TRACEREQ_TYPE.PATH_DISCOVER);
        TracerResponse trace = awaitEnd(id, TRACESTATUS.INPROGRESS);
        assertEquals(TRACESTATUS.NOROUTE, trace.status());
        assertTrue(trace.path().isEmpty());
    }

    @Test
    public void refusals() throws Exception {
        long id = register(H1, H3, TRACEREQ_TYPE.PATH_DISCOVER);
        try {
            // Analysis is refused while the trace has not reached COMPLETE.
            manager.analyzePath(id);
            fail("analysis before COMPLETE");
        } catch (UnsupportedOperationException e) {
            // refused
        }
        try {
            // The same host pair is refused even with a different request type.
            register(H1, H3, TRACEREQ_TYPE.NEXT_HOP);
            fail("same host pair twice");
        } catch (UnsupportedOperationException e) {
            // refused
        }
        // i from 2 to 5 adds four traces to destinations .12 to .15, making five registered.
        for (int i = 2; i <= 5; i++) {
            register(H1, "203.0.113." + (10 + i), TRACEREQ_TYPE.PATH_DISCOVER);
        }
        try {
            // H3 to H1 is a new pair, so its refusal can only come from the count, which caps
            // traces at five.
            register(H3, H1, TRACEREQ_TYPE.PATH_DISCOVER);
            fail("sixth trace");
        } catch (UnsupportedOperationException e) {
            // refused
        }
        // Lambdas turn the four lookups by id 1 into Runnables for one loop. Catching
        // NotFoundException around run() compiles only because it is unchecked.
        for (Runnable unknown : new Runnable[] {() -> manager.request(1), () -> manager.path(1, null),
            () -> manager.analyzePath(1), () -> manager.unRegisterRequest(1)}) {
            try {
                unknown.run();
                fail("unknown id");
            } catch (NotFoundException e) {
                // refused
            }
        }
    }

    @Test
    public void nextHopGoesOneSwitchAtATime() throws Exception {
        host.switches.setTraffic(H1, H3, 50);
        // A NEXT_HOP trace reports only the first hop, s1 to s2.
        long id = register(H1, H3, TRACEREQ_TYPE.NEXT_HOP);
        TracerResponse trace = awaitEnd(id, TRACESTATUS.INPROGRESS);
        assertEquals(TRACESTATUS.COMPLETE, trace.status());
        assertEquals("[COMPLETE [" + hop(s1, 2, s2, 1) + "]]", links(trace).toString());

        // Passing s2's dpid asks for the next hop from s2. The assertion below reads the response
        // fetched earlier, so that object must be updated in place.
        manager.path(id, s2.dpid().toString());
        awaitEnd(id, TRACESTATUS.INPROGRESS);
        assertEquals("[COMPLETE [" + hop(s2, 2, s3, 1) + "]]", links(trace).toString());

        manager.path(id, s3.dpid().toString());
        // From s3, which holds H3, the trace reports DESTINATION instead of a hop.
        assertEquals(TRACESTATUS.DESTINATION, awaitEnd(id, TRACESTATUS.INPROGRESS).status());
    }

    @Test
    public void analysisCountsThePacketsOfEachLink() throws Exception {
        host.switches.setTraffic(H1, H3, 50);
        long id = register(H1, H3, TRACEREQ_TYPE.PATH_DISCOVER);
        awaitEnd(id, TRACESTATUS.INPROGRESS);
        // analyzePath returns right away in ANALYZING, and a second call is refused until the
        // analysis ends.
        assertEquals(TRACESTATUS.ANALYZING, manager.analyzePath(id).status());
        try {
            manager.analyzePath(id);
            fail("analysis in progress");
        } catch (UnsupportedOperationException e) {
            // refused
        }
        TracerResponse trace = awaitEnd(id, TRACESTATUS.ANALYZING);
        assertEquals(TRACESTATUS.ANALYZED, trace.status());
        TracePath path = trace.path().iterator().next();
        assertEquals(2, path.links().size());
        for (Link ln : path.links()) {
            // Both links of the line carry the 50 packets set by setTraffic.
            assertEquals(50, path.stats(ln).packetCount());
        }
    }

    @Test
    public void unregisterAndResetFreeTheIds() throws Exception {
        List<Long> ids = new ArrayList<>();
        // Five traces to .11 to .15 fill all five slots.
        for (int i = 1; i <= 5; i++) {
            ids.add(register(H1, "203.0.113." + (10 + i), TRACEREQ_TYPE.PATH_DISCOVER));
        }
        manager.unRegisterRequest(ids.get(2));
        assertEquals(4, manager.request().size());
        // Unregistering the third id frees a slot, and the next registration gets that same id
        // back; the cast picks assertEquals(long, long).
        assertEquals((long) ids.get(2), register(H3, H1, TRACEREQ_TYPE.PATH_DISCOVER));
        // Reset drops every request, so a registration succeeds again afterwards.
        manager.resetPathDiscovery();
        assertTrue(manager.request().isEmpty());
        register(H3, H1, TRACEREQ_TYPE.PATH_DISCOVER);
    }

    @Test
    public void aSwitchGoingOfflineAbandonsTheTrace() throws Exception {
        host.switches.setTraffic(H1, H3, 50);
        long id = register(H1, H3, TRACEREQ_TYPE.PATH_DISCOVER);
        // Waits for the first hop so the switch goes offline while a trace is under way.
        Await.until("first hop", () -> !manager.path(id, null).path().isEmpty());
        host.controller.setOnline(s1, false);
        assertEquals(TRACESTATUS.ABANDONED, awaitEnd(id, TRACESTATUS.INPROGRESS).status());
    }

    @Test
    public void aRemovedSwitchOrHostAbandonsTheTrace() throws Exception {
        host.switches.setTraffic(H1, H3, 50);
        long viaSwitch = register(H1, H3, TRACEREQ_TYPE.PATH_DISCOVER);
        Await.until("first hop", () -> !manager.path(viaSwitch, null).path().isEmpty());
        host.controller.removeDevice(s1);
        assertEquals(TRACESTATUS.ABANDONED, awaitEnd(viaSwitch, TRACESTATUS.INPROGRESS).status());

        // This trace starts after s1 was removed; removing H1, its destination, must then abandon
        // it.
        long viaHost = register(H3, H1, TRACEREQ_TYPE.PATH_DISCOVER);
        host.controller.removeHost(h1);
        assertEquals(TRACESTATUS.ABANDONED, awaitEnd(viaHost, TRACESTATUS.INPROGRESS).status());
    }
}
