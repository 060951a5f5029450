package com.lantetia.upraise.exception;

/**
 * This exception is thrown, when feedback tag already used by user.
 * 
 */
public class FeedbackTagUsedException extends RuntimeException {

    private static final long serialVersionUID = 8733356543283658867L;

    /**
     * Constructs a new {@link FeedbackTagUsedException}.
     */
    public FeedbackTagUsedException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Constructs a new {@link FeedbackTagUsedException}.
     */
    public FeedbackTagUsedException(String message) {
        super(message);
    }

    /**
     * Constructs a new {@link FeedbackTagUsedException}.
     */
    public FeedbackTagUsedException() {

    }

}
