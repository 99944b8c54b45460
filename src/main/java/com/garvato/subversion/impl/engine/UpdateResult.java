/*
 * Adapts the CMS driver's update result to IUpdateDetails. Created and updated refs are resolved
 * to live model elements, and any ref the model cannot find is logged and left out. Deleted refs
 * are passed through as refs, and the symbol service is handed out so callers can still name them.
 * Each getter call builds a new list.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.model.IModel;
import com.garvato.modelio.internal.cms.ICmsUpdateResult;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.api.IUpdateDetails;
import com.garvato.subversion.impl.LogService;

import java.util.ArrayList;
import java.util.List;

class UpdateResult implements IUpdateDetails {

    private ISymbolService symbolService ;
    private ICmsUpdateResult cmsResult ;
    private IModel imodel;
    private LogService logger;

    UpdateResult (ICmsUpdateResult cmsResult, IModel model, ISymbolService symbolService, LogService logger) {
        this.symbolService = symbolService ;
        this.cmsResult = cmsResult ;
        this.imodel = model ;
	    this.logger = logger;
    }


    @Override
    public List<IElement> getCreatedElements() {
        List<IElement> ret = new ArrayList<> () ;
        // The returned list can be shorter than the driver's list when refs do not resolve.
        for (ObRef ref : cmsResult.getCreatedElements()) {
            IElement el = imodel.findByRef (ref) ;
            if (el != null) 
                ret.add (el) ;
            else
                logger.warn("Created " + ref + " reference not found in the model.") ;
        }
        return ret;
    }

    @Override
    public List<ObRef> getDeletedElements() {
        // Returns the driver's list itself, not a copy built here.
        return cmsResult.getDeletedElements();
    }


    @Override
    public ISymbolService getSymbolService() {
        return symbolService;
    }


    @Override
    public List<IElement> getUpdatedElements() {
        List<IElement> ret = new ArrayList<> () ;
        // Resolved the same way as created elements, with unresolved refs logged and dropped.
        for (ObRef ref : cmsResult.getUpdatedElements()) {
            IElement el = imodel.findByRef (ref) ;
            if (el != null) 
                ret.add (el) ;
            else
                logger.warn("Updated " + ref + " reference not found in the model.") ;
        }
        return ret;
    }
}
