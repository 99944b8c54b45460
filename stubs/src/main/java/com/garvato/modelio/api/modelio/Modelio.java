// Stand-in for the host modeler: the entry point to the host's services.
package com.garvato.modelio.api.modelio;

import com.garvato.modelio.api.log.ILogService;
import com.garvato.modelio.api.meta.IMetamodelService;
import com.garvato.modelio.api.model.IImageService;
import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.core.app.O;
import com.garvato.modelio.core.model.MetaModelExpert;

/**
 * The host's services. The modeling session is the one of the current project.
 */
public class Modelio {

	private static final Modelio INSTANCE = new Modelio();

	/** The stand-in host's version. */
	private static final Version HOST_VERSION = new Version("2.2.1.22");

	private final ILogService logService = new PrintLogService();

	private final IImageService imageService = new MetaclassImageService();

	/** The stand-in has no views to show an element in. */
	private final INavigationService navigationService = element -> {
	};

	/** Metaclasses by name, as the host's model knows them. */
	private final IMetamodelService metamodelService = MetaModelExpert::getMetaclass;

	private final IModelioContext context = () -> HOST_VERSION;

	private Modelio() {
	}

	public static Modelio getInstance() {
		return INSTANCE;
	}

	public ILogService getLogService() {
		return this.logService;
	}

	/** The api session of the current project. */
	public IModelingSession getModelingSession() {
		return O.getDefault().getModelingSession().getApiSession();
	}

	public IImageService getImageService() {
		return this.imageService;
	}

	public INavigationService getNavigationService() {
		return this.navigationService;
	}

	public IMetamodelService getMetamodelService() {
		return this.metamodelService;
	}

	public IModelioContext getContext() {
		return this.context;
	}
}
