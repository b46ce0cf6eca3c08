// Stand-in for the component framework that loads the component (a host program, not to be had here): it
// creates the stand-in services, binds them to the topology manager by name and activates it.
package standin;

import com.hp.mvisor.adm.admin.AdminService;
import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.adm.dm.MvDeviceService;
import com.hp.mvisor.adm.node.EndpointService;
import com.hp.mvisor.adm.topo.impl.NetworkVisualizerTopologyManager;
import com.hp.mvisor.common.pathtracer.Tracer;
import com.hp.mvisor.common.pathtracer.TracerResponse;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.config.MonitorFilter;
import com.hp.mvisor.misc.pathtracer.TracerRequestDTO;
import com.hp.of.ctl.ControllerService;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.link.LinkService;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.Link;
import com.hp.sdn.node.NodeService;
import com.hp.util.ip.IpAddress;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Iterator;

/**
 * The start: the stand-in host of the topology manager.
 */
public class Start {

    /** The folder the manager keeps node layouts in. */
    public static final String LAYOUT_FOLDER = "/opt/sdn/virgo/work/nv/";

    public final StandinController controller = new StandinController();
    public final StandinSwitches switches = new StandinSwitches(controller);
    public final StandinEndpoints endpoints = new StandinEndpoints();
    public final StandinAgents agents = new StandinAgents();
    public final StandinDataStore dataStore = new StandinDataStore();

    /**
     * Creates a topology manager, binds every stand-in service to it, as the framework does, and activates it.
     */
    public NetworkVisualizerTopologyManager start() throws Exception {
        new File(LAYOUT_FOLDER).mkdirs();
        NetworkVisualizerTopologyManager manager = new NetworkVisualizerTopologyManager();
        bind(manager, ControllerService.class, controller);
        bind(manager, DeviceService.class, controller);
        bind(manager, LinkService.class, controller);
        bind(manager, NodeService.class, controller);
        bind(manager, MvDeviceService.class, switches);
        bind(manager, AdminService.class, endpoints);
        bind(manager, EndpointService.class, endpoints);
        bind(manager, AgentService.class, agents);
        bind(manager, MvDataStoreService.class, dataStore);
        bind(manager, MvQueryService.class, dataStore);
        manager.activate();
        return manager;
    }

    private static void bind(NetworkVisualizerTopologyManager manager, Class<?> type, Object service)
            throws Exception {
        Method bind = NetworkVisualizerTopologyManager.class.getDeclaredMethod("bind" + type.getSimpleName(), type);
        bind.setAccessible(true);
        bind.invoke(manager, service);
    }

    /**
     * Starts the manager on three switches in a line with a host at each end and an access point, prints the
     * topology, traces the path of the traffic between the hosts, prints it and stops.
     */
    public static void main(String[] args) throws Exception {
        Start host = new Start();
        StandinController c = host.controller;
        Device s1 = c.addSwitch("0000000000000001", "127.0.0.11");
        Device s2 = c.addSwitch("0000000000000002", "127.0.0.12");
        Device s3 = c.addSwitch("0000000000000003", "127.0.0.13");
        c.addLink(s1, 2, s2, 1);
        c.addLink(s2, 2, s3, 1);
        c.addHost("203.0.113.1", "00:00:00:00:01:01", 0, s1, 1);
        c.addHost("203.0.113.3", "00:00:00:00:03:03", 0, s3, 2);
        c.addAccessPoint("00:00:00:00:0a:0a");
        NetworkVisualizerTopologyManager manager = host.start();

        System.out.println("Nodes:");
        manager.getNodes().forEach(n -> System.out.println("  " + n));
        System.out.println("Links:");
        for (Iterator<Link> it = manager.getLinks(); it.hasNext();) {
            System.out.println("  " + it.next());
        }

        host.switches.setTraffic("203.0.113.1", "203.0.113.3", 100);
        long id = manager.registerRequest(new TracerRequestDTO(new MonitorFilter(IpAddress.valueOf("203.0.113.1"),
                IpAddress.valueOf("203.0.113.3"), 0, 0, 0, 0), Tracer.TRACEREQ_TYPE.PATH_DISCOVER, null, 0))
                .traceIdentifier();
        TracerResponse trace = manager.path(id, null);
        for (int i = 0; i < 600 && trace.status() == Tracer.TRACESTATUS.INPROGRESS; i++) {
            Thread.sleep(100);
        }
        System.out.println("Trace " + id + ": " + trace.status());
        trace.path().forEach(p -> System.out.println("  path " + p.links()));
        manager.deactivate();
    }
}
