/*
 * Tests how the manager turns controller, endpoint and agent events into graph nodes and links.
 * Each test starts from switches s1 and s2 cabled s1 port 2 to s2 port 1, with station A on s1
 * port 1. Event tests start the manager, change Start's services and wait with Await.until for a
 * snapshot to match. Reload tests use unheard to change a service with its listeners detached,
 * then call a reload method, so the result can only come from the service's stored data. The node,
 * links and nodeLinks helpers read snapshots through getNodes and getLinks.
 */
package com.hp.mvisor.adm.topo.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.hp.mvisor.common.topo.GraphNode;
import com.hp.mvisor.common.topo.GraphNode.Type;
import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.DefaultConnectionPoint;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.InterfaceId;
import com.hp.sdn.model.Link;
import com.hp.sdn.model.Node;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.MacAddress;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import standin.Start;
import standin.StandinController;

/** Topology view, device, link, end host, user and destination events through the manager. */
public class TopologyTest {

    private static final String A = "203.0.113.1";
    private static final String B = "203.0.113.2";
    private static final String C = "203.0.113.3";
    private static final String MAC_A = "02:00:00:00:00:01";

    private final Start host = new Start();
    private final StandinController c = host.controller;
    private Device s1;
    private Device s2;
    private Node a;
    private NetworkVisualizerTopologyManager m;

    @Before
    public void topology() {
        s1 = c.addSwitch("0000000000000001", "127.0.0.11");
        s2 = c.addSwitch("0000000000000002", "127.0.0.12");
        c.addLink(s1, 2, s2, 1);
        a = c.addHost(A, MAC_A, 0, s1, 1);
    }

    @Test
    public void viewListsSwitchesAccessPointsStationsAndLinks() throws Exception {
        // B sits on s2 port 3 and is an agent, and its owner name contains "Anonymous". C has an
        // owner but is never added as a host. One access point is online and one offline.
        host.endpoints.setOwner(A, MAC_A, 0, "alice");
        c.addHost(B, "02:00:00:00:00:02", 0, s2, 3);
        host.endpoints.setOwner(B, "02:00:00:00:00:02", 0, "guest Anonymous");
        host.endpoints.setOwner(C, "02:00:00:00:00:03", 0, null);
        host.agents.addAgent(B);
        c.addAccessPoint("02:00:00:00:00:aa");
        c.setOnline(c.addAccessPoint("02:00:00:00:00:bb"), false);
        m = host.start();

        // Five nodes: s1, s2, access point aa, A and B; the offline access point and C are left
        // out.
        assertEquals(5, m.getNodes().size());
        GraphNode sw = m.getNode("0000000000000001");
        assertEquals(Type.SWITCH, sw.type());
        assertTrue(sw.toString().contains("deviceId=0000000000000001"));
        assertEquals(Type.AP, m.getNode("02:00:00:00:00:aa").type());
        assertNull(m.getNode("02:00:00:00:00:bb"));
        GraphNode na = m.getNode(A);
        assertEquals(Type.STATION, na.type());
        assertEquals(A, na.ip().toString());
        assertEquals(MAC_A, na.mac().toString());
        assertEquals("alice", na.user());
        // Agent B is typed DESTINATION, and its owner containing "Anonymous" is not shown as a
        // user.
        assertEquals(Type.DESTINATION, m.getNode(B).type());
        assertNull(m.getNode(B).user());
        // One DIRECT link between the switches plus one NODE link each for A and B gives 3 links.
        assertEquals(1, links(Link.Type.DIRECT).size());
        assertEquals(1, nodeLinks(A).size());
        assertEquals(1, nodeLinks(B).size());
        assertEquals(3, links(null).size());
        assertNull(m.getNode("203.0.113.99"));
        assertTrue(m.lastModified() > 0);
        // logData is only run here, to show it completes on a full topology.
        m.logData();
    }

    @Test
    public void deviceEventsAddRemoveAndReAddSwitchesAndAccessPoints() throws Exception {
        m = host.start();
        Device s3 = c.addSwitch("0000000000000003", "127.0.0.13");
        Device ap = c.addAccessPoint("02:00:00:00:00:aa");
        Await.until("added", () -> node("0000000000000003") != null && node("02:00:00:00:00:aa") != null);
        // Going offline removes a node as removal does, and coming back online adds it again.
        c.setOnline(s3, false);
        c.setOnline(ap, false);
        Await.until("offline gone", () -> node("0000000000000003") == null && node("02:00:00:00:00:aa") == null);
        c.setOnline(s3, true);
        c.setOnline(ap, true);
        Await.until("re-added", () -> node("0000000000000003") != null && node("02:00:00:00:00:aa") != null);
        c.removeDevice(s3);
        c.removeDevice(ap);
        Await.until("removed", () -> node("0000000000000003") == null && node("02:00:00:00:00:aa") == null);
        // The base switch keeps its entry and type through these events.
        assertEquals(Type.SWITCH, node("0000000000000001").type());
    }

    @Test
    public void stationHoldingAccessPointMacIsRetypedAp() throws Exception {
        m = host.start();
        // An access point with A's MAC retypes station A as AP instead of adding a node keyed by
        // the MAC, as the check on MAC_A below shows.
        c.addAccessPoint(MAC_A);
        Await.until("A retyped", () -> node(A).type() == Type.AP);
        c.addAccessPoint("02:00:00:00:00:03");
        Await.until("AP added", () -> node("02:00:00:00:00:03") != null);
        // Here the access point exists first. The host added later with its MAC replaces the
        // MAC-keyed entry and takes the AP type.
        c.addHost(C, "02:00:00:00:00:03", 0, s2, 3);
        Await.until("C retyped", () -> node(C) != null && node(C).type() == Type.AP);
        assertNull(node("02:00:00:00:00:03"));
        assertNull(node(MAC_A));
    }

    @Test
    public void linkEventsKeepOneEntryPerCable() throws Exception {
        m = host.start();
        Device s3 = c.addSwitch("0000000000000003", "127.0.0.13");
        c.addLink(s2, 2, s3, 1);
        // Two DIRECT links: s1 to s2 and s2 to s3.
        Await.until("link added", () -> links(Link.Type.DIRECT).size() == 2);
        // The update must not add a second entry. After s1 to s2 is removed exactly one link
        // remains, and either orientation of the s2 to s3 cable is accepted.
        c.updateLink(s2, 2, s3, 1);
        c.removeLink(s1, 2, s2, 1);
        Await.until("link removed", () -> links(Link.Type.DIRECT).size() == 1);
        Link left = links(Link.Type.DIRECT).get(0);
        assertTrue(left.src().equals(cp(s2, 2)) || left.src().equals(cp(s3, 1)));
        c.removeLink(s2, 2, s3, 1);
        Await.until("all removed", () -> links(Link.Type.DIRECT).isEmpty());
    }

    @Test
    public void endHostEventsAddUpdateAndRemoveStations() throws Exception {
        m = host.start();
        Node b = c.addHost(B, "02:00:00:00:00:02", 0, s2, 3);
        // A new station appears together with its one NODE link.
        Await.until("B added", () -> node(B) != null && nodeLinks(B).size() == 1);
        assertEquals(Type.STATION, node(B).type());
        c.updateHost(b, "02:00:00:00:00:22");
        // The MAC changes in place and the station still has a single link.
        Await.until("B updated", () -> "02:00:00:00:00:22".equals(node(B).mac().toString()));
        assertEquals(1, nodeLinks(B).size());
        c.removeHost(b);
        Await.until("B removed", () -> node(B) == null && nodeLinks(B).isEmpty());
        // Removing B leaves A's link untouched.
        assertEquals(1, nodeLinks(A).size());
    }

    @Test
    public void movedStationKeepsOneLinkItsUserAndDestinationType() throws Exception {
        host.endpoints.setOwner(A, MAC_A, 0, "alice");
        host.agents.addAgent(A);
        m = host.start();
        // A moves to s2 port 4. Its old link must go, leaving one link whose source is the new
        // port, while its user and DESTINATION type are kept.
        c.moveHost(a, s2, 4);
        Await.until("A moved", () -> nodeLinks(A).size() == 1 && nodeLinks(A).get(0).src().equals(cp(s2, 4)));
        assertEquals("alice", node(A).user());
        assertEquals(Type.DESTINATION, node(A).type());
        // Two links: the switch cable plus A's new link.
        assertEquals(2, links(null).size());
    }

    @Test
    public void endpointEventsSetAndClearTheUser() throws Exception {
        m = host.start();
        host.endpoints.setOwner(A, MAC_A, 0, "alice");
        Await.until("user set", () -> "alice".equals(node(A).user()));
        host.endpoints.setOwner(A, MAC_A, 0, "bob");
        Await.until("user modified", () -> "bob".equals(node(A).user()));
        // Removing the endpoint's owner clears the user shown on the node.
        host.endpoints.removeOwner(host.endpoints.getEndpointDevice(MacAddress.valueOf(MAC_A)));
        Await.until("user cleared", () -> node(A).user() == null);
    }

    @Test
    public void unknownAndAnonymousOwnersAreNotShown() throws Exception {
        c.addHost(B, "02:00:00:00:00:02", 0, s2, 3);
        m = host.start();
        // The owner "unknown" and owners containing "Anonymous" are not shown. C's owner is set
        // before C exists, so it must also apply when the host is added.
        host.endpoints.setOwner(A, MAC_A, 0, "unknown");
        host.endpoints.setOwner(C, "02:00:00:00:00:03", 0, "carol Anonymous");
        c.addHost(C, "02:00:00:00:00:03", 0, s2, 4);
        Await.until("C added", () -> node(C) != null);
        // B's change comes after those events; waiting for it gives them time to apply before the
        // null checks below.
        host.endpoints.setOwner(B, "02:00:00:00:00:02", 0, "bob");
        Await.until("later event applied", () -> "bob".equals(node(B).user()));
        assertNull(node(A).user());
        assertNull(node(C).user());
    }

    @Test
    public void userInfoIsReloadedFromTheEndpointTable() throws Exception {
        host.endpoints.setOwner(A, MAC_A, 0, "alice");
        m = host.start();
        // The endpoint listeners are detached for this change, so the manager still shows the old
        // user until resetUserInfo reloads it.
        unheard(host.endpoints, () -> host.endpoints.setOwner(A, MAC_A, 0, "bob"), "listeners");
        assertEquals("alice", node(A).user());
        m.resetUserInfo();
        assertEquals("bob", node(A).user());
        unheard(host.endpoints, () -> host.endpoints.removeOwner(host.endpoints.getEndpointDevice(
                MacAddress.valueOf(MAC_A))), "listeners");
        // modified with "refresh.userInfo" set to true reloads user info the same way
        // resetUserInfo does.
        m.modified(Collections.<String, Object>singletonMap("refresh.userInfo", true));
        assertNull(node(A).user());
    }

    @Test
    public void resetTopoReloadsFromServicesAndDropsWhatTheyNoLongerHold() throws Exception {
        host.endpoints.setOwner(A, MAC_A, 0, "alice");
        Node b = c.addHost(B, "02:00:00:00:00:02", 0, s2, 3);
        m = host.start();
        // These controller changes go unheard, so the manager still shows B and not C until reset.
        unheard(c, () -> {
            c.removeHost(b);
            c.removeLink(s1, 2, s2, 1);
            c.addHost(C, "02:00:00:00:00:03", 0, s2, 4);
        }, "nodeListeners", "linkListeners");
        assertTrue(node(B) != null && node(C) == null);
        // The "reset.topo" value is the string "true", not a Boolean.
        m.modified(Collections.<String, Object>singletonMap("reset.topo", "true"));
        assertNull(node(B));
        assertEquals(Type.STATION, node(C).type());
        assertEquals("alice", node(A).user());
        // The removed cable is gone, leaving the NODE links of A and C. Four nodes remain: s1, s2,
        // A and C, and A keeps its owner from the endpoint table.
        assertTrue(links(Link.Type.DIRECT).isEmpty());
        assertEquals(2, links(null).size());
        assertEquals(4, m.getNodes().size());
    }

    @Test
    public void agentsMarkAndUnmarkDestinations() throws Exception {
        m = host.start();
        // Adding an agent retypes the station as DESTINATION, and removing it restores STATION.
        host.agents.addAgent(A);
        Await.until("destination", () -> node(A).type() == Type.DESTINATION);
        host.agents.removeAgent(A);
        Await.until("station again", () -> node(A).type() == Type.STATION);
    }

    /** Finds a node in a snapshot of the nodes (getNode is not safe while a worker edits the list). */
    private GraphNode node(String id) {
        for (GraphNode n : m.getNodes()) {
            // Entries are null-checked before their id is read.
            if (n != null && n.id().equals(id)) {
                return n;
            }
        }
        return null;
    }

    /** Links of the type, or all links for null. */
    private List<Link> links(Link.Type type) {
        List<Link> found = new ArrayList<>();
        for (Iterator<Link> it = m.getLinks(); it.hasNext();) {
            Link l = it.next();
            // A null type matches every link.
            if (type == null || l.type() == type) {
                found.add(l);
            }
        }
        return found;
    }

    /**
     * Station links are NODE links whose destination element id is the station's id; the source is
     * the switch port, as the move test shows.
     */
    private List<Link> nodeLinks(String id) {
        List<Link> found = new ArrayList<>();
        for (Link l : links(Link.Type.NODE)) {
            if (l.dst().elementId().toString().equals(id)) {
                found.add(l);
            }
        }
        return found;
    }

    private static ConnectionPoint cp(Device d, long port) {
        // Compared with Link.src() by equals, so the device id and port must match exactly.
        return new DefaultConnectionPoint(d.id(), InterfaceId.valueOf(BigPortNumber.valueOf(port)));
    }

    /** Makes the change while the service's listener lists are empty, so the manager hears nothing. */
    @SuppressWarnings("unchecked")
    private static void unheard(Object service, Runnable change, String... fields) throws Exception {
        List<List<Object>> saved = new ArrayList<>();
        for (String name : fields) {
            Field f = service.getClass().getDeclaredField(name);
            f.setAccessible(true);
            List<Object> l = (List<Object>) f.get(service);
            // saved holds pairs: a copy of the listeners at the even index and the live list at
            // the odd index.
            saved.add(new ArrayList<>(l));
            saved.add(l);
            // Clearing the live list detaches the manager while change runs.
            l.clear();
        }
        change.run();
        for (int i = 0; i < saved.size(); i += 2) {
            // Adds each copy back into its own live list, so the listeners return after the
            // change.
            saved.get(i + 1).addAll(saved.get(i));
        }
    }
}
