package com.lantetia.upraise.exception;

/**
 * This exception is thrown, when the role given for a user can not be granted.
 * 
 */
public class InvalidRoleException extends Exception {

    private static final long serialVersionUID = 5120863477933528410L;

    /**
     * Constructs a new {@link InvalidRoleException}.
     */
    public InvalidRoleException() {

    }

}
