package com.hp.mvisor.common.config;

/**
 * States of a monitor (tap) configuration.
 */
public enum MonitorState {
    ACTIVE, PARTIAL, INACTIVE
}
