package com.hp.mvisor.common.exception.dm;

/**
 * Thrown when the device refuses the controller's credentials.
 */
public class AuthenticationFailureException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception with a message.
     */
    public AuthenticationFailureException(String message) {
        super(message);
    }
}
