package com.hp.mvisor.misc.config;

/**
 * The id of an agent's capture session.
 */
public class SessionId {
}
