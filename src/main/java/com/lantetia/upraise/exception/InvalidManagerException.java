package com.lantetia.upraise.exception;

/**
 * This exception is thrown, when the manager given for a user is not valid.
 * 
 */
public class InvalidManagerException extends Exception {

    private static final long serialVersionUID = -2914550478163375802L;

    /**
     * Constructs a new {@link InvalidManagerException}.
     */
    public InvalidManagerException() {

    }

}
