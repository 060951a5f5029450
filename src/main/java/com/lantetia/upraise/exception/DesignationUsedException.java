package com.lantetia.upraise.exception;

/**
 * This exception is thrown, when designation already used by user.
 * 
 */
public class DesignationUsedException extends Exception {

    private static final long serialVersionUID = 8733356543283658867L;

    /**
     * Constructs a new {@link DesignationUsedException}.
     */
    public DesignationUsedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new {@link DesignationUsedException}.
     */
    public DesignationUsedException(String message) {
        super(message);
    }

    /**
     * Constructs a new {@link DesignationUsedException}.
     */
    public DesignationUsedException() {

    }

}
