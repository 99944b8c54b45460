package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

import java.util.List;

/**
 * Outcome of addToVersion: the elements put into version, those refused, and the lock result.
 */
public interface IAddResult {

    public IGetLockDetails getLockResult();
    
    public List<IElement> getAddedElements();

    public List<IElement> getNotAddedElements();

    /**
     * Returns the symbol service that is able to resolve {@link ObRef} appearing in other methods of
     * this particular instance.
     * 
     * @return the symbol service
     * @see ObRef
     */
    public ISymbolService getSymbolService();

}
