package com.el.coordinator.core.common.exception;

/**
 * Stand-in for the maker's core library, which cannot be had: a business error whose message is
 * meant for the user.
 */
public class BusinessException extends RuntimeException {

    public BusinessException(String message) {
        super(message);
    }

    public BusinessException(String message, Throwable cause) {
        super(message, cause);
    }
}
