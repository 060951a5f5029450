package com.lantetia.upraise.exception;

/**
 * This exception is thrown, when project already exist.
 *
 */
public class ProjectExistsException extends Exception {

    private static final long serialVersionUID = -255390413271525533L;

    /**
     * Constructs a new {@link ProjectExistsException}.
     */
    public ProjectExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new {@link ProjectExistsException}.
     */
    public ProjectExistsException(String message) {
        super(message);
    }

    /**
     * Constructs a new {@link ProjectExistsException}.
     */
    public ProjectExistsException() {

    }

}
