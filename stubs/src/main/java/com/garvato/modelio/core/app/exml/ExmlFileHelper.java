// Stand-in for the host modeler: model files (exml) of the working copy.
package com.garvato.modelio.core.app.exml;

import com.garvato.modelio.api.utils.ObRef;

import java.io.File;

/**
 * Naming of exml files: &lt;metaclass&gt;/&lt;uuid&gt;.exml.
 */
public class ExmlFileHelper {

	private ExmlFileHelper() {
	}

	/** The element a file &lt;metaclass&gt;/&lt;uuid&gt;.exml stores; the file need not exist. */
	public static ObRef getObRef(File file) {
		String name = file.getName();
		if (name.endsWith(".exml")) {
			name = name.substring(0, name.length() - ".exml".length());
		}
		File dir = file.getAbsoluteFile().getParentFile();
		return new ObRef(dir == null ? "" : dir.getName(), name);
	}
}
