/*
 * Checks that deactivate detaches the topology manager from every event source, empties its nodes
 * and links and ends its worker threads. It also checks that a new Start and manager still receive
 * switch events afterwards. Listener presence is read from private List fields by reflection, and
 * workers are counted by thread-name prefix, so the same lists and names are checked before and
 * after the call.
 */
package com.hp.mvisor.adm.topo.impl;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.hp.sdn.model.Device;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import standin.Start;

/**
 * Stopping the manager: listeners removed from every service, data cleared, workers stopped, and a
 * manager started later works.
 */
public class DeactivateTest {

    /**
     * Thread-name prefixes counted by workers(); a live thread counts if its name starts with any
     * entry, so these strings must match the worker names exactly as spelled.
     */
    private static final String[] WORKERS = {"network-visualizer-", "mvisor-node-trakcer", "Flow-Event-Processor",
        "Path-analyzer"};

    @Test
    public void deactivateRemovesEveryListenerClearsDataAndStopsWorkers() throws Exception {
        Start host = new Start();
        Device s1 = host.controller.addSwitch("0000000000000001", "127.0.0.11");
        Device s2 = host.controller.addSwitch("0000000000000002", "127.0.0.12");
        host.controller.addLink(s1, 2, s2, 1);
        host.controller.addHost("203.0.113.1", "02:00:00:00:00:01", 0, s1, 1);
        NetworkVisualizerTopologyManager m = host.start();
        assertFalse(m.getNodes().isEmpty());
        // Each pair is a service object and the exact name of its private listener List field,
        // read by listeners().
        Object[][] lists = {{host.controller, "flowListeners"}, {host.controller, "deviceListeners"},
            {host.controller, "linkListeners"}, {host.controller, "nodeListeners"}, {host.endpoints, "listeners"},
            {host.agents, "listeners"}};
        for (Object[] l : lists) {
            // Requiring every list to be non-empty first keeps the emptiness check after
            // deactivate from passing trivially.
            assertFalse(l[1] + " before", listeners(l[0], (String) l[1]).isEmpty());
        }
        assertTrue(workers() > 0);

        m.deactivate();

        for (Object[] l : lists) {
            assertTrue(l[1] + " after", listeners(l[0], (String) l[1]).isEmpty());
        }
        assertTrue(m.getNodes().isEmpty());
        assertFalse(m.getLinks().hasNext());
        // Threads can outlive the deactivate call briefly, so the count is waited on rather than
        // asserted at once.
        Await.until("workers stop", () -> workers() == 0);

        // A separate Start with its own services, so the restart check shares nothing with the
        // deactivated host.
        Start again = new Start();
        NetworkVisualizerTopologyManager restarted = again.start();
        again.controller.addSwitch("0000000000000003", "127.0.0.13");
        // The switch is added after the restarted manager starts, so it can only appear through a
        // live listener.
        Await.until("switch event after a restart", () -> restarted.getNode("0000000000000003") != null);
    }

    /**
     * getDeclaredField searches only the service's own class, not superclasses, and throws
     * NoSuchFieldException for a wrong name; a non-List value fails the cast.
     */
    private static List<?> listeners(Object service, String name) throws Exception {
        Field f = service.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (List<?>) f.get(service);
    }

    /**
     * Scans every thread in the JVM, so matching threads started elsewhere in the same run are
     * counted too.
     */
    private static long workers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.isAlive()
                && Arrays.stream(WORKERS).anyMatch(t.getName()::startsWith)).count();
    }
}
