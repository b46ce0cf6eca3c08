package com.hp.mvisor.adm.topo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.admin.dao.model.ConfigFilter;
import com.hp.mvisor.common.admin.TopologyConfig;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.common.pathtracer.Tracer;
import com.hp.mvisor.common.topo.GraphNode;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.admin.TopologyConfigDTO;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.MonitorFilter;
import com.hp.mvisor.misc.pathtracer.TracerRequestDTO;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.Node;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.json.JSON;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import standin.Start;

/** Start, the topology config row, captured nodes and per-user layouts through the manager. */
public class TopologyConfigTest {

    private static final String A = "203.0.113.1";
    private static final String B = "203.0.113.2";
    private static final String C = "203.0.113.3";

    private final Start host = new Start();
    private Device s1;
    private Device s2;

    @Before
    public void topology() {
        s1 = host.controller.addSwitch("0000000000000001", "127.0.0.11");
        s2 = host.controller.addSwitch("0000000000000002", "127.0.0.12");
        host.controller.addHost(A, "02:00:00:00:00:01", 0, s1, 1);
    }

    @Test
    public void startStoresTheConfigRowOnceAndLoadsTheTopology() throws Exception {
        NetworkVisualizerTopologyManager m = host.start();
        // Start writes one config row whose content is the JSON of a default TopologyConfigDTO.
        assertEquals(1, rows().size());
        assertEquals(JSON.toJson(new TopologyConfigDTO(), false), rows().get(0).content());
        // Three nodes: both switches and station A.
        assertEquals(3, m.getNodes().size());
        assertEquals(GraphNode.Type.STATION, m.getNode(A).type());
        m.addTopologyConfigDetails(config(5));
        // A second start on the same host must reuse the single row and read back the interval 5
        // saved by the first manager.
        NetworkVisualizerTopologyManager second = host.start();
        assertEquals(1, rows().size());
        assertEquals(5, second.getTopologyConfigDetails().tracceInterval());
        assertEquals(GraphNode.Type.SWITCH, second.getNode("0000000000000002").type());
    }

    @Test
    public void configIsReadUpdatedInPlaceAndResetClearingDiscoveredPaths() throws Exception {
        NetworkVisualizerTopologyManager m = host.start();
        // The row id is kept to prove that later saves and resets update this same row.
        Long id = rows().get(0).getId();
        // Defaults are interval 2, priority 1000, analyze duration 10 and cookie range "4096".
        assertConfig(m.getTopologyConfigDetails(), 2, 1000, 10, "4096");
        m.registerRequest(new TracerRequestDTO(new MonitorFilter(IpAddress.valueOf(A), IpAddress.valueOf(B),
                0, 0, 0, 0), Tracer.TRACEREQ_TYPE.PATH_DISCOVER, null, 0));
        assertEquals(1, m.request().size());
        // Saving a config also clears every registered trace request.
        m.addTopologyConfigDetails(config(3));
        assertTrue(m.request().isEmpty());
        assertEquals(1, rows().size());
        assertEquals(id, rows().get(0).getId());
        TopologyConfig readBack = m.getTopologyConfigDetails();
        assertConfig(readBack, 3, 2000, 20, "8192");
        m.resetTopologyConfigDetails();
        assertEquals(1, rows().size());
        assertConfig(m.getTopologyConfigDetails(), 2, 1000, 10, "4096");
        // A TopologyConfig read back earlier can be saved again and restores its values into the
        // same row.
        m.addTopologyConfigDetails(readBack);
        assertEquals(id, rows().get(0).getId());
        assertConfig(m.getTopologyConfigDetails(), 3, 2000, 20, "8192");
    }

    @Test
    public void capturedNodesInFullOnTheirSwitchElseByIdOnly() throws Exception {
        // B and C both sit on s2, and A and B get owners.
        host.controller.addHost(B, "02:00:00:00:00:02", 0, s2, 1);
        host.controller.addHost(C, "02:00:00:00:00:03", 0, s2, 2);
        host.endpoints.setOwner(A, "02:00:00:00:00:01", 0, "alice");
        host.endpoints.setOwner(B, "02:00:00:00:00:02", 0, "bob");
        // Filters target switch IPs. An ACTIVE filter on s1 by source A, a PARTIAL filter on s1 by
        // B's MAC, and an INACTIVE filter on s2 for C.
        host.dataStore.addFilter(filter(MonitorState.ACTIVE, "127.0.0.11", A, null));
        host.dataStore.addFilter(filter(MonitorState.PARTIAL, "127.0.0.11", null, "02:00:00:00:00:02"));
        host.dataStore.addFilter(filter(MonitorState.INACTIVE, "127.0.0.12", C, "02:00:00:00:00:03"));
        NetworkVisualizerTopologyManager m = host.start();
        Map<String, GraphNode> got = new HashMap<>();
        for (GraphNode n : m.getCapturedNodes()) {
            got.put(n.id(), n);
        }
        // Only A and B are captured, so the INACTIVE filter captures nothing.
        assertEquals(new HashSet<>(Arrays.asList(A, B)), got.keySet());
        assertEquals("alice", got.get(A).user());
        assertEquals(A, got.get(A).ip().toString());
        // B has an owner, but its filter names s1 while B sits on s2, so it comes back by id only,
        // with null user and ip.
        assertNull(got.get(B).user());
        assertNull(got.get(B).ip());
    }

    @Test
    public void capturedNodesLeaveOutAStationRemovedAfterItsMacChanged() throws Exception {
        // B is put on s1 port 2 so its filter's switch matches and it is captured at start.
        Node b = host.controller.addHost(B, "02:00:00:00:00:02", 0, s1, 2);
        host.dataStore.addFilter(filter(MonitorState.ACTIVE, "127.0.0.11", null, "02:00:00:00:00:02"));
        NetworkVisualizerTopologyManager m = host.start();
        assertEquals(1, m.getCapturedNodes().size());
        // The MAC changes first and the updated host is then removed, so the captured list must
        // drop B although the filter still names the old MAC.
        host.controller.removeHost(host.controller.updateHost(b, "02:00:00:00:00:22"));
        // Three nodes left: both switches and A.
        Await.until("B removed", () -> m.getNodes().size() == 3);
        assertTrue("removed station still captured by its old MAC: " + m.getCapturedNodes(),
                m.getCapturedNodes().isEmpty());
    }

    @Test
    public void nodeLayoutIsKeptPerUser() throws Exception {
        NetworkVisualizerTopologyManager m = host.start();
        // Layout files are named user + "_nodeLocation.txt" in Start.LAYOUT_FOLDER; the finally
        // block deletes the file whatever the outcome.
        File file = new File(Start.LAYOUT_FOLDER, "nvtest-ann_nodeLocation.txt");
        String layout = "[{\"id\":\"203.0.113.1\",\"x\":4}]";
        try {
            m.saveNodeLocation(layout, "nvtest-ann");
            assertTrue(file.exists());
            assertEquals(layout, m.getNodeLocation("nvtest-ann"));
            // A user with no saved file gets "[]".
            assertEquals("[]", m.getNodeLocation("nvtest-bob"));
            m.clearNodeLocation("nvtest-ann");
            assertFalse(file.exists());
            assertEquals("[]", m.getNodeLocation("nvtest-ann"));
        } finally {
            file.delete();
        }
    }

    @Test
    public void layoutUserNameLeavingTheFolderIsRefused() throws Exception {
        NetworkVisualizerTopologyManager m = host.start();
        // This file sits in the parent of the layout folder, where the name "../nvtest-out" would
        // point.
        File outside = new File(new File(Start.LAYOUT_FOLDER).getParentFile(), "nvtest-out_nodeLocation.txt");
        try {
            Files.write(outside.toPath(), "[9,9]".getBytes(StandardCharsets.UTF_8));
            // The save must leave the outside file's content unchanged, the read must give "[]",
            // and the clear must not delete it.
            m.saveNodeLocation("[1,2]", "../nvtest-out");
            assertEquals("[9,9]", new String(Files.readAllBytes(outside.toPath()), StandardCharsets.UTF_8));
            assertEquals("[]", m.getNodeLocation("../nvtest-out"));
            m.clearNodeLocation("../nvtest-out");
            assertTrue(outside.exists());
        } finally {
            outside.delete();
        }
    }

    private List<ConfigDTO> rows() {
        ConfigFilter filter = new ConfigFilter();
        // Selects only rows whose config type equals "topology".
        filter.setConfigTypeCondition(new EqualityCondition("topology", EqualityCondition.Mode.EQUAL));
        return host.dataStore.execute(host.dataStore.createFindConfigQuery(filter, null));
    }

    private static TopologyConfigDTO config(long interval) {
        // Only the interval varies; priority 2000, analyze duration 20 and cookie range "8192"
        // differ from every default, so assertConfig can tell the two apart.
        return JSON.fromJson("{\"tracceInterval\":" + interval
                + ",\"priority\":2000,\"analyzeDuration\":20,\"cookieIdRange\":\"8192\"}", TopologyConfigDTO.class);
    }

    private static void assertConfig(TopologyConfig c, long interval, long priority, long analyze, String cookie) {
        assertEquals(interval, c.tracceInterval());
        assertEquals(priority, c.priority());
        assertEquals(analyze, c.analyzeDuration());
        assertEquals(cookie, c.cookieIdRange());
    }

    private static FiltersDTO filter(MonitorState state, String target, String srcIp, String dstMac) {
        // Arguments are tap state, target switch IP, source IP, two nulls and destination MAC;
        // null inputs stay null because valueOf is not called.
        return new FiltersDTO(new FiltersDTO.TapConfig(state), IpAddress.valueOf(target),
                srcIp == null ? null : IpAddress.valueOf(srcIp), null, null,
                dstMac == null ? null : MacAddress.valueOf(dstMac));
    }
}
