package com.garvato.subversion.api;

import com.garvato.modelio.internal.cms.CmsDriverException;

/**
 * Signals a failure of a Subversion operation.
 */
public class SubversionException extends Exception {
	private static final long serialVersionUID = 1L;

	/**
	 * Build a SubversionException using the message given.
	 * 
	 * @param message the message
	 */
	public SubversionException(String message) {
		super(message);
	}

	/**
	 * Build a SubversionException from the thrown exception.
	 * 
	 * @param cause the thrown exception.
	 */
	public SubversionException(Throwable cause) {
		super(cause);
	}

	/**
	 * Build a SubversionException from the thrown exception with custom message.
	 * 
	 * @param message the custom message
	 * @param cause the thrown exception.
	 */
	public SubversionException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Transform a {@link CmsDriverException} to a SubversionException: the driver's message becomes
	 * the message, without the class name that {@link #SubversionException(Throwable)} would prefix.
	 * 
	 * @param cause the thrown exception.
	 */
	public SubversionException(CmsDriverException cause) {
		super(cause.getLocalizedMessage(), cause);
	}

}
