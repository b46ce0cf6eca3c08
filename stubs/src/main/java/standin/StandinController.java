// Stand-in for the SDN controller (a server that commands switches, which cannot be had here): it holds the
// switches, access points, links and end hosts that it is told of, answers the controller's services from them,
// and sends their events to the registered listeners.
package standin;

import com.hp.of.ctl.ControllerService;
import com.hp.of.ctl.flow.FlowEvent;
import com.hp.of.ctl.flow.FlowListener;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.device.DeviceEvent;
import com.hp.sdn.device.DeviceListener;
import com.hp.sdn.device.DeviceService;
import com.hp.sdn.link.LinkEvent;
import com.hp.sdn.link.LinkListener;
import com.hp.sdn.link.LinkService;
import com.hp.sdn.model.ConnectionPoint;
import com.hp.sdn.model.DefaultConnectionPoint;
import com.hp.sdn.model.DefaultLink;
import com.hp.sdn.model.Device;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.InterfaceId;
import com.hp.sdn.model.Link;
import com.hp.sdn.model.Node;
import com.hp.sdn.model.NodeId;
import com.hp.sdn.model.NodeLocation;
import com.hp.sdn.model.SegmentId;
import com.hp.sdn.node.NodeEvent;
import com.hp.sdn.node.NodeListener;
import com.hp.sdn.node.NodeService;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;
import com.hp.util.ip.VlanId;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The controller stand-in: ControllerService, DeviceService, LinkService and NodeService in one.
 */
public class StandinController implements ControllerService, DeviceService, LinkService, NodeService {

    /** Listeners of each kind, in registration order. */
    final List<FlowListener> flowListeners = new CopyOnWriteArrayList<>();
    final List<DeviceListener> deviceListeners = new CopyOnWriteArrayList<>();
    final List<LinkListener> linkListeners = new CopyOnWriteArrayList<>();
    final List<NodeListener> nodeListeners = new CopyOnWriteArrayList<>();

    private final Map<DeviceId, HeldDevice> devices = new LinkedHashMap<>();
    private final Map<DeviceId, IpAddress> switchAddresses = new LinkedHashMap<>();
    private final Set<Link> links = new LinkedHashSet<>();
    private final Map<NodeId, HeldNode> nodes = new LinkedHashMap<>();

    /**
     * A switch or access point.
     */
    private static final class HeldDevice implements Device {
        private final DeviceId id;
        private final DataPathId dpid;
        private final Type type;
        private volatile boolean online = true;

        HeldDevice(DeviceId id, DataPathId dpid, Type type) {
            this.id = id;
            this.dpid = dpid;
            this.type = type;
        }

        @Override
        public DeviceId id() {
            return id;
        }

        @Override
        public DataPathId dpid() {
            return dpid;
        }

        @Override
        public Type type() {
            return type;
        }

        @Override
        public boolean isOnline() {
            return online;
        }
    }

    /**
     * An end host.
     */
    private static final class HeldNode implements Node {
        private final NodeId id;
        private final IpAddress ip;
        private final MacAddress mac;
        private final NodeLocation location;

        HeldNode(NodeId id, IpAddress ip, MacAddress mac, NodeLocation location) {
            this.id = id;
            this.ip = ip;
            this.mac = mac;
            this.location = location;
        }

        @Override
        public NodeId id() {
            return id;
        }

        @Override
        public IpAddress ip() {
            return ip;
        }

        @Override
        public MacAddress mac() {
            return mac;
        }

        @Override
        public NodeLocation location() {
            return location;
        }

        @Override
        public String toString() {
            return id + " " + mac + " at " + location;
        }
    }

    // ---- what the controller is told of: each change is held, then its events are sent

    /**
     * Connects a switch from the address: DEVICE_ADDED.
     */
    public Device addSwitch(String dpid, String address) {
        DataPathId id = DataPathId.valueOf(dpid);
        HeldDevice d = new HeldDevice(DeviceId.valueOf(id), id, Device.Type.SWITCH);
        synchronized (this) {
            devices.put(d.id(), d);
            switchAddresses.put(d.id(), IpAddress.valueOf(address));
        }
        sendDevice(DeviceEvent.Type.DEVICE_ADDED, d);
        return d;
    }

    /**
     * Adds an online access point, whose device id is its MAC's text: DEVICE_ADDED.
     */
    public Device addAccessPoint(String mac) {
        HeldDevice d = new HeldDevice(DeviceId.valueOf(MacAddress.valueOf(mac).toString()), null,
                Device.Type.ACCESS_POINT);
        synchronized (this) {
            devices.put(d.id(), d);
        }
        sendDevice(DeviceEvent.Type.DEVICE_ADDED, d);
        return d;
    }

    /**
     * Forgets a switch or access point: DEVICE_REMOVED.
     */
    public void removeDevice(Device device) {
        synchronized (this) {
            devices.remove(device.id());
            switchAddresses.remove(device.id());
        }
        sendDevice(DeviceEvent.Type.DEVICE_REMOVED, device);
    }

    /**
     * Takes a device offline or back online: DEVICE_AVAILABILITY_CHANGED.
     */
    public void setOnline(Device device, boolean online) {
        ((HeldDevice) device).online = online;
        sendDevice(DeviceEvent.Type.DEVICE_AVAILABILITY_CHANGED, device);
    }

    /**
     * Adds a cable between two switch ports, held as a link each way: LINK_ADDED for each.
     */
    public void addLink(Device a, long portA, Device b, long portB) {
        sendLinks(LinkEvent.Type.LINK_ADDED, cable(a, portA, b, portB), true);
    }

    /**
     * Reports a change on a cable: LINK_UPDATED for each way.
     */
    public void updateLink(Device a, long portA, Device b, long portB) {
        sendLinks(LinkEvent.Type.LINK_UPDATED, cable(a, portA, b, portB), true);
    }

    /**
     * Removes a cable: LINK_REMOVED for each way.
     */
    public void removeLink(Device a, long portA, Device b, long portB) {
        sendLinks(LinkEvent.Type.LINK_REMOVED, cable(a, portA, b, portB), false);
    }

    /**
     * Learns an end host on a switch port; vlan 0 means none: NODE_ADDED.
     */
    public Node addHost(String ip, String mac, int vlan, Device sw, long port) {
        IpAddress addr = IpAddress.valueOf(ip);
        NodeId id = NodeId.valueOf(addr, vlan == 0 ? SegmentId.UNKNOWN : SegmentId.valueOf(VlanId.valueOf(vlan)));
        return putHost(NodeEvent.Type.NODE_ADDED, new HeldNode(id, addr, MacAddress.valueOf(mac), location(sw, port)));
    }

    /**
     * Moves an end host to another switch port: NODE_MOVED.
     */
    public Node moveHost(Node host, Device sw, long port) {
        return putHost(NodeEvent.Type.NODE_MOVED, new HeldNode(host.id(), host.ip(), host.mac(), location(sw, port)));
    }

    /**
     * Changes an end host's MAC: NODE_UPDATED.
     */
    public Node updateHost(Node host, String mac) {
        return putHost(NodeEvent.Type.NODE_UPDATED,
                new HeldNode(host.id(), host.ip(), MacAddress.valueOf(mac), host.location()));
    }

    /**
     * Forgets an end host: NODE_REMOVED.
     */
    public void removeHost(Node host) {
        synchronized (this) {
            nodes.remove(host.id());
        }
        for (NodeListener l : nodeListeners) {
            l.event(new NodeEvent(NodeEvent.Type.NODE_REMOVED, host));
        }
    }

    /**
     * Sends a switch's flow event to the flow listeners.
     */
    void sendFlowEvent(FlowEvent event) {
        for (FlowListener l : flowListeners) {
            l.event(event);
        }
    }

    private static NodeLocation location(Device sw, long port) {
        return new NodeLocation(sw.id(), InterfaceId.valueOf(BigPortNumber.valueOf(port)));
    }

    private static List<Link> cable(Device a, long portA, Device b, long portB) {
        ConnectionPoint ca = new DefaultConnectionPoint(a.id(), InterfaceId.valueOf(BigPortNumber.valueOf(portA)));
        ConnectionPoint cb = new DefaultConnectionPoint(b.id(), InterfaceId.valueOf(BigPortNumber.valueOf(portB)));
        List<Link> both = new ArrayList<>();
        both.add(new DefaultLink(ca, cb));
        both.add(new DefaultLink(cb, ca));
        return both;
    }

    private void sendDevice(DeviceEvent.Type type, Device device) {
        for (DeviceListener l : deviceListeners) {
            l.event(new DeviceEvent(type, device));
        }
    }

    private void sendLinks(LinkEvent.Type type, List<Link> both, boolean held) {
        synchronized (this) {
            if (held) {
                links.addAll(both);
            } else {
                links.removeAll(both);
            }
        }
        for (Link link : both) {
            for (LinkListener l : linkListeners) {
                l.event(new LinkEvent(type, link));
            }
        }
    }

    private Node putHost(NodeEvent.Type type, HeldNode host) {
        synchronized (this) {
            nodes.put(host.id(), host);
        }
        for (NodeListener l : nodeListeners) {
            l.event(new NodeEvent(type, host));
        }
        return host;
    }

    // ---- ControllerService

    @Override
    public void addFlowListener(FlowListener listener) {
        flowListeners.add(listener);
    }

    @Override
    public void removeFlowListener(FlowListener listener) {
        flowListeners.remove(listener);
    }

    @Override
    public synchronized Set<DataPathInfo> getAllDataPathInfo() {
        Set<DataPathInfo> all = new LinkedHashSet<>();
        for (HeldDevice d : devices.values()) {
            if (d.dpid() != null && d.isOnline()) {
                all.add(new DataPathInfo(d.dpid(), switchAddresses.get(d.id())));
            }
        }
        return all;
    }

    @Override
    public synchronized DataPathInfo getDataPathInfo(DataPathId dpid) {
        HeldDevice d = devices.get(DeviceId.valueOf(dpid));
        return d == null || !d.isOnline() ? null : new DataPathInfo(dpid, switchAddresses.get(d.id()));
    }

    // ---- DeviceService

    @Override
    public void addListener(DeviceListener listener) {
        deviceListeners.add(listener);
    }

    @Override
    public void removeListener(DeviceListener listener) {
        deviceListeners.remove(listener);
    }

    @Override
    public synchronized Iterator<Device> getDevices() {
        return new ArrayList<Device>(devices.values()).iterator();
    }

    @Override
    public synchronized Device getDevice(DataPathId dpid) {
        HeldDevice d = devices.get(DeviceId.valueOf(dpid));
        return d != null && dpid.equals(d.dpid()) ? d : null;
    }

    @Override
    public synchronized Device getDevice(DeviceId id) {
        return devices.get(id);
    }

    // ---- LinkService

    @Override
    public void addListener(LinkListener listener) {
        linkListeners.add(listener);
    }

    @Override
    public void removeListener(LinkListener listener) {
        linkListeners.remove(listener);
    }

    @Override
    public synchronized Iterator<Link> getLinks() {
        return new ArrayList<>(links).iterator();
    }

    @Override
    public synchronized Set<Link> getLinksFrom(DeviceId id) {
        Set<Link> from = new HashSet<>();
        for (Link l : links) {
            if (l.src().elementId().equals(id)) {
                from.add(l);
            }
        }
        return from;
    }

    @Override
    public synchronized Set<Link> getLinksTo(ConnectionPoint cp) {
        Set<Link> to = new HashSet<>();
        for (Link l : links) {
            if (l.dst().equals(cp)) {
                to.add(l);
            }
        }
        return to;
    }

    // ---- NodeService

    @Override
    public void addListener(NodeListener listener) {
        nodeListeners.add(listener);
    }

    @Override
    public void removeListener(NodeListener listener) {
        nodeListeners.remove(listener);
    }

    @Override
    public synchronized Iterator<Node> getNodes() {
        return new ArrayList<Node>(nodes.values()).iterator();
    }

    @Override
    public synchronized Set<Node> getNodes(IpAddress ip) {
        Set<Node> found = new LinkedHashSet<>();
        for (HeldNode n : nodes.values()) {
            if (n.ip().equals(ip)) {
                found.add(n);
            }
        }
        return found;
    }
}
