package com.lantetia.upraise.exception;

/**
 * This exception is thrown, when designation already exist.
 * 
 */
public class DesignationExistsException extends Exception {

    private static final long serialVersionUID = 8733356543283658867L;

    /**
     * Constructs a new {@link DesignationExistsException}.
     */
    public DesignationExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new {@link DesignationExistsException}.
     */
    public DesignationExistsException(String message) {
        super(message);
    }

    /**
     * Constructs a new {@link DesignationExistsException}.
     */
    public DesignationExistsException() {

    }

}
