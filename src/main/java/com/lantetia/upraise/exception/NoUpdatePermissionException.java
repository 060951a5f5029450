package com.lantetia.upraise.exception;

/**
 * This exception is thrown, when the user has no update permission.
 * 
 */
public class NoUpdatePermissionException extends Exception {

    private static final long serialVersionUID = -6181726567545990130L;

    /**
     * Constructs a new {@link NoUpdatePermissionException}.
     */
    public NoUpdatePermissionException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new {@link NoUpdatePermissionException}.
     */
    public NoUpdatePermissionException(String message) {
        super(message);
    }

    /**
     * Constructs a new {@link NoUpdatePermissionException}.
     */
    public NoUpdatePermissionException() {

    }

}
