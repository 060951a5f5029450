package com.lantetia.upraise.exception;

/**
 * This exception is thrown, when user already exist.
 * 
 */
public class UserExistsException extends Exception {

    private static final long serialVersionUID = -7740213925520187313L;

    /**
     * Constructs a new {@link UserExistsException}.
     */
    public UserExistsException() {

    }

}
