package com.garvato.subversion.api;

/**
 * Class that must be thrown during update of the configuration when it failed.
 * 
 */
public class UpdateConfigFailedException extends ConfigurationUpdateException {

    private static final long serialVersionUID = 1L;

    /**
     * Default constructor with custom message
     * 
     * @param message the custom message
     */
    public UpdateConfigFailedException(String message) {
        super(message);
    }

    /**
     * Default constructor with custom message and cause exception
     * 
     * @param message the custom message
     * @param cause the cause exception
     */
    public UpdateConfigFailedException(String message, Throwable cause) {
        // Keeps the underlying failure as the cause, so its stack trace survives the wrap.
        super(message, cause);
    }

}
