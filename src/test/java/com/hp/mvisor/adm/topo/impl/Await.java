package com.hp.mvisor.adm.topo.impl;

import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

/**
 * Bounded polling for effects that the manager applies on its worker threads.
 */
final class Await {

    private Await() {
    }

    /**
     * Waits up to 30 seconds for the condition, failing with the message when it does not hold by then.
     */
    static void until(String message, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting: " + message);
            }
            Thread.sleep(20);
        }
    }
}
