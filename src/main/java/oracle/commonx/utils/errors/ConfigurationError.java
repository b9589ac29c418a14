package oracle.commonx.utils.errors;

/**
 * Error found while the utility reads and validates its command line, settings and configuration file. It stops
 * the startup chain; its message is the (localized) text shown to the user.
 */
public class ConfigurationError extends RuntimeException {
    private static final long serialVersionUID = -6113290717846311530L;

    public ConfigurationError(String message) {
        super(message);
    }

    public ConfigurationError(String message, Throwable cause) {
        super(message, cause);
    }
}
