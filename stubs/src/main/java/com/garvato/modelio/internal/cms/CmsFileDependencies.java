// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.app.exml.ExmlFormat;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;

/**
 * The dependencies recorded in a CMS node's exml file, read when it is built.
 */
public class CmsFileDependencies {

	private final List<ObRef> components;

	public CmsFileDependencies(File exmlFile) throws IOException {
		this.components = ExmlFormat.readComponents(exmlFile);
	}

	/** The CMS nodes the file lists as components. */
	public Collection<ObRef> getComponents() {
		return this.components;
	}
}
