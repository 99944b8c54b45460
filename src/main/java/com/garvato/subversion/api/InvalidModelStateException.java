package com.garvato.subversion.api;

import com.garvato.modelio.internal.cms.CmsDriverException;

/**
 * This exception must be thrown when a model element state, detected during synchronization process, doesn't follows the rules and may no longer be managed.
 */
public class InvalidModelStateException extends SubversionException {
	private static final long serialVersionUID = 1L;

	/**
	 * Build a SubversionException from the thrown exception.
	 * 
	 * @param cause the thrown exception.
	 */
	public InvalidModelStateException(Throwable cause) {
        // Wraps any cause that isn't a CmsDriverException, as is.
        super (cause);
    }

	/**
	 * Build a SubversionException using the message given.
	 * 
	 * @param message The message illustrating why there it's bad
	 */
    public InvalidModelStateException(String message) {
		super (message);
	}

	/**
	 * Build a SubversionException from the thrown exception with custom message.
	 * 
	 * @param message the custom message
	 * @param cause the thrown exception.
	 */
    public InvalidModelStateException(String message, Throwable cause) {
        super (message, cause);
    }

	/**
	 * Constructor that transform an {@link CmsDriverException} to a {@link SubversionException}
	 * @param cause - The cause of the exception thrown 
	 */
	public InvalidModelStateException(CmsDriverException cause) {
		// Separate overload: Java picks it over the Throwable one whenever the argument's static
		// type is CmsDriverException.
		super (cause);
	}

}
