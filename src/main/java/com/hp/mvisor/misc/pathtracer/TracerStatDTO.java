package com.hp.mvisor.misc.pathtracer;

/**
 * The packets a link carried during a path analysis.
 */
public class TracerStatDTO {

    private final long packetCount;

    /**
     * Creates the stat.
     */
    public TracerStatDTO(long packetCount) {
        this.packetCount = packetCount;
    }

    /**
     * Returns the packet count.
     */
    public long packetCount() {
        return packetCount;
    }

    @Override
    public String toString() {
        return Long.toString(packetCount);
    }
}
