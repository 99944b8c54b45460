// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms.admin.modules;

import com.garvato.modelio.api.model.extension.IModule;
import com.garvato.modelio.core.IModelingSession;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Checks the modules the repository requires (admin/modules.conf, lines "name=version") against
 * the modules installed in the project. The stand-in cannot deploy modules: a required module that
 * is not installed makes the check fail.
 */
public class SelectedModuleManager {
	private final IModelingSession session;
	private final File modulesConf;

	public SelectedModuleManager(IModelingSession session, File modulesConf, boolean confirmUpdate) {
		this.session = session;
		this.modulesConf = modulesConf;
	}

	/** True when every module the repository lists is installed in the project. */
	public boolean checkSelectedModules(IProgressMonitor monitor) throws IOException {
		if (this.modulesConf == null || !this.modulesConf.isFile()) {
			return true;
		}
		Properties required = new Properties();
		try (InputStream is = Files.newInputStream(this.modulesConf.toPath())) {
			required.load(is);
		}
		Set<String> installed = new HashSet<>();
		for (IModule m : this.session.getModel().getProject().getInstalled()) {
			installed.add(m.getName());
		}
		return installed.containsAll(required.stringPropertyNames());
	}
}
