/*
 * Reports a lock operation's outcome alongside an update result: the locked elements and the
 * failures, with unresolved references kept as ObRef keys mapped to strings.
 */
package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;

import java.util.Collection;
import java.util.Map;

public interface IGetLockDetails {
    
    public IUpdateDetails getUpdateResult();

    public Collection<IElement> getLockedElements();

    public Map<ObRef, String> getLockedUnresolvedReferences();

    public Map<IElement, String> getLockFailures();

    public Map<ObRef, String> getUnresolvedLockFailures();

}
