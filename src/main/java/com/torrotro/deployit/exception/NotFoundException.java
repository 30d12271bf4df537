package com.torrotro.deployit.exception;

/**
 * Thrown when a requested item does not exist; the message is formatted like String.format.
 */
public class NotFoundException extends RuntimeException {

    public NotFoundException(String format, Object... args) {
        super(String.format(format, args));
    }
}
