/*
 * Looks up a module by its reference in the modeling session and activates it through
 * MdacManagerBridge when its state is still "Initial". Modules in any other state are left as they
 * are.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.extension.IModule;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.bridges.mda.infra.MdacManagerBridge;
import com.garvato.modelio.core.IModelingSession;

/**
 * Fix broken module
 */
public class ModuleStateFixer {

    private IModelingSession coreSession;

    public ModuleStateFixer(IModelingSession coreSession) {
        this.coreSession = coreSession;
    }

    public void fixModule(ObRef ref) {
        // The found element is cast to IModule, so the reference must point at a module.
        IModule module = (IModule) coreSession.getModel().findByRef(ref);

        // Activate the module if it is still in its initial state
        String state = MdacManagerBridge.getState(module);
        if (state.equals("Initial")) {
            MdacManagerBridge.activateMdac(coreSession.getNativeSession(), module);
        }
    }

}
