package com.garvato.subversion.api;

/**
 * that kind of driver contains list of element where properties must be managed
 *
 */
public interface IRepositoryProperties {
	/**
	 * Both look up a property by query path and report failures as SubversionException.
	 */
	public String getStringProperty(String queryPath)throws SubversionException;
	public String getTextProperty(String queryPath)throws SubversionException;
}
