package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

/**
 * Exception that must be thrown during reverse (code to model import) when a failure is encountered.
 * <p/>
 * It must give a clue about the source code failure location element to notify the user of any error.
 * 
 */
public class ReverseFailedException extends Exception {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until setFailureLocation is called; no constructor sets it.
	 */
	protected IElement failedElement = null;

	/**
	 * Default constructor with simple message.
	 * 
	 * @param message the message to report to user
	 */
	public ReverseFailedException(String message) {
		super(message);
	}

	/**
	 * Default constructor with cause exception.
	 * 
	 * @param cause the cause exception
	 */
	public ReverseFailedException(Throwable cause) {
		super(cause);
	}

	/**
	 * Default constructor with custom message nad cause exception
	 * 
	 * @param message the custom message
	 * @param cause the cause exception
	 */
	public ReverseFailedException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * Sets the failure location of this exception.
	 * 
	 * @param failedElement
	 *            the element for which the reverse failed, may be null.
	 * @return The current exception to be thrown by the user.
	 */
	public ReverseFailedException setFailureLocation(IElement failedElement) {
		// Null is accepted and keeps the default of no known location.
		this.failedElement = failedElement;
		// Returning this allows throw new ReverseFailedException(msg).setFailureLocation(el) in a
		// single statement.
		return this;
	}

	/**
	 * Gets the failure location, which is the element for which the reverse
	 * failed. <code>null</code> in default case.
	 *
	 * @return The failure location.
	 */
	public IElement getFailureLocation() {
		return this.failedElement;
	}
}
