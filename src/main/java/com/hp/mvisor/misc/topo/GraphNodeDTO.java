package com.hp.mvisor.misc.topo;

import com.hp.mvisor.common.topo.GraphNode;
import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.dt.DataPathInfo;
import com.hp.sdn.model.DeviceId;
import com.hp.sdn.model.NodeLocation;
import com.hp.util.ip.IpAddress;
import com.hp.util.ip.MacAddress;

/**
 * A topology node. Nodes are equal when their ids are; a switch's id is its datapath id's text.
 */
public class GraphNodeDTO implements GraphNode {

    private final String id;
    private volatile Type type;
    private IpAddress ip;
    private MacAddress mac;
    private volatile String user;
    private NodeLocation connectedTo;
    private DeviceId deviceId;

    /**
     * Creates a node that holds only its id.
     */
    public GraphNodeDTO(String id) {
        this.id = id;
    }

    /**
     * Creates a switch node that holds only its id.
     */
    public GraphNodeDTO(DataPathId dpid) {
        this(GraphNode.Type.SWITCH, dpid.toString());
    }

    /**
     * Creates a switch node with the switch's address.
     */
    public GraphNodeDTO(DataPathInfo dataPath) {
        this(dataPath.dpid());
        this.ip = dataPath.remoteAddress();
    }

    /**
     * Creates a switch node with the switch's address and device id.
     */
    public GraphNodeDTO(DataPathInfo dataPath, DeviceId deviceId) {
        this(dataPath);
        this.deviceId = deviceId;
    }

    /**
     * Creates a node of the given kind that holds only its id.
     */
    public GraphNodeDTO(GraphNode.Type type, String id) {
        this(id);
        this.type = type;
    }

    /**
     * Creates an end host node.
     */
    public GraphNodeDTO(GraphNode.Type type, String id, IpAddress ip, MacAddress mac, String user,
            NodeLocation connectedTo) {
        this(type, id);
        this.ip = ip;
        this.mac = mac;
        this.user = user;
        this.connectedTo = connectedTo;
    }

    @Override
    public String id() {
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
    public String user() {
        return user;
    }

    /**
     * Sets the user, or clears it with null.
     */
    public void user(String user) {
        this.user = user;
    }

    @Override
    public Type type() {
        return type;
    }

    /**
     * Sets the kind of node.
     */
    public void type(GraphNode.Type type) {
        this.type = type;
    }

    @Override
    public void setType(Type type) {
        type(type);
    }

    @Override
    public NodeLocation connectedTo() {
        return connectedTo;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GraphNodeDTO && id.equals(((GraphNodeDTO) o).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return "GraphNode{id=" + id + ", type=" + type + ", ip=" + ip + ", mac=" + mac + ", user=" + user
                + ", connectedTo=" + connectedTo + ", deviceId=" + deviceId + "}";
    }
}
