/*
 * Builds the list of modules shown in the preferences tree from the project's installed modules,
 * pairing each module with its loaded MDAC. The list is filled once in the constructor, and the
 * getter returns that same list.
 */
package com.garvato.subversion.impl.engine.preferencesversion;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.extension.IModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Model object for the preferences dialog.
 */
class PrefModel {

    IModelingSession mdaSession;
    private com.garvato.modelio.core.IModelingSession coreSession;

    private List<PrefModuleModel> modules = new ArrayList<PrefModuleModel>();

    /**
     * Constructor.
     */
    public PrefModel(IModelingSession mdaSession, com.garvato.modelio.core.IModelingSession coreSession) {
        this.mdaSession = mdaSession;
        this.coreSession = coreSession;
        init();
    }

    private void init() {
        // Installed modules with no loaded MDAC are skipped, so the list can be shorter than the
        // installed set, or empty.
        for (IModule m : mdaSession.getModel().getUmlProject().getInstalled()) {
            IMdac mdac = coreSession.getMdacRegistry().getLoadedMdac(m);
            if (mdac != null) {
                modules.add(new PrefModuleModel(m, mdac));
            }
        }
    }

    /**
     * @return the modules
     */
    public List<PrefModuleModel> getModules() {
        return modules;
    }

}
