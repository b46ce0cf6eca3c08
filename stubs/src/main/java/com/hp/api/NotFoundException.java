// Stand-in for the SDN controller API's NotFoundException (the controller cannot be had here).
package com.hp.api;

/**
 * Thrown when a requested item does not exist.
 */
public class NotFoundException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception without a message.
     */
    public NotFoundException() {
        super();
    }

    /**
     * Creates the exception with a message.
     */
    public NotFoundException(String message) {
        super(message);
    }
}
