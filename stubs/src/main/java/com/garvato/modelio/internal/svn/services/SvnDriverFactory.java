// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.svn.services;

import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.modelio.internal.svn.impl.SvnDriver;

import java.io.File;

/**
 * Builds Subversion drivers.
 */
public class SvnDriverFactory {

	public SvnDriverFactory() {
	}

	/**
	 * A driver for the repository at url, whose working copy is &lt;projectSpace&gt;/.projectdata.
	 *
	 * @param url the repository URL
	 * @param credentials "login:password"
	 * @param projectSpace the project folder
	 * @return the driver
	 * @throws CmsDriverException when the URL is not valid
	 */
	public ICmsDriver getDriver(String url, String credentials, File projectSpace) throws CmsDriverException {
		int i = credentials.indexOf(':');
		String login = i < 0 ? credentials : credentials.substring(0, i);
		String password = i < 0 ? "" : credentials.substring(i + 1);
		return new SvnDriver(url, login, password, new File(projectSpace, ".projectdata"));
	}
}
