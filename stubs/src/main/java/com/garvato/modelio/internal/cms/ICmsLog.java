// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

/**
 * The repository log, newest revision first, read as it is iterated.
 */
public interface ICmsLog {
	boolean hasNext() throws CmsDriverException;

	ICmsLogEntry next() throws CmsDriverException;
}
