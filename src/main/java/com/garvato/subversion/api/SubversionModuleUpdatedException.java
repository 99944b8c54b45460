package com.garvato.subversion.api;

/**
 * This class must be thrown when the current subversion module is no longer installed and an update process is ongoing.
 */
public class SubversionModuleUpdatedException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Default constructor with custom message.
     * 
     * @param message the custom message
     */
    public SubversionModuleUpdatedException(String message) {
        // Only a message constructor exists, so no cause can be attached.
        super(message);
    }
}
