package com.lantetia.upraise.exception;

/**
 * This exception is thrown, when the input of an objective or key result operation is invalid.
 * 
 */
public class InvalidInputException extends Exception {

    private static final long serialVersionUID = 3326178412290785121L;

    /**
     * Constructs a new {@link InvalidInputException}.
     */
    public InvalidInputException(String message) {
        super(message);
    }

}
