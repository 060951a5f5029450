package com.lantetia.upraise.exception;

/**
 * This exception is thrown, when review cycle is already used.
 */
public class ReviewCycleUsedException extends RuntimeException {

    private static final long serialVersionUID = -5905942865879637107L;

    /**
     * Constructor for {@link ReviewCycleUsedException}
     */
    public ReviewCycleUsedException() {
        
    }
    
    /**
     * Constructor for {@link ReviewCycleUsedException}
     * 
     * @param message Error message
     * @param throwable Throwable exception caught
     */
    public ReviewCycleUsedException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Constructor for {@link ReviewCycleUsedException}
     * 
     * @param message Error Message
     */
    public ReviewCycleUsedException(String message) {
        super(message);
    }

    /**
     * Constructor for {@link ReviewCycleUsedException}
     * 
     * @param throwable Catched exception
     */
    public ReviewCycleUsedException(Throwable throwable) {
        super(throwable);
    }
}
