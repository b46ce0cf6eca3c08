package com.hp.mvisor.misc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The log categories of the application.
 */
public enum MvisorLog {
    PATHTRACE, ADMIN, TOPOLOGY;

    /**
     * Returns the logger of this category.
     */
    public Logger getLogger() {
        return LoggerFactory.getLogger("mvisor." + name().toLowerCase());
    }
}
