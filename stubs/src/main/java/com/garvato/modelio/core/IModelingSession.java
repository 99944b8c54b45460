// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core;

import com.garvato.modelio.core.jni.IAccessManager;
import com.garvato.modelio.core.jni.INativeModelingSession;
import com.garvato.modelio.core.mda.MdacRegistry;
import com.garvato.modelio.core.model.IModel;

import java.io.File;
import java.io.IOException;

/**
 * The core modeling session: one project and its model.
 */
public interface IModelingSession {

	IModel getModel();

	INativeModelingSession getNativeSession();

	IAccessManager getAccessManager();

	MdacRegistry getMdacRegistry();

	/** @return the project space folder */
	File getProjectSpacePath();

	/**
	 * Opens the project whose model files are in projectSpace/modelDir.
	 */
	void openProject(File projectSpace, String modelDir) throws IOException;

	/**
	 * Closes the project opened in this session and releases its model.
	 */
	void closeProject();

	void save();

	/**
	 * Stand-in own: the api session of this core session (same model, same elements).
	 */
	com.garvato.modelio.api.model.IModelingSession getApiSession();

}
