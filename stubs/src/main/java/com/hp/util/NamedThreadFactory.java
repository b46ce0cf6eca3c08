// Stand-in for the controller utility library's NamedThreadFactory (the library cannot be had here).
package com.hp.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread factory whose threads are named after a prefix and a sequence number.
 */
public final class NamedThreadFactory implements ThreadFactory {

    private final String prefix;
    private final AtomicInteger count = new AtomicInteger();

    private NamedThreadFactory(String prefix) {
        this.prefix = prefix;
    }

    /**
     * Returns a factory naming its threads prefix-1, prefix-2 and so on.
     */
    public static ThreadFactory namedThreads(String prefix) {
        return new NamedThreadFactory(prefix);
    }

    @Override
    public Thread newThread(Runnable r) {
        return new Thread(r, prefix + "-" + count.incrementAndGet());
    }
}
