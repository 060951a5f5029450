package com.lantetia.upraise.exception;

/**
 * This exception is thrown, when objective cycle is already used.
 */
public class ObjectiveCycleUsedException extends RuntimeException {

    private static final long serialVersionUID = -5905942865879637107L;

    /**
     * Constructor for {@link ObjectiveCycleUsedException}
     */
    public ObjectiveCycleUsedException() {
        
    }
    
    /**
     * Constructor for {@link ObjectiveCycleUsedException}
     * 
     * @param message Error message
     * @param throwable Throwable exception caught
     */
    public ObjectiveCycleUsedException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Constructor for {@link ObjectiveCycleUsedException}
     * 
     * @param message Error Message
     */
    public ObjectiveCycleUsedException(String message) {
        super(message);
    }

    /**
     * Constructor for {@link ObjectiveCycleUsedException}
     * 
     * @param throwable Catched exception
     */
    public ObjectiveCycleUsedException(Throwable throwable) {
        super(throwable);
    }
}
