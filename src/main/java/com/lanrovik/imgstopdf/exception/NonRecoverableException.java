package com.lanrovik.imgstopdf.exception;

/**
 * Unchecked exception for failures that end the run, e.g. an unreadable
 * image folder or a PDF that cannot be written. Caught and logged in main.
 */
public class NonRecoverableException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public NonRecoverableException(String message, Throwable cause) {
        super(message, cause);
    }
}
