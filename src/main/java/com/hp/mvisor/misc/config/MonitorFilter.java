/*
 * Describes one monitor flow through seven final fields and gives it value semantics. equals,
 * hashCode and toString each use all seven fields. Two flows built from the same values therefore
 * count as one entry in a hash set such as DeviceMonitorConfig.filters(). The six-argument
 * constructor delegates to the seven-argument one, so both build the same shape of object.
 */
package com.hp.mvisor.misc.config;

import com.hp.mvisor.common.config.Filter;
import com.hp.util.ip.BigPortNumber;
import com.hp.util.ip.IpAddress;

import java.util.Objects;

/**
 * A monitor flow, equal to another with the same values.
 */
public class MonitorFilter implements Filter {

    private final IpAddress srcIp;
    private final IpAddress destIp;
    /**
     * Null means any in-port, and equals and hashCode treat two null ports as equal.
     */
    private final BigPortNumber inPort;
    private final long cookieId;
    private final int hardTimeout;
    private final int idleTimeout;
    private final int flowPriority;

    /**
     * Creates a flow that matches any in-port.
     */
    public MonitorFilter(IpAddress srcIp, IpAddress destIp, long cookieId, int hardTimeout, int idleTimeout,
            int flowPriority) {
        // Passes a null port so that all fields are still set by the one full constructor.
        this(srcIp, destIp, null, cookieId, hardTimeout, idleTimeout, flowPriority);
    }

    /**
     * Creates a flow that matches the in-port.
     */
    public MonitorFilter(IpAddress srcIp, IpAddress destIp, BigPortNumber inPort, long cookieId, int hardTimeout,
            int idleTimeout, int flowPriority) {
        this.srcIp = srcIp;
        this.destIp = destIp;
        this.inPort = inPort;
        this.cookieId = cookieId;
        this.hardTimeout = hardTimeout;
        this.idleTimeout = idleTimeout;
        this.flowPriority = flowPriority;
    }

    @Override
    public IpAddress srcIp() {
        return srcIp;
    }

    @Override
    public IpAddress destIp() {
        return destIp;
    }

    @Override
    public BigPortNumber inPort() {
        return inPort;
    }

    @Override
    public long cookieId() {
        return cookieId;
    }

    @Override
    public int hardTimeout() {
        return hardTimeout;
    }

    @Override
    public int idleTimeout() {
        return idleTimeout;
    }

    @Override
    public int flowPriority() {
        return flowPriority;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null, so equals(null) returns false without a separate check.
        if (!(o instanceof MonitorFilter)) {
            return false;
        }
        MonitorFilter f = (MonitorFilter) o;
        // Objects.equals matches the nullable address and port fields when both are null, and the
        // primitive fields compare with ==.
        return Objects.equals(srcIp, f.srcIp) && Objects.equals(destIp, f.destIp) && Objects.equals(inPort, f.inPort)
                && cookieId == f.cookieId && hardTimeout == f.hardTimeout && idleTimeout == f.idleTimeout
                && flowPriority == f.flowPriority;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal flows get equal hash codes;
        // cookieId is boxed to a Long here.
        return Objects.hash(srcIp, destIp, inPort, cookieId, hardTimeout, idleTimeout, flowPriority);
    }

    @Override
    public String toString() {
        // A null port prints as the text null.
        return "MonitorFilter{srcIp=" + srcIp + ", destIp=" + destIp + ", inPort=" + inPort + ", cookieId=" + cookieId
                + ", hardTimeout=" + hardTimeout + ", idleTimeout=" + idleTimeout + ", flowPriority=" + flowPriority
                + "}";
    }
}
