/*
 * Keeps an in-memory graph of switches, access points, end hosts and the links between them. The
 * graph is built on activation from the controller, device, link and node services, then kept
 * current by listener events. Each listener queues its event on its own single-thread executor.
 * The processors change the shared node list, link map and IP/MAC indexes through synchronized
 * methods, and each change stamps lastModified so readers can tell the graph changed. End hosts
 * get user names from the endpoint service and are marked as destinations when an agent exists at
 * their IP; path-trace calls, a stored topology config row and per-user layout files are handled
 * alongside.
 */
package com.hp.mvisor.adm.topo.impl;

import com.hp.admin.dao.model.ConfigFilter;
import com.hp.api.NotFoundException;
import com.hp.mvisor.adm.admin.AdminService;
import com.hp.mvisor.adm.agent.AgentEvent;
import com.hp.mvisor.adm.agent.AgentService;
import com.hp.mvisor.adm.agent.CommunicatorListener;
import com.hp.mvisor.adm.dm.MvDeviceService;
import com.hp.mvisor.adm.node.EndpointListener;
import com.hp.mvisor.adm.node.EndpointService;
import com.hp.mvisor.adm.topo.NetworkVisualizerTopologyService;
import com.hp.mvisor.common.admin.TopologyConfig;
import com.hp.mvisor.common.config.MonitorState;
import com.hp.mvisor.common.pathtracer.TracerRequest;
import com.hp.mvisor.common.pathtracer.TracerResponse;
import com.hp.mvisor.common.topo.GraphNode;
import com.hp.mvisor.dao.api.MvDataStoreService;
import com.hp.mvisor.dao.api.MvQueryService;
import com.hp.mvisor.misc.MvisorLog;
import com.hp.mvisor.misc.admin.ConfigDTO;
import com.hp.mvisor.misc.admin.TopologyConfigDTO;
import com.hp.mvisor.misc.agent.Agent;
import com.hp.mvisor.misc.config.FiltersDTO;
import com.hp.mvisor.misc.config.SessionId;
import com.hp.mvisor.misc.endpoint.ClassifierService;
import com.hp.mvisor.misc.endpoint.EndpointDevice;
import com.hp.mvisor.misc.endpoint.EndpointEvent;
import com.hp.mvisor.misc.topo.GraphNodeDTO;
import com.hp.of.ctl.ControllerService;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.device.DeviceEvent;
import com.hp.sdn.device.DeviceListener;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.link.LinkEvent;
import com.hp.sdn.link.LinkListener;
import com.hp.sdn.link.LinkService;
import com.hp.sdn.misc.ConfigUtils;
import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.DefaultConnectionPoint;
import com.hp.sdn.model.DefaultLink;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.ElementId;
import com.hp.sdn.model.InterfaceId;
import com.hp.sdn.model.Link;
import com.hp.sdn.model.LinkKey;
import com.hp.sdn.model.NetworkElement;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.NodeId;
import com.hp.sdn.model.NodeLocation;
import com.hp.sdn.model.SegmentId;
import com.hp.sdn.node.NodeEvent;
import com.hp.sdn.node.NodeListener;
import com.hp.sdn.node.NodeService;
import com.hp.util.NamedThreadFactory;
import com.hp.util.dao.ReadQuery;
import com.hp.util.filter.EqualityCondition;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.VlanId;
import com.hp.util.json.JSON;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.ConfigurationPolicy;
import org.apache.felix.scr.annotations.Deactivate;
import org.apache.felix.scr.annotations.Modified;
import org.apache.felix.scr.annotations.Property;
import org.apache.felix.scr.annotations.Reference;
import org.apache.felix.scr.annotations.ReferenceCardinality;
import org.apache.felix.scr.annotations.ReferencePolicy;
import org.apache.felix.scr.annotations.Service;
import org.slf4j.Logger;

/**
 * Network visualizer plugin that gathers topology information from the
 * sdn-controller and feeds it to the Network Visualizer's UI.
 * 
 *                     Topology
 *  +---+   +-----+    +-----------+   +-----------+
 *  |UI |->-|REST |---<|Topology   |---|Controller |
 *  +---+   +-----+    |Manager    |   +-----------+
 *                     +-----------+
 */

@Component(immediate=true,
metatype=true,
policy=ConfigurationPolicy.OPTIONAL
)
@Service
public class NetworkVisualizerTopologyManager implements NetworkVisualizerTopologyService {

    static final Logger log = MvisorLog.TOPOLOGY.getLogger();

    /**
     * Owner names equal to this value, or containing ANONYMOUS, count as having no user and are
     * never copied onto a graph node.
     */
    private static final String UNKNOWN_USER = "unknown";
    private static final String ANONYMOUS = "Anonymous";

    /**
     * Default for the topology reset flag; after a reset is carried out the field is set back to
     * this value.
     */
    private static final boolean RESET_TOPO = false;
    
    /**
     * Configuration key read in parseProps; a true value clears nodes, links and indexes and
     * rebuilds them from the bound services.
     */
    @Property(boolValue=RESET_TOPO, description="Resets the topology data")
    private static final String RESET = "reset.topo";
    private boolean resetTopo = RESET_TOPO;

    private static final boolean RESET_USER_INFO = false;
    /**
     * Configuration key read in parseProps; a true value drops user names from STATION nodes and
     * reloads them from the endpoint table.
     */
    @Property(boolValue=RESET_USER_INFO, description="Resets the user info of end hosts in the topology")
    private static final String RESET_USER_INFORMATION = "refresh.userInfo";
    private boolean resetUserInfo = RESET_USER_INFO;


    /**
     * Path-trace requests, responses and analysis are delegated to this tracer, which is handed
     * this manager; its flow listener is added to the controller service when that service binds.
     */
    private NVPathTracer nvp = new NVPathTracer(this);

    // Services
    @Reference(name="ControllerService",
            referenceInterface=ControllerService.class,
            policy=ReferencePolicy.DYNAMIC,
            cardinality=ReferenceCardinality.MANDATORY_UNARY)
    private volatile ControllerService controllerService;
    /**
     * Most references here are dynamic with one pattern: bind keeps only the first service offered
     * while the field is null, and unbind clears the field only when that same instance is
     * withdrawn.
     */
    @Reference(name="DeviceService",
            referenceInterface=DeviceService.class,
            policy=ReferencePolicy.DYNAMIC,
            cardinality=ReferenceCardinality.MANDATORY_UNARY)
    private volatile DeviceService deviceService;

    @Reference(name="LinkService",
            referenceInterface=LinkService.class,
            policy=ReferencePolicy.DYNAMIC,
            cardinality=ReferenceCardinality.MANDATORY_UNARY)
    private volatile LinkService linkService;

    @Reference(name="NodeService",
            referenceInterface=NodeService.class,
            policy=ReferencePolicy.DYNAMIC,
            cardinality=ReferenceCardinality.MANDATORY_UNARY)
    private volatile NodeService nodeService;

    @Reference(name="MvDeviceService",
            referenceInterface=MvDeviceService.class,
            policy=ReferencePolicy.DYNAMIC,
            cardinality=ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvDeviceService mvDs;

    @Reference(name="AdminService",
            referenceInterface=AdminService.class,
            policy=ReferencePolicy.DYNAMIC,
            cardinality=ReferenceCardinality.MANDATORY_UNARY)
    private volatile AdminService adminSrvc;

    @Reference(name="EndpointService",
            referenceInterface=EndpointService.class,
            policy=ReferencePolicy.DYNAMIC,
            cardinality=ReferenceCardinality.MANDATORY_UNARY)
    private volatile EndpointService endPointService;

    @Reference(name="AgentService",
    referenceInterface=AgentService.class,
    policy=ReferencePolicy.DYNAMIC,
    cardinality=ReferenceCardinality.MANDATORY_UNARY)
    private volatile AgentService agentSrvc;

    /**
     * The query service builds config and filter queries and the data store executes them, so both
     * must be bound for config and captured-node calls.
     */
    @Reference(name = "MvDataStoreService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvDataStoreService dataStoreService;

    @Reference(name = "MvQueryService", policy = ReferencePolicy.DYNAMIC, cardinality = ReferenceCardinality.MANDATORY_UNARY)
    private volatile MvQueryService queryService;

    /**
     * Mutated only under the instance lock, which readers such as getNode and getNodes take too.
     */
    private List<GraphNode> nodes = new ArrayList<GraphNode>();
    
    /**
     * Holds switch-to-switch and switch-to-host links keyed by source and destination connection
     * points. Writes go through synchronized methods; the concurrent map lets getLinks copy the
     * values without taking the instance lock.
     */
    private final Map<LinkKey, DefaultLink> links = new ConcurrentHashMap<>();

    /**
     * Listener objects registered with the device, node and link services; each one only queues
     * its event on the matching worker below.
     */
    private DpidTracker dpidTracker = new DpidTracker();
    private NodeTracker nodeTracker = new NodeTracker();
    private SwitchLinkTracker swtichLinkTracker = new SwitchLinkTracker();
    /**
     * One worker per event source applies that source's events in arrival order and frees the
     * publishing thread. deactivate stops all of them with shutdownNow, which discards events
     * still queued.
     */
    private ExecutorService switchEventWorker = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.namedThreads("network-visualizer-switch-listener"));
    private ExecutorService switchLinkEventWorker = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.namedThreads("network-visualizer-switchLink-listener"));
    private ExecutorService nodeEventWorker = Executors.newSingleThreadScheduledExecutor(NamedThreadFactory.namedThreads("network-visualizer-endHost-listener"));

    // Time of the last change to the topology data
    private long lastModified = 0;

    /**
     * Directory holding the per-user node layout files; nodeLocationFile refuses any file that
     * resolves outside it.
     */
    private String path = "/opt/sdn/virgo/work/nv/"; 

    private String fileSuffix = "_nodeLocation.txt";

    /**
     * Config type under which the topology config row is stored and looked up in the configuration
     * table.
     */
    private static final String TOPOLOGY_CONFIG = "topology";

    /**
     * Instance initializer creating the single thread that applies endpoint user events, so user
     * updates run off the admin service's thread.
     */
    private ExecutorService endNodeUserResolver;{
	endNodeUserResolver = Executors.newSingleThreadExecutor(NamedThreadFactory.namedThreads("network-visualizer-endhost-user-resolver"));
    }
    
    private EndpointListener endpointListener =new EndPointHandler();

    /**
     * Instance initializer creating the single thread that applies agent events, which mark or
     * unmark hosts as destinations.
     */
    private ExecutorService destinationResolver;{
	destinationResolver= Executors.newSingleThreadExecutor(NamedThreadFactory.namedThreads("network-visualizer-destination-resolver"));
    }
    
    private DestinationListener destinationListener=new DestinationListener();
    
    /**
     * Indexes from end-host IP and MAC to the node object stored in nodes. They are filled and
     * cleared together with the list in addGraphNode, removeGraphNode and clearData, and every
     * access shown here is inside a synchronized method.
     */
    private Map<IpAddress,GraphNode> ipToGraphNode=new HashMap<>();
    private Map<MacAddress,GraphNode> macToGraphNode=new HashMap<>();
    
    /**
     * The tracer's flow listener is added only on the first bind. unbind just clears the field,
     * and deactivate removes the listener if the service is still bound at that point.
     */
    protected void bindControllerService(ControllerService service) {
        if (controllerService == null) {
            controllerService = service;
            controllerService.addFlowListener(nvp.flowStateMonitor());
        }

    }

    protected void unbindControllerService(ControllerService service) {
        if (controllerService == service) {
            controllerService = null;
        }
    }
    
    protected void bindMvDeviceService(MvDeviceService service) {
        if (mvDs== null) {
            mvDs = service;
        }
    }

    protected void unbindMvDeviceService(MvDeviceService service) {
        if (mvDs == service) {
            mvDs = null;
        }
    }

    /**
     * Registers the device tracker once, which feeds switch and access point events into
     * switchEventWorker.
     */
    protected void bindDeviceService(DeviceService service) {
        if (deviceService == null) {
            deviceService = service;
            deviceService.addListener(dpidTracker);
        }

    }

    protected void unbindDeviceService(DeviceService service) {
        if (deviceService == service) {
            deviceService.removeListener(dpidTracker);
            deviceService = null;
        }
    }

    /**
     * Registers the link tracker once, which feeds link events into switchLinkEventWorker.
     */
    protected void bindLinkService(LinkService service) {
        if (linkService == null) {
            linkService = service;
            linkService.addListener(swtichLinkTracker);
        }

    }

    protected void unbindLinkService(LinkService service) {
        if (linkService == service) {
            linkService.removeListener(swtichLinkTracker);
            linkService = null;
        }
    }

    /**
     * Registers the node tracker once, which feeds end-host events into nodeEventWorker.
     */
    protected void bindNodeService(NodeService service) {
        if (nodeService == null) {
            nodeService = service;
            nodeService.addListener(nodeTracker);
        }
    }

    protected void unbindNodeService(NodeService service) {
        if (nodeService == service) {
            nodeService.removeListener(nodeTracker);
            nodeService = null;
        }
    }
    
    /**
     * Unlike most binds, this one has no null check: it always replaces the field and registers
     * the endpoint listener on the new service.
     */
    protected void bindAdminService(AdminService as) {
        adminSrvc = as;
        adminSrvc.addListener(endpointListener);
        log.debug("bind to AdminService {}", as);
    }

    protected void unbindAdminService(AdminService as) {
        if (adminSrvc == as) {
                adminSrvc.removeListener(endpointListener);
                adminSrvc = null;
        }
    }
    
    protected void bindEndpointService(EndpointService aes) {
        if (endPointService == null) {
            endPointService = aes;
            log.info("EndpointService binded");
        }
    }
    
    protected void unbindEndpointService(EndpointService aes) {
        if (endPointService == aes) {
            endPointService = null;
        }
    }
    
    /**
     * Returns early when a service is already bound, so the destination listener is added to the
     * first agent service only.
     */
    protected void bindAgentService(AgentService as) {
        if (agentSrvc != null)
            return;
        agentSrvc = as;
	agentSrvc.addListener(destinationListener);
	log.info("bind to agentService");
        return;
    }

    protected void unbindAgentService(AgentService as) {
        if (agentSrvc == as) {
            agentSrvc.removeListener(destinationListener);
            agentSrvc = null;
        }
    }
    
    protected void bindMvDataStoreService(MvDataStoreService service) {
        dataStoreService = service;
        log.info("bind to datastore service : admin");
    }

    protected void unbindMvDataStoreService(MvDataStoreService service) {
        if (dataStoreService == service) {
            dataStoreService = null;
        }
    }

    protected void bindMvQueryService(MvQueryService service) {
        queryService = service;
        log.info("bind to query service : admin");
    }

    protected void unbindMvQueryService(MvQueryService service) {
        if (queryService == service) {
            queryService = null;
        }
    }
    
    /**
     * Seeds the topology config row first, then rebuilds the graph. reInitialize calls the
     * controller, device, link, node and agent services directly, so it expects those mandatory
     * references to be set already.
     */
    @Activate
    public void activate() {
        log.debug("Topology viewer activation started");
        initializeTopologyConfig();
        reInitialize();
        log.debug("Topology viewer activation completed");
    }
    
    @Modified
    protected void modified(Map<String, Object> properties) {
        parseProps(properties);
        log.info("Property modified : {}", properties);
    }
    
    /**
     * Both reset flags are one-shot: each is acted on when the new properties carry true, then set
     * back to false. The value is reread on every update, so a later update that still carries
     * reset.topo=true rebuilds the graph again.
     */
    private synchronized void parseProps(Map<String, Object> properties) {
        resetTopo = ConfigUtils.readBoolean(properties, RESET, RESET_TOPO);
        if (resetTopo) {
            resetCache();
            reInitialize();
            resetTopo = RESET_TOPO;
        }
        resetUserInfo = ConfigUtils.readBoolean(properties, RESET_USER_INFORMATION, RESET_USER_INFO);
        if (resetUserInfo) {
            resetUserInfo();
            resetUserInfo = RESET_USER_INFO;
        }
    }
    
    /**
     * Listeners are removed first so the sources stop queuing events; the graph is then cleared,
     * the tracer is shut down, and the executors are stopped with shutdownNow, which interrupts
     * running tasks and drops queued ones.
     */
    @Deactivate
    public void deactivate() {
        if (linkService != null) {
            linkService.removeListener(swtichLinkTracker);
        }
        if (nodeService != null) {
            nodeService.removeListener(nodeTracker);
        }
        if (deviceService != null) {
            deviceService.removeListener(dpidTracker);
        }
        if (adminSrvc!=null){
            adminSrvc.removeListener(endpointListener);
        }
        if (agentSrvc!=null){
            agentSrvc.removeListener(destinationListener);
        }
        clearData();
        try {
            nvp.shutdown();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        if (controllerService != null) {
            controllerService.removeFlowListener(nvp.flowStateMonitor());
        }
        endNodeUserResolver.shutdownNow();
        destinationResolver.shutdownNow();
        nodeEventWorker.shutdownNow();
        switchLinkEventWorker.shutdownNow();
        switchEventWorker.shutdownNow();
    }

    @Override
    public Iterator<Link> getLinks() {
        // Returns an iterator over a snapshot of the current links; later map changes are not
        // seen, and remove is refused.
        return new ReadOnlyIterator<Link, DefaultLink>(links.values());
    }

    @Override
    public synchronized GraphNode getNode(String id) {
        // Looks the node up by list equality against a GraphNodeDTO built from the id alone;
        // returns null when no stored node equals that probe.
        int index = nodes.indexOf(new GraphNodeDTO(id));
        if (index == -1) {
            return null;
        }
        return nodes.get(index);
    }

    @Override
    public synchronized List<GraphNode> getNodes() {
        // Copies the list under the lock so callers iterate a stable snapshot. The copy cannot be
        // changed, but its node objects are the same ones the manager keeps updating.
        return Collections.<GraphNode> unmodifiableList(new ArrayList<GraphNode>(nodes));
    }

    @Override
    public synchronized long lastModified() {
        return lastModified;
    }

    /**
     * Only empties the cache; the graph stays empty until reInitialize runs or new events refill
     * it.
     */
    public void resetCache() {
        clearData();
    }

    private synchronized void updateLastModified() {
        lastModified = System.currentTimeMillis();
    }

    /**
     * Adds a node for every data path the controller reports; each addGraphNode call replaces any
     * stored node equal to the new one.
     */
    private void initializeSwitches() {
        Set<DataPathInfo> dataPathSet = controllerService.getAllDataPathInfo();
        Iterator<DataPathInfo> dataPathIterator = dataPathSet.iterator();
        while (dataPathIterator.hasNext()) {
            addGraphNode(dataPathIterator.next());
        }
        log.info("Switch count:{}, Lising all Switches:{}",
                nodes.size(), nodes);
    }
    
    /**
     * Adds only access points that are online; entries with a null id or type are skipped. Because
     * it runs after end hosts are loaded, a stored host whose MAC matches the access point's id is
     * retyped instead of duplicated.
     */
    private void initializeAccessPoint(){
	Device device;
	Iterator<Device> deviceList =deviceService.getDevices();
	while(deviceList.hasNext()){
	    if((device=deviceList.next())!=null&&device.id()!=null&&device.type()!=null){
		if(device.type()==NetworkElement.Type.ACCESS_POINT&&device.isOnline()){
		    addGraphNode(device);
		}
	    }    
	}
    }

    class DpidTracker implements DeviceListener {
        /**
         * Only queues the event, so the device service's thread is not held while the graph is
         * updated.
         */
        public void event(DeviceEvent event) {
            switchEventWorker.submit(new SwitchEventProcessor(event));
        }
    }
    
    class SwitchEventProcessor implements Runnable{
	
	DeviceEvent event;
	SwitchEventProcessor(DeviceEvent newEvent){
	    event = newEvent;
	}
	
	
	@Override
	public void run() {
	                // Devices without a DPID are processed only when they are access points.
	                // Access points are tracked by device id, and every other device by DPID.
	                Device dev = event.subject();

	                // Only devices with a DPID and access points are tracked
	                if (dev.dpid() == null && dev.type()!=NetworkElement.Type.ACCESS_POINT)
	                    return;
	                    
	                
	                log.debug("DeviceEvent:  subject=" + dev.dpid() + " type="
	                        + event.type() + " isOnline=" + dev.isOnline());

	                // Switches go through the DPID overload, which fetches DataPathInfo again from
	                // the controller; if the controller no longer reports that path, nothing is
	                // added.
	                switch (event.type()) {
	                case DEVICE_ADDED:
	                    if(dev.type()==NetworkElement.Type.ACCESS_POINT){
	                	addGraphNode(dev);
	                    }else{
	                	addGraphNode(dev.dpid());
	                    }
	                    log.debug("Switch/LC/AP count:{}", nodes.size());
	                    break;
	                // For a switch, the tracer's abondonActivePathTrace is called with the same
	                // DPID after the node is removed.
	                case DEVICE_REMOVED:
	                    log.debug("Switch/LC/AP removed dpid:{}", dev.dpid());
	                    if(dev.type()==NetworkElement.Type.ACCESS_POINT){
	                	removeGraphNode(dev);
	                    }else{
	                	removeGraphNode(dev.dpid());
	                	nvp.abondonActivePathTrace(dev.dpid());
	                    }
	                    log.debug("Switch/LC/AP count:{}", nodes.size());
	                    break;
	                // An availability change counts as an add when the device is online and as a
	                // removal otherwise, so a switch that comes back gets a freshly built node.
	                case DEVICE_AVAILABILITY_CHANGED:
	                    log.debug("Switch/LC/AP availability changed dpid:{}",
	                            dev.dpid());
	                    if (dev.isOnline()){
	                	if(dev.type()==NetworkElement.Type.ACCESS_POINT){
	                	    addGraphNode(dev);
	                	}else{
	                	    addGraphNode(dev.dpid());
	                	}
	                    }
	                    else{
	                	if(dev.type()==NetworkElement.Type.ACCESS_POINT){
	                	    removeGraphNode(dev);
	                	}else{
	                	    removeGraphNode(dev.dpid());
	                	    nvp.abondonActivePathTrace(dev.dpid());
	                	}
	                    }
	                    log.debug("Switch/LC/AP count:{}", nodes.size());
	                    break;
	                default:
	                    log.debug("DeviceEvent ignored");
	                    break;
	                }

	               
	}
	
    }

    
    
    /**
     * Uses the device id when the device service knows the DPID, otherwise only the data path. An
     * equal stored node is removed first, so the new one with current details goes to the end of
     * the list. Null input or a null DPID adds nothing.
     */
    private synchronized void addGraphNode(DataPathInfo dataPath) {
        GraphNode node = null;
        if (dataPath == null)
            return;
        log.debug("Device added dpid:{}", dataPath.dpid());
        if (dataPath.dpid() == null)
            return;

        Device device = deviceService.getDevice(dataPath.dpid());
        if (device != null && device.id() != null) {
            node = new GraphNodeDTO(dataPath, device.id());
        } else {
            node = new GraphNodeDTO(dataPath);
        }
        if (nodes.contains(node)) {
            nodes.remove(node);
        }
        log.debug(node.toString());
        nodes.add(node);
        lastModified = System.currentTimeMillis();
    }
    
    /**
     * Resolves the DPID through the controller; when the controller has no data path for it, the
     * call adds nothing.
     */
    private synchronized void addGraphNode(DataPathId dpid){
	log.debug("Device added dpid:{}", dpid);
	DataPathInfo dataPath = controllerService.getDataPathInfo(dpid);
	if(dataPath!=null){
	  addGraphNode(dataPath);  
	}
    }
    
    /**
     * Access points are stored as AP nodes keyed by the device id string. When a stored node's MAC
     * string equals that id, that node becomes the AP instead: its type is set, any separate AP
     * node with the same id is removed, and no new node is added. Example: a station whose MAC
     * equals the AP's id appears once, as the AP.
     */
    private synchronized void addGraphNode(Device device){
	GraphNode node = null;
	GraphNode apNode;
        if(device != null && device.id() != null){
            //if a node with the access point's mac already exists,
            //mark that node as the access point instead of adding a new one.
    	    if((apNode=getNodeByDevice(device))!=null){
    		log.debug("Node type change to access point AP id:{}", device.id());
        	apNode.setType(GraphNode.Type.AP);
        	removeGraphNode(device);
        	return;
        	
    	    }else{
    		log.debug("Access point added AP id:{}", device.id());
            	node = new GraphNodeDTO(GraphNode.Type.AP,device.id().toString());
    	    }
        if (nodes.contains(node)) {
            nodes.remove(node);
        }
        log.debug(node.toString());
        nodes.add(node);
        lastModified = System.currentTimeMillis();
      }
    }

    
    /**
     * Compares the MAC's string form with the device id's string form, so both must render the
     * same text to match. Nodes without a MAC are skipped, and the first match or null is
     * returned.
     */
    private synchronized GraphNode getNodeByDevice(Device device) {
        for (GraphNode gn : nodes) {
            if (gn.mac() != null && gn.mac().toString().equals(device.id().toString())) {
                return gn;
            }
        }
        return null;
    }
    
    /**
     * Removes by equality with a node built from the DPID; lastModified is stamped even when
     * nothing matched.
     */
    private synchronized void removeGraphNode(DataPathId dpid) {
        log.debug("removing the switch started dpid:{}", dpid);
        if (dpid != null) {
            nodes.remove(new GraphNodeDTO(dpid));
            lastModified = System.currentTimeMillis();
        }
    }
    
    /**
     * Removes the AP node built from the device id; lastModified is stamped whenever the device
     * and its id are present, matched or not.
     */
    private synchronized void removeGraphNode(Device device){
	if(device!=null&& device.id()!=null){
            log.debug("removing the access point AP id: {}", device.id());
            GraphNode node = new GraphNodeDTO(GraphNode.Type.AP,device.id().toString());
            if(nodes.contains(node)){
        	nodes.remove(node);
            }
            lastModified = System.currentTimeMillis();
        }
    }

    /**
     * Loads every link through addLink, so the startup load follows the same direction rule as
     * events.
     */
    private synchronized void initializeSwitchLinks() {
        Iterator<Link> linksIterator = linkService.getLinks();
        while (linksIterator.hasNext()) {
            addLink(linksIterator.next());
        }
        log.debug("Switch Links count:{}", links.size());
    }
    
    class SwitchLinkTracker implements LinkListener {
        public void event(LinkEvent event) {
            switchLinkEventWorker.submit(new SwitchLinkProcessor(event));
        }


    }
    
    
    class SwitchLinkProcessor implements Runnable{

	LinkEvent event;
	
	SwitchLinkProcessor(LinkEvent newEvent){
	    event = newEvent;
	}
	
	@Override
	public void run() {
	    // Null subjects are dropped before the event type is read.
	    Link link = event.subject();
            if (link == null) {
                return;
            }
            switch (event.type()) {
            case LINK_ADDED:
                log.debug("Link Added: src:" + event.subject().src().elementId()
                        + ", dst:" + event.subject().dst().elementId() + ", type:"
                        + event.subject().info().type());
                addLink(link);
                break;
            case LINK_REMOVED:
                log.debug("Link Removed: src:" + event.subject().src().elementId()
                        + ", dst:" + event.subject().dst().elementId() + ", type:"
                        + event.subject().info().type());
                removeLink(link);
                break;
            // An update is applied as a removal and then an add, so the stored entry is rebuilt
            // from the event's current link object.
            case LINK_UPDATED:
                log.debug("Link Updated: src:" + event.subject().src().elementId()
                        + ", dst:" + event.subject().dst().elementId() + ", type:"
                        + event.subject().info().type());
                removeLink(link);
                addLink(link);
                break;
            default:
                break;
            }

    	
	}
	
    }

    /**
     * A link is stored under its src-to-dst key only when no entry exists under the reverse
     * dst-to-src key, so a pair of opposite links is kept once. Example: with A to B stored as
     * (A,B), a B to A event checks (A,B), finds it and stores nothing; a repeated A to B checks
     * (B,A), finds nothing and overwrites (A,B). A non-DefaultLink fails the cast, which is
     * logged.
     */
    private synchronized void addLink(Link clink) {
        try {
            LinkKey key = new LinkKey(clink.dst(), clink.src());
            if (!links.containsKey(key)) {
        	links.put(new LinkKey(clink.src(), clink.dst()), (DefaultLink)clink);
                lastModified = System.currentTimeMillis();
            }
        } catch (Exception e) {
            log.error(
                    "addLink Switch:Exception switch link could not be added:{} Exception: {}",
                    clink, e);
        }
    }

    /**
     * Removes by exact key; lastModified changes only when an entry was actually removed.
     */
    private synchronized void removeLink(LinkKey clink) {
        try {
            if (links.remove(clink) !=null) {
                lastModified = System.currentTimeMillis();
            }
        } catch (Exception e) {
            log.error(
                    "removeLink Switch:Exception switch link could not be removed:{} Exception: {}",
                    clink, e);
        }
    }

    /**
     * Builds the key in src-to-dst order, the same order addLink stores under.
     */
    private void removeLink(com.hp.sdn.model.Link clink) {
        removeLink(new LinkKey(clink.src(), clink.dst()));
    }

    /**
     * Every node goes through createGraphNode, so hosts still lacking an id, IP, MAC or location
     * are rejected and logged, and stay out of the graph until a later event supplies the missing
     * data.
     */
    private synchronized void initializeEndPoints() {
        Iterator<Node> nodeIterator = nodeService.getNodes();
        while (nodeIterator.hasNext()) {
            addGraphNode(nodeIterator.next());
        }
        lastModified = System.currentTimeMillis();
    }

    class NodeTracker implements NodeListener {
        public void event(NodeEvent event) {
            nodeEventWorker.submit(new NodeEventProcessor(event));
        }

       
    }
    
    class NodeEventProcessor implements Runnable{

	NodeEvent nodeEvent;
	
	NodeEventProcessor(NodeEvent event){
	    nodeEvent = event;
	}
	@Override
	public void run() {
	    // After adding the host, access points are scanned again so that an access point whose id
	    // equals the new host's MAC is applied to it.
	    Node nn = nodeEvent.subject();
            log.trace("Node event type : {}, Node: {}", nodeEvent.type(), nn);
            switch (nodeEvent.type()) {
            case NODE_ADDED:
        	if(nn!=null){
        	    addGraphNode(createGraphNode(nn));
        	    initializeAccessPoint();
        	}
        	break;
            case NODE_REMOVED:
                // Node will be removed even if its location information is missing.
                // If we want to ignore such cases, then we need to add another check for nn.location != null condition.
                removeGraphNode(nn);
                nvp.abondonActivePathTrace(nn);
                break;
            // Moves and updates are applied only when qualifiyForUpdate reports a change of
            // location, IP or MAC, so repeated identical events do not rebuild the node and its
            // link.
            case NODE_MOVED:
            case NODE_UPDATED:
                if (nn != null) {
                    GraphNodeDTO graphNode = createGraphNode(nn);
                    if (qualifiyForUpdate(graphNode)) {
                	addGraphNode(graphNode);
                    }
                }
                break;
            default:
        	log.debug("NodeEvent type=" + nodeEvent.type() + " subject="
                        + nn.ip());
                break;
            }

	
	}
	
    }
    
    /**
     * Returns null rather than a partial node when the id, IP, MAC or location is missing or
     * building the DTO throws; that null is passed on to addGraphNode, which logs it.
     */
    private GraphNodeDTO createGraphNode(Node node){
	GraphNodeDTO graphNode=null;
	// During initial node detection, sometimes NodeEvent would arrive
	// with missing location and sometimes it will get updated with location later.
	// Since we need location to connect node to the edge switch, it is better to
	// create and add GraphNode only when its location is available.
	NodeLocation location=node.location();
	try{
	    if (node.id() == null
		    || node.ip() == null || node.mac() == null|| location == null)
		return null;
	    
	     graphNode = new GraphNodeDTO(GraphNode.Type.STATION,
		    node.id().toString(), node.ip(),node.mac(), null,
		    location);
	}
	catch(Exception e){
	    return null;
	}
	return graphNode;
    }
    private void addGraphNode(Node node) {
	addGraphNode(createGraphNode(node));
       
    }

    /**
     * Adds or replaces an end host and keeps the indexes and its switch link in step. A null input
     * is reported through InvalidParameterException and only logged.
     */
    private synchronized void addGraphNode(GraphNodeDTO graphNode) {
        try {
            if(graphNode==null){
        	throw new InvalidParameterException();
            }
            // When an equal node is already stored, the old one is dropped with its MAC index
            // entry and its old link, and it keeps DESTINATION type; a brand-new node instead
            // looks up its user and destination state.
            if (nodes.contains(graphNode)) {
        	GraphNode storedNode = nodes.get(nodes.indexOf(graphNode));
                nodes.remove(storedNode);
                macToGraphNode.remove(storedNode.mac());
                // Example: a host moving from port 3 to port 5 with the same MAC keeps its user
                // name; with a different MAC the new node starts without one.
                if (storedNode.user()!=null && storedNode.mac().equals(graphNode.mac())) {
                    // Avoid end node losing user information when they are moved around
                    graphNode.user(storedNode.user());
                }
                if (storedNode.type().equals(GraphNode.Type.DESTINATION)) {
                    graphNode.type(GraphNode.Type.DESTINATION);
                }
                // The key comes from the stored node's old location, so the link to the previous
                // port is removed before the link to the new port is added.
                LinkKey linkKey=createEndNodeLinkKey(storedNode);
                if (linkKey!=null){
                    // Endnode present in nodes map, so remove the link associated with its old location
                    log.debug("Node: addGraphNode: moved/updated: Node:{}  location {} Removing old link :{} contains:{}",
                	    storedNode,storedNode.connectedTo(), linkKey,links.containsKey(linkKey));
                    removeLink(linkKey);
                }
            } 
            else{
        	setUserName(graphNode);
        	setDestination(graphNode);
            }
            nodes.add(graphNode);
            log.debug("Graphnode added:{}",graphNode);
            // Both indexes now point at the new object, because the stored node was replaced
            // rather than changed in place.
            ipToGraphNode.put(graphNode.ip(), graphNode);
            macToGraphNode.put(graphNode.mac(), graphNode);
            // The host's link runs from its switch port to port 0 of the host's own id and is
            // stored through addLink like switch links; a null result adds no link.
            Link link =createEndNodeLink(graphNode);
            log.debug("Link added in addGraphNode :{}",link);
            if (link!=null){
        	addLink(link);
            }
            lastModified = System.currentTimeMillis();
        } catch (InvalidParameterException e) {
            log.error("addGraphNode:InvalidParameterException node could not be added:{}",
        	    graphNode);
        } catch (Exception e) {
            log.error(
                    "addGraphNode:Exception node could not be added:{} Exception: {}",
        		    graphNode, e);
        }
    }

    
    /**
     * Returns false for null and when an equal stored node has the same connection point, IP and
     * MAC; otherwise true, including when no equal node is stored. Example: same IP and MAC on a
     * new switch port gives true.
     */
    private synchronized boolean qualifiyForUpdate(GraphNode graphNode) {
	boolean changed =true;
	if(graphNode==null){
	    return false;
	}
        int index = nodes.indexOf(graphNode);
        if (index > -1) {
            GraphNode storedNode = nodes.get(index);
            if (storedNode.connectedTo().equals(graphNode.connectedTo())
        	    && storedNode.ip().equals(graphNode.ip())
                    && storedNode.mac().equals(graphNode.mac())) {
                changed=false;
            } 
        }
        return changed;
    }
    
    /**
     * Copies the owner name from the endpoint record found by MAC, skipping a missing record,
     * owner or name, the literal unknown user, and names containing Anonymous.
     */
    private synchronized void setUserName(GraphNodeDTO graphNode) {
	EndpointDevice device=endPointService.getEndpointDevice(graphNode.mac());
	if ((device!=null)&&(device.getDeviceOwner() != null)
		&&(device.getDeviceOwner().name()!=null)
		&&(!device.getDeviceOwner().name().equals(UNKNOWN_USER))
		&&(!device.getDeviceOwner().name().contains(ANONYMOUS))){
	    graphNode.user(device.getDeviceOwner().name());
	}
    }

    /**
     * Looks the node up by a probe built from the node id. When nothing matches, indexOf gives -1
     * and remove throws, so the catch logs it and the indexes stay as they were. Otherwise the
     * indexes are cleared by the event's IP and MAC, and the host's link is removed.
     */
    private synchronized void removeGraphNode(Node node) {
        try {
            GraphNode removedNode = nodes.remove(nodes.indexOf(new GraphNodeDTO(node.id()
        	    .toString())));
            ipToGraphNode.remove(node.ip());
            macToGraphNode.remove(node.mac());
            if (removedNode!=null){
                LinkKey linkKey=createEndNodeLinkKey(removedNode);
                if (linkKey!=null){
                    log.debug("Node Removed:{} Removing node. contains:{}",removedNode,links.containsKey(linkKey));
                    removeLink(linkKey);
                }
            }
            lastModified = System.currentTimeMillis();
        } catch (Exception e) {
            log.error(
                    "removeGraphNode Node:Exception node link could not be removed:{} Exception: {}",
                    node, e);
        }
    }

    /**
     * The source is the host's switch connection point and the destination is the host id on port
     * 0, typed NODE. Any failure, such as a missing location, yields null and a logged error.
     */
    private Link createEndNodeLink(GraphNodeDTO graphNode) {
        Link link = null;
        try {
            ConnectionPoint nodeCp = new DefaultConnectionPoint(DeviceId.valueOf(graphNode.id()),
                    InterfaceId.valueOf(BigPortNumber.bpn("0")));
            ConnectionPoint deviceCp = new DefaultConnectionPoint(graphNode.connectedTo().elementId(), graphNode.connectedTo().interfaceId());
            link = new DefaultLink(deviceCp, nodeCp, Link.Type.NODE);
        } catch (Exception e) {
            log.error(
                    "createEndNodeLink :Exception end node link could not be added:{} Exception: {}",
                    graphNode, e);
        }
        return link;
    }
    
    /**
     * Must keep the same source and destination order as createEndNodeLink, because this key
     * removes the link that addLink stored under that link's src and dst.
     */
    private LinkKey createEndNodeLinkKey(GraphNode node) {
        LinkKey link = null;
        try {
            ConnectionPoint nodeCp = new DefaultConnectionPoint(DeviceId.valueOf(node.id().toString()),
                    InterfaceId.valueOf(BigPortNumber.bpn("0")));
            ConnectionPoint deviceCp = new DefaultConnectionPoint(node.connectedTo().elementId(), node.connectedTo().interfaceId());
            link = new LinkKey(deviceCp, nodeCp);
        } catch (Exception e) {
            log.error(
                    "createEndNodeLinkKey :Exception end node link could not be created:{} Exception: {}",
                    node, e);
        }
        return link;
    }
    

    /**
     * Empties the list, links and both indexes together and stamps lastModified so readers see
     * that the graph changed.
     */
    private synchronized void clearData() {
        this.nodes.clear();
	this.links.clear();
        ipToGraphNode.clear();
        macToGraphNode.clear();
	this.lastModified = System.currentTimeMillis();
    }

    /**
     * Order matters. Host links need their switch nodes. User names are matched through getNode
     * and destinations through ipToGraphNode, both filled by the end point step. Access points
     * come last so they can take over an existing host with the same MAC. This method is not
     * synchronized; the steps lock only around their own changes.
     */
    public void reInitialize() {
	initializeSwitches();
	initializeSwitchLinks();
        initializeEndPoints();
        initializeUserInfo();
        initializeDestinations();
        initializeAccessPoint();
    }

    /**
     * Wraps an iterator over a HashSet copy of the collection, so iteration sees a fixed snapshot
     * and equal elements appear once; remove always throws.
     */
    private static class ReadOnlyIterator<M, E extends M> implements
	    Iterator<M> {
	private final Iterator<E> iter;

	public ReadOnlyIterator(Collection<E> collection) {
	    iter = new HashSet<E>(collection).iterator();
	}

	@Override
	public boolean hasNext() {
	    return iter.hasNext();
	}

	@Override
	public E next() {
	    return iter.next();
	}

	@Override
	public void remove() {
	    throw new UnsupportedOperationException();
	}
    }

    public void logData() {
	log.info("Nodes:{}", nodes);
	log.info("Links:{}", links);
    }

    /**
     * Registration, unregistration, next-hop, analysis and reset calls below are passed straight
     * to the tracer.
     */
    public TracerRequest registerRequest(TracerRequest request) {
	return nvp.registerRequest(request);
    }

    public TracerResponse unRegisterRequest(long id) {
	return nvp.unRegisterRequest(id);
    }

    /**
     * Protected accessors expose the bound services; each returns null while its service is
     * unbound.
     */
    protected LinkService linkService() {
	return linkService;
    }

    protected NodeService nodeService() {
	return nodeService;
    }

    /**
     * Resolves a switch's management address in three steps: device id to device, device to DPID,
     * DPID to the controller's DataPathInfo. Throws NotFoundException when either lookup misses;
     * the cast fails for element ids that are not DeviceIds.
     */
    protected IpAddress grabHostSwitchIp(ElementId elementId) {
	Device device = deviceService.getDevice((DeviceId) elementId);
	if (device == null)
	    throw new NotFoundException("Switch not discovered by the controller");
	DataPathInfo dpinfo = controllerService.getDataPathInfo(device.dpid());
	if (dpinfo == null) {
	    throw new NotFoundException("Switch not discovered by the controller");
	}
	return dpinfo.remoteAddress();
    }

    protected Device getDevice(String sid) {
	return deviceService.getDevice(DataPathId.valueOf(sid));
    }
    
    protected Device getDevice(DataPathId dpid) {
	return deviceService.getDevice(dpid);
    }

    /**
     * Same lookup chain starting from a DPID string, and it also treats an unbound controller
     * service as not found.
     */
    protected IpAddress grabHostSwitchIp(String sid) {
	Device device = getDevice(sid);
	if (device == null)
	    throw new NotFoundException("Switch not discovered by the controller");
	DataPathInfo dpinfo = null;
	if (controllerService != null)
	    dpinfo = controllerService.getDataPathInfo(device.dpid());

	if (dpinfo == null) {
	    throw new NotFoundException("Switch not discovered by the controller");
	}
	return dpinfo.remoteAddress();
    }

    /**
     * Returns null when the device service does not know the id.
     */
    protected DataPathId dpid(DeviceId id) {
	Device device = deviceService.getDevice(id);
	if (device != null)
	    return device.dpid();
	return null;
    }

    protected ControllerService controllerService(){
	return controllerService;
    }
    
    protected DeviceService flareDeviceService(){
	return deviceService;
    }
    
    protected MvDeviceService nvDeviceService(){
	return mvDs;
    }
    
    class EndPointHandler implements EndpointListener {

	/**
	 * Only this callback queues work, so the removal event type reaches EndNodeUserUpdater through
	 * here; endpointRemoved does nothing.
	 */
	@Override
	public void endpointAdded(EndpointEvent event) {
	    endNodeUserResolver.submit(new EndNodeUserUpdater(event));
	}

	@Override
	public void endpointRemoved(EndpointEvent event) {
	}
	
    }
    
    class EndNodeUserUpdater implements Runnable{

	EndpointEvent event;
	
	EndNodeUserUpdater(EndpointEvent event){
	    this.event = event;
	}
	
	@Override
	public void run() {
            log.debug("node {} event type:{} and vlan :{} user name:{}",
                    event.endpoint().toString(), event.eventType(),event.endpoint().getVlan(),
                    event.endpoint().getDeviceOwner()==null?null:event.endpoint().getDeviceOwner().name());

            //NodeId is looked from NodeId.valueOf(ip,vlan) from the detection list.
	      String nodeId = getNodeId(event.endpoint().ip(),event.endpoint().getVlan());
	      // The node id is rebuilt from the endpoint's IP and VLAN. The user changes only when the
	      // found node's MAC matches the endpoint's, so a different device holding the same IP and
	      // VLAN is left alone.
	      GraphNode node = getNode(nodeId);
               log.debug(" node for the given event: {}",node);
	      if((node!=null)&&(node.mac().equals(event.endpoint().mac()))){
		  // Added and modified owners are copied unless they are unknown or anonymous, and a
		  // removal clears the user. Each change stamps lastModified through the synchronized
		  // helper, because this code runs on the resolver thread.
		  if((event.eventType().equals(ClassifierService.TrackUserEventType.USER_DEVICE_ADDED))||
			  (event.eventType().equals(ClassifierService.TrackUserEventType.USER_DEVICE_MODIFIED))){
		      if ((event.endpoint().getDeviceOwner()!=null)
			   &&(!event.endpoint().getDeviceOwner().name().equals(UNKNOWN_USER))
			  &&(!event.endpoint().getDeviceOwner().name().contains(ANONYMOUS))){
			  ((GraphNodeDTO)node).user(event.endpoint().getDeviceOwner().name());
			  updateLastModified();
		      }
		  }else if(event.eventType().equals(ClassifierService.TrackUserEventType.USER_DEVICE_REMOVED)){
		      ((GraphNodeDTO)node).user(null);
		      updateLastModified();
		  }
	      }
	    
	}
	
    }
    
    /**
     * Example: VLAN 0 yields a node id with the UNKNOWN segment, while VLAN 20 yields one with the
     * VLAN 20 segment.
     */
    private String getNodeId(IpAddress ip,int vlan){
     return NodeId.valueOf(ip, segmentId(vlan)).toString();
    }
    
    private SegmentId segmentId(int vlan) {
	if (vlan == 0)
	    return SegmentId.UNKNOWN;
	return SegmentId.valueOf(VlanId.valueOf(vlan));
    }
    
    /**
     * Copies usable owner names from every endpoint record onto the node with the matching IP and
     * VLAN id. Does nothing when the endpoint service is unbound or returns null.
     */
    private void initializeUserInfo(){
	if(endPointService!=null){
	    List<EndpointDevice> endNodes=endPointService.get();
	    GraphNodeDTO node;
	    if(endNodes!=null){
		log.info("Size of the nodes from mvisor endpoint table::{}",endNodes.size());
		for(EndpointDevice device:endNodes){
		    if ((device.getDeviceOwner()!=null)
			    &&(!device.getDeviceOwner().name().equals(UNKNOWN_USER))
				  &&(!device.getDeviceOwner().name().contains(ANONYMOUS))){
			    node = (GraphNodeDTO)getNode(getNodeId(device.ip(), device.getVlan()));
			    if(node!=null){
				node.user(device.getDeviceOwner().name());
			    }
			}
		}
	    }
	}
    }
    
    /**
     * Clears users on STATION nodes only, so AP and DESTINATION nodes keep theirs, and then
     * reloads users from the endpoint table.
     */
    public synchronized void resetUserInfo(){
	log.info("nodes rest of user info called");
	for(GraphNode node : nodes){
	    if(node.type().equals(GraphNode.Type.STATION)){
		((GraphNodeDTO)node).user(null);
	    }
	}
	initializeUserInfo();
    }
    
    
    public TracerResponse path(long id, String sid){
	return nvp.nextHop(id, sid);
    }
    
    
    /**
     * Throws NotFoundException when the tracer has no visitor for the id.
     */
    public TracerRequest request(long id) {
	VisualizerNodeVistor nv = nvp.getNodeVisitor(id);
	if (nv == null)
	    throw new NotFoundException();
	return nv.req();
    }

    /**
     * Wraps the tracer's request set so callers cannot change it.
     */
    public Set<TracerRequest> request() {
	return Collections.<TracerRequest> unmodifiableSet(nvp.request());
    }
    
    
    class DestinationListener implements CommunicatorListener{

	@Override
	public void agentDiskOverrun(Agent a) {
	}

	@Override
	public void sessionInactivated(Agent a, SessionId sessionId) {
	}

	/**
	 * Agent context events are queued on destinationResolver; the disk and session callbacks are
	 * ignored.
	 */
	@Override
	public void agentContext(AgentEvent event) {
	    destinationResolver.submit(new DestinationEventProcessor(event));
	    
	}
	
    }
    
    class DestinationEventProcessor implements Runnable{
	
	AgentEvent event;
	
	DestinationEventProcessor(AgentEvent event){
	    this.event = event;
	}
	
	@Override
	public void run() {
	    log.info("node ip {} event status :{}",event.ipAddress(),event.status().name());
	    // ADDED marks the host at that IP as a destination and DELETED sets it back to STATION;
	    // other statuses change nothing. Hosts not yet in ipToGraphNode are skipped here and are
	    // marked by setDestination(GraphNodeDTO) when they are added later.
	    switch(event.status()){
	    case ADDED :
		setDestination(event.ipAddress());
	    break;
	    case DELETED:
		unsetDestination(event.ipAddress());
		break;
		default:
		    //No change
	    }
	    
	}
	
    }
    
    /**
     * Used for newly added hosts: the type becomes DESTINATION when the agent service has an agent
     * at the host's IP. The caller stamps lastModified.
     */
    private  synchronized void setDestination(GraphNodeDTO node){
	if(node!=null && agentSrvc.getAgent(node.ip())!=null){
	    node.type(GraphNode.Type.DESTINATION);
	}
    }
    
    private synchronized void setDestination(IpAddress agent){
	GraphNode node = ipToGraphNode.get(agent);
	if(node!=null){
	    ((GraphNodeDTO)node).type(GraphNode.Type.DESTINATION);
	    lastModified = System.currentTimeMillis();
	}
    }
    
    private synchronized void unsetDestination(IpAddress agent){
	GraphNode node = ipToGraphNode.get(agent);
	if(node!=null){
	    ((GraphNodeDTO)node).type(GraphNode.Type.STATION);
	    lastModified = System.currentTimeMillis();
	}
    }
    
    /**
     * Marks the node at each agent's IP as a destination; agents without a node are skipped inside
     * setDestination.
     */
    private synchronized void initializeDestinations(){
	Agent agent;
	Set<Agent> agents= agentSrvc.getAllAgents();
	if(agents!=null){
	    log.info("Destinations size:{}",agents.size());
	    for(Iterator<Agent> iter=agents.iterator();iter.hasNext();){
		agent=iter.next();
		setDestination(agent.ip());
	    }
	    lastModified = System.currentTimeMillis();
	}
    }
    
    /**
     * Writes a default row, the JSON of a fresh TopologyConfigDTO, only when no topology row
     * exists; an existing row is left unchanged. Insert failures are only logged.
     */
    private void initializeTopologyConfig(){
	TopologyConfigDTO tcDto = new TopologyConfigDTO();
	boolean topologyConfigExists = false;

	ConfigDTO configdto = new ConfigDTO();
	configdto.type(TOPOLOGY_CONFIG);
	String content = JSON.toJson(tcDto,false);
	configdto.content(content);


	ConfigFilter topologyConfigFilter = new ConfigFilter();
	topologyConfigFilter.setConfigTypeCondition(new EqualityCondition(TOPOLOGY_CONFIG,
		EqualityCondition.Mode.EQUAL));

	List<ConfigDTO> dtoList = getConfigDTO(topologyConfigFilter);

	if (!dtoList.isEmpty()) {
	    topologyConfigExists = true;
	    configdto = dtoList.get(0);
	}

	if(!topologyConfigExists){
	    try {
		dataStoreService.execute(queryService.createAddConfigQuery(configdto));
		log.debug("Added new topology type config to config db");
	    } catch (Exception e) {
		log.error("Error while adding topologyConfig in configuration table");
	    }
	}
    }

    /**
     * Decodes the JSON of the first topology row; throws NotFoundException when no row exists.
     */
    public TopologyConfig getTopologyConfigDetails(){
	ConfigFilter filter = new ConfigFilter();
	filter.setConfigTypeCondition(new EqualityCondition(TOPOLOGY_CONFIG,
		EqualityCondition.Mode.EQUAL));

	List<ConfigDTO> dtoList = getConfigDTO(filter);
	if (dtoList==null || dtoList.isEmpty())
	    throw new NotFoundException();

	String content = dtoList.get(0).content();
	return JSON.fromJson(content, TopologyConfig.class);
    }

    /**
     * Inserts a new row with the given config when none exists. Otherwise it updates the first
     * existing row by id with the new JSON, and other topology rows stay as they are. Store
     * failures are logged, not thrown.
     */
    public void addTopologyConfigDetails(TopologyConfig topologyConfig){
	//when Path calculation details are changed, clear the discovered paths
	nvp.resetPathDiscovery();
	boolean topologyConfigExists = false;
	ConfigDTO dto = null;

	ConfigDTO configdto = new ConfigDTO();
	configdto.type(TOPOLOGY_CONFIG);
	String content = JSON.toJson(topologyConfig,false);
	configdto.content(content);


	ConfigFilter topologyConfigFilter = new ConfigFilter();
	topologyConfigFilter.setConfigTypeCondition(new EqualityCondition(TOPOLOGY_CONFIG,
		EqualityCondition.Mode.EQUAL));

	List<ConfigDTO> dtoList = getConfigDTO(topologyConfigFilter);
	if (!dtoList.isEmpty()) {
	    topologyConfigExists = true;
	    configdto = dtoList.get(0);
	}
	if(!topologyConfigExists){
	    try {
		dataStoreService.execute(queryService.createAddConfigQuery(configdto));
		log.debug("Added new topology type config to config db");
	    } catch (Exception e) {
		log.error("Error while adding topologyConfig in configuration table");
	    }
	}
	else {
	    log.info("ID {}",configdto.getId().toString());
	    dto = new ConfigDTO(configdto.getId());
	    dto.type(TOPOLOGY_CONFIG);
	    dto.content(content);
	    try {
		    dataStoreService.execute(queryService.createUpdateConfigQuery(dto));
		    log.debug("Updated topology type config in config db");
	    } catch (Exception e) {
		log.error("Error while updating topologyConfig in configuration table");
	    }
	}
    }

    /**
     * Returns null rather than a list when the query throws.
     */
    private List<ConfigDTO> getConfigDTO(ConfigFilter filter) {
	try {
	    return dataStoreService.execute(queryService.createFindConfigQuery(filter, null));
	} catch (Exception e) {
	    log.error("error while getting configuration by Type",e);
	} 
	return null;

    }
    
    public  TracerResponse analyzePath(long id){
	
	return nvp.analyzePath(id);
    }
    
    public  void resetPathDiscovery(){
	nvp.resetPathDiscovery();
    }
    
    /**
     * Saves a fresh TopologyConfigDTO through addTopologyConfigDetails, so the defaults overwrite
     * the stored row and path discovery is reset as well.
     */
    public void resetTopologyConfigDetails(){

	TopologyConfigDTO tcDto = new TopologyConfigDTO();
	addTopologyConfigDetails(tcDto);
    }
    
    /**
     * Collects end hosts named by ACTIVE or PARTIAL filters by matching each filter's source and
     * destination MAC and IP against the indexes. A host is returned in full when its switch's
     * controller address equals the filter's target switch; otherwise only a GraphNodeDTO holding
     * its id is returned. Results are keyed by node id, so the last match for a host wins.
     */
    public synchronized Collection<GraphNode> getCapturedNodes(){
	Map<String,GraphNode> nodesMap = new HashMap<String,GraphNode>();
	List<FiltersDTO> rawDeviceList = null;
	
	ReadQuery<List<FiltersDTO>> req=queryService.createFindFiltersQuery(null, null);
	
	try {
	    rawDeviceList = dataStoreService.execute(req);
	    log.info("Size of the list from filters table:{}",rawDeviceList.size());
	    GraphNode node;
	    
	    IpAddress remoteIPAddress;
	    for (FiltersDTO filter : rawDeviceList) {
		log.info("filter state:{}, {}, {}, {}, {}",filter.getTapConfig().getState(),filter.getSrcIp(),filter.getDstIp(),filter.getSrcMac(),filter.getDstMac());
		if ((filter.getTapConfig().getState() == MonitorState.ACTIVE) ||
			(filter.getTapConfig().getState() == MonitorState.PARTIAL)){
		    
		    // Example: a filter on target switch S whose source MAC belongs to a host on S adds
		    // the full node; if its destination IP belongs to a host on another switch, that host
		    // is added with only its id.
		    if(filter.getSrcMac()!=null && macToGraphNode.get(filter.getSrcMac())!=null){
			node=macToGraphNode.get(filter.getSrcMac());
			//every node added to the map will have connected switch information. So it is not liable to nullPointerException
			remoteIPAddress = controllerService.getDataPathInfo(DataPathId.valueOf(node.connectedTo().elementId().toString())).remoteAddress();
			if(filter.getTargetSwitch() != null && filter.getTargetSwitch().equals(remoteIPAddress)){
			    //endpoint with its user information.
			    nodesMap.put(node.id(), node);
			}
			else{
			    //giving minimum information about the node.
			    nodesMap.put(node.id(), new GraphNodeDTO(node.id()));
			}
		    }
		    if(filter.getDstMac()!=null && macToGraphNode.get(filter.getDstMac())!=null){
			node=macToGraphNode.get(filter.getDstMac());
			//every node added to the map will have connected switch information. So it is not liable to nullPointerException
			remoteIPAddress = controllerService.getDataPathInfo(DataPathId.valueOf(node.connectedTo().elementId().toString())).remoteAddress();
			if(filter.getTargetSwitch() != null && filter.getTargetSwitch().equals(remoteIPAddress)){
			    //endpoint with its user information.
			    nodesMap.put(node.id(), node);
			}
			else{
			    //giving minimum information about the node.
			    nodesMap.put(node.id(), new GraphNodeDTO(node.id()));
			}
		    }
		    if(filter.getSrcIp()!=null && ipToGraphNode.get(filter.getSrcIp())!=null){
			node=ipToGraphNode.get(filter.getSrcIp());
			//every node added to the map will have connected switch information. So it is not liable to nullPointerException
			remoteIPAddress = controllerService.getDataPathInfo(DataPathId.valueOf(node.connectedTo().elementId().toString())).remoteAddress();
			if(filter.getTargetSwitch() != null && filter.getTargetSwitch().equals(remoteIPAddress)){
			    //endpoint with its user information.
			    nodesMap.put(node.id(), node);
			}
			else{
			    //giving minimum information about the node.
			    nodesMap.put(node.id(), new GraphNodeDTO(node.id()));
			}
		    }
		    if(filter.getDstIp()!=null && ipToGraphNode.get(filter.getDstIp())!=null){
			node=ipToGraphNode.get(filter.getDstIp());
			//every node added to the map will have connected switch information. So it is not liable to nullPointerException
			remoteIPAddress = controllerService.getDataPathInfo(DataPathId.valueOf(node.connectedTo().elementId().toString())).remoteAddress();
			if(filter.getTargetSwitch() != null && filter.getTargetSwitch().equals(remoteIPAddress)){
			    //endpoint with its user information.
			    nodesMap.put(node.id(), node);
			}
			else{
			    //giving minimum information about the node.
			    nodesMap.put(node.id(), new GraphNodeDTO(node.id()));
			}
		    }
		}
	    }
	} catch (Exception e) {
	    // Any failure, such as a missing tap config or a data path the controller no longer knows,
	    // stops the scan and returns the hosts gathered so far.
	    log.error("Error while reading the entry in the fitler table:{}",e);
	}
	
	return nodesMap.values();
    }

    /**
     * Overwrites the user's layout file with the given text in UTF-8 and creates the file when it
     * is missing. The buffer is one byte longer than the content, so a single read copies all of
     * it. Errors are logged, not thrown.
     */
    public void saveNodeLocation(String location, String user) {

	 FileOutputStream fos = null;
	 InputStream stream = null;
	 File file = null;
	 try {
	     file = nodeLocationFile(user);
	     if (!file.exists()) {
	    	 if (file.createNewFile()) {
	    		log.debug("Successfully created file for node location data");
			}else{
			 log.error("Error in creation of node location data file");
			 return;
			}
	     }
	     fos = new FileOutputStream(file);
	     stream = new ByteArrayInputStream(location.getBytes(StandardCharsets.UTF_8));
	     int count;
	     byte[] buffer = new byte[(location.getBytes(StandardCharsets.UTF_8)).length+1];
	     while ((count = stream.read(buffer)) > 0) {
	         fos.write(buffer, 0, count);
	     }
	 } catch (IOException e) {
	     log.error("Error while Saving topology node location data :{}", e);
	 } finally {
	     if (fos != null) {
		 try {
		     fos.close();
		 } catch (IOException e) {
		 }
	     }

	     if (stream != null) {
		 try {
		     stream.close();
		 } catch (IOException e) {
		 }
	     }

	 }

    }

    /**
     * Returns the stored text with line breaks removed, or "[]" when the file is missing or
     * unreadable or holds fewer than three characters.
     */
    public String getNodeLocation(String user) {
	FileInputStream fis = null;
	BufferedReader br=null;
	try {
	    File file = nodeLocationFile(user);
	    if(!file.exists()){
		return "[]";
	    }
	    fis = new FileInputStream(file);
	    br = new BufferedReader(new InputStreamReader(fis,StandardCharsets.UTF_8));
	    String line = br.readLine();
	    StringBuilder sb = new StringBuilder();

	    while (line != null) {
		sb.append(line);
		line = br.readLine();
	    } 
	    if(sb.length()<3)
		return "[]";
	    return sb.toString();
	} catch (IOException e) {
	    log.error("Error while reading topology node location data :{}", e);
	} finally {

	    try {
		if (fis!=null)
		fis.close();
	    } catch (IOException e) {
	    }
	    try {
		if (br!=null)
		br.close();
	    } catch (IOException e) {
	    }
	}
	return "[]";
    }
    
    
    /**
     * Deletes the user's layout file when present; a failed delete or an error is only logged.
     */
    public void clearNodeLocation(String user) {
	
	try {
	    File file = nodeLocationFile(user);
            if (file.exists()) {
                 if (file.delete()) {
                     log.debug("Topology node location data deleted");
                 }else{
                     log.debug("Topology node location data not deleted");
                 }
        }
        } catch (Exception e) {
            log.error("Error while Saving topology node location data :{}", e);
        } 
    }

    /**
     * Both paths are made canonical before they are compared. A user value that climbs out of the
     * directory, such as one starting with ../, or one that resolves to the directory itself,
     * raises IOException instead of returning a file.
     */
    private File nodeLocationFile(String user) throws IOException {
	File base = new File(path).getCanonicalFile();
	File file = new File(path + user + fileSuffix).getCanonicalFile();
	if (file.equals(base) || !file.toPath().startsWith(base.toPath())) {
	    throw new IOException("Node location file is outside of " + base);
	}
	return file;
    }
}
