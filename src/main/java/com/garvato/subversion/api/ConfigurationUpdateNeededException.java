package com.garvato.subversion.api;

/**
 * Signals that a configuration update has to happen before the requested operation can continue.
 */
public class ConfigurationUpdateNeededException extends ConfigurationUpdateException {
	private static final long serialVersionUID = 1L;

	/**
	 * Default constructor with default message.
	 */
	public ConfigurationUpdateNeededException() {
		// Fixed message used when the caller gives no specific reason.
		super("A configuration update is needed");
	}

	/**
	 * Default constructor with custom message.
	 */
	public ConfigurationUpdateNeededException(String message) {
		super(message);
	}

}
