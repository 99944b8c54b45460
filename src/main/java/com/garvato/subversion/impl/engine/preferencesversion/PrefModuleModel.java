/*
 * Wraps one module's MDAC and flattens the parameters of all its parameter groups into one list of
 * parameter rows. Each row holds the parameter's configured value as read at that moment. The list
 * is built once at construction, in group order, and the getter returns it directly.
 */
package com.garvato.subversion.impl.engine.preferencesversion;

import com.garvato.modelio.api.mdac.IMdac;
import com.garvato.modelio.api.mdac.IParameterEditionModel;
import com.garvato.modelio.api.mdac.IParameterGroupModel;
import com.garvato.modelio.api.mdac.IParameterModel;
import com.garvato.modelio.api.model.extension.IModule;

import java.util.ArrayList;
import java.util.List;

/**
 * Model object for a module.
 */
class PrefModuleModel {

    private IMdac mdac;
    private IModule module;

    private List<PrefParamModel> params = new ArrayList<PrefParamModel>();

    /**
     * Constructor.
     */
    public PrefModuleModel(IModule m, IMdac mdac) {
        this.mdac = mdac;
        this.module = m;
        init();
    }

    private void init() {
        IParameterEditionModel pmodel = mdac.getParametersEditionModel();
        List<IParameterModel> parameters = new ArrayList<IParameterModel>();
        for (IParameterGroupModel g : pmodel.getGroups()) {
            parameters.addAll(g.getParameters());

            for (IParameterModel p : g.getParameters()) {
                // The value is read here once, from the MDAC configuration by parameter name, and
                // stored as a string in the row.
                params.add(new PrefParamModel(p, mdac.getConfiguration().getParameterValue(p.getName())));
            }
        }
    }

    /**
     * The module's label comes from its MDAC, not from the module object.
     */
    public String getLabel() {
        return mdac.getLabel();
    }

    /**
     * @return the parameters
     */
    public List<PrefParamModel> getParameters() {
        return params;
    }

}
