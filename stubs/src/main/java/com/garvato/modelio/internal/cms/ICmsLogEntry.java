// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

import java.util.Date;

/**
 * One revision of the repository log.
 */
public interface ICmsLogEntry {
	String getRevision();

	String getAuthor();

	Date getDate();

	String getMessage();
}
