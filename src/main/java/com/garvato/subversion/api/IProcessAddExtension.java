package com.garvato.subversion.api;

/**
 * Interface to be implemented by extension when they extends peer module to be notified of the add
 * result
 */
public interface IProcessAddExtension {

    /**
     * Method called after the add of versionned elements.
     * 
     * @param result the result of the add notified.
     */
    void postAdd(IAddResult result);

}
