package com.garvato.subversion.impl;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.modelio.Modelio;

/**
 * Wraps the Modelio log service for a given module.
 * 
 */
public class LogService {
	/**
	 * Passed with every entry to the platform log service. It is set once, in the constructor.
	 */
	private IMdac module;

	/**
	 * Build the LogService with the corresponding module.
	 * 
	 * @param module
	 *            The module this log belongs to.
	 */
	LogService(IMdac module) {
		// Package-private, so only classes in this package, such as SubversionMdac, create
		// instances.
		this.module = module;
	}

	/**
	 * Log the exception in error.
	 * 
	 * @param t
	 *            The occurred exception.
	 */
	public void error(Throwable t) {
		// The platform log service is fetched through Modelio.getInstance() on every call and is
		// never kept in a field.
		Modelio.getInstance().getLogService().error(module, t);
	}
	
	/**
	 * Log the message as an error.
	 * 
	 * @param message
	 *            The error message.
	 */
	public void error(String message) {
		Modelio.getInstance().getLogService().error(module, message);
	}
	
	/**
	 * Log a warning exception, reported through the error log.
	 * 
	 * @param t
	 *            The occurred exception.
	 */
	public void warn(Throwable t) {
		Modelio.getInstance().getLogService().error(module, t);
	}
	
	/**
	 * Log a warning message, reported through the error log.
	 * 
	 * @param message
	 *            The warning message.
	 */
	public void warn(String message) {
		Modelio.getInstance().getLogService().error(module, message);
	}

	/**
	 * Log an information message, reported through the error log.
	 * 
	 * @param message
	 *            The information message.
	 */
	public void info(String message) {
		Modelio.getInstance().getLogService().error(module, message);
	}
}
