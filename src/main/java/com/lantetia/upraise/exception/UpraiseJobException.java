package com.lantetia.upraise.exception;

/**
 * UpraiseJobException is a exception class for errors which occur in Upraise jobs
 *
 */
public class UpraiseJobException extends Exception {
    
    private static final long serialVersionUID = 6861821835288632416L;

    /**
     * Constructor for {@link UpraiseJobException}
     * 
     * @param message Error message
     */
    public UpraiseJobException(String message) {
        super(message);
    }
    
    /**
     * Constructor for {@link UpraiseJobException}
     * 
     * @param message Error message
     * @param throwable Throwable exception caught
     */
    public UpraiseJobException(String message, Throwable throwable) {
        super(message, throwable);
    }

    /**
     * Constructor for {@link UpraiseJobException}
     * 
     * @param throwable Catched exception
     */
    public UpraiseJobException(Throwable throwable) {
        super(throwable);
    }
}
