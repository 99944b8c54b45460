// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms.admin.ramcs;

import com.garvato.modelio.core.IModelingSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Checks the model components the repository requires (admin/ramcs.conf, lines "name=version")
 * against those deployed in the project space (ramcs/&lt;name&gt;.ramc). The stand-in cannot
 * deploy components: a required one that is missing makes the check fail.
 */
public class DeployedRamcManager {
	private final File projectSpace;
	private final File ramcsConf;

	public DeployedRamcManager(IModelingSession session, File projectSpace, File ramcsConf, boolean confirmUpdate) {
		this.projectSpace = projectSpace;
		this.ramcsConf = ramcsConf;
	}

	/** True when every model component the repository lists is deployed. */
	public boolean checkDeployedRamcs(IProgressMonitor monitor) throws IOException {
		if (this.ramcsConf == null || !this.ramcsConf.isFile()) {
			return true;
		}
		Properties required = new Properties();
		try (InputStream is = Files.newInputStream(this.ramcsConf.toPath())) {
			required.load(is);
		}
		for (String name : required.stringPropertyNames()) {
			if (!new File(this.projectSpace, "ramcs/" + name + ".ramc").isFile()) {
				return false;
			}
		}
		return true;
	}
}
