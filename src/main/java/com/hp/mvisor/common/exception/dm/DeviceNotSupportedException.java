package com.hp.mvisor.common.exception.dm;

/**
 * Thrown when the device does not support monitor flows.
 */
public class DeviceNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     */
    public DeviceNotSupportedException(String message) {
        super(message);
    }
}
