// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.cms;

import com.garvato.modelio.api.utils.ObRef;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * The dependencies recorded in a CMS node's exml file.
 */
public class CmsFileDependencies {

	public CmsFileDependencies(File exmlFile) throws IOException {
		throw new UnsupportedOperationException("not implemented yet");
	}

	/** The CMS nodes the file lists as components. */
	public Collection<ObRef> getComponents() {
		throw new UnsupportedOperationException("not implemented yet");
	}
}
