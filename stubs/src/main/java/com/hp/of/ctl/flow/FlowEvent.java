// Stand-in for the OpenFlow controller's FlowEvent (the controller cannot be had here).
package com.hp.of.ctl.flow;

import com.hp.of.lib.dt.DataPathId;
import com.hp.of.lib.match.Match;

/**
 * A flow event from one switch.
 */
public class FlowEvent {

    /**
     * The flow-removed report a switch sends when a flow ends.
     */
    public static class FlowRemoved {

        private final long cookie;
        private final int priority;
        private final long packetCount;
        private final Match match;

        /**
         * Creates the report.
         */
        public FlowRemoved(long cookie, int priority, long packetCount, Match match) {
            this.cookie = cookie;
            this.priority = priority;
            this.packetCount = packetCount;
            this.match = match;
        }

        /**
         * Returns the flow's cookie.
         */
        public long getCookie() {
            return cookie;
        }

        /**
         * Returns the flow's priority.
         */
        public int getPriority() {
            return priority;
        }

        /**
         * Returns how many packets the flow matched.
         */
        public long getPacketCount() {
            return packetCount;
        }

        /**
         * Returns the flow's match.
         */
        public Match getMatch() {
            return match;
        }

        /**
         * Returns the report as text for logs.
         */
        public String toDebugString() {
            return "FlowRemoved{cookie=" + cookie + ", priority=" + priority + ", packets=" + packetCount
                    + ", match=" + match + "}";
        }
    }

    private final FlowEventType type;
    private final DataPathId dpid;
    private final FlowRemoved flowRemoved;

    /**
     * Creates the event.
     */
    public FlowEvent(FlowEventType type, DataPathId dpid, FlowRemoved flowRemoved) {
        this.type = type;
        this.dpid = dpid;
        this.flowRemoved = flowRemoved;
    }

    /**
     * Returns the kind of event.
     */
    public FlowEventType type() {
        return type;
    }

    /**
     * Returns the switch the event came from.
     */
    public DataPathId dpid() {
        return dpid;
    }

    /**
     * Returns the flow-removed report.
     */
    public FlowRemoved flowRemoved() {
        return flowRemoved;
    }
}
