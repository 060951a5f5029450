package com.lantetia.upraise.exception;

/**
 * This exception is thrown, when feedback tag already exist.
 * 
 */
public class FeedbackTagExistsException extends RuntimeException {

    private static final long serialVersionUID = 8733356543283658867L;

    /**
     * Constructs a new {@link FeedbackTagExistsException}.
     */
    public FeedbackTagExistsException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new {@link FeedbackTagExistsException}.
     */
    public FeedbackTagExistsException(String message) {
        super(message);
    }

    /**
     * Constructs a new {@link FeedbackTagExistsException}.
     */
    public FeedbackTagExistsException() {

    }

}
