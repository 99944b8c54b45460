package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * This type is composed of all the fields that must be detailed by the
 * configuration GUI to let the user make his decided.
 * 
 */
public interface ICommitResult {

    /**
     * @return The element that have been modified, deleted or created.
     */
    public abstract Collection<IElement> getModifiedElements();

    /**
     * @return The elements that have been created
     */
    public abstract Collection<IElement> getAddedElements();

    /**
     * @return The elements that have been deleted
     */
    public abstract Collection<ObRef> getDeletedElements();

    /**
     * @return The details of the moves
     */
    public abstract Set<IElementMove> getMoves();

    /**
     * @return The symbol service that can be used (understandable by the user) to display model ObRefs elements.
     */
    public abstract ISymbolService getSymbolService();

    /**
     * @return The commit message detailed a priori by the callers.
     */
    public abstract String getMessage();

    /**
     * @return a map associating the element that is required by a certain
     *         transition. It is the elements that must be loaded and added in
     *         version in order to handle the entire chain of model elements.
     */
    public abstract Map<IElement, IElement> getNeededNonVersionedElements();

    /**
     * @return <code>true</code> is the method determine that there is nothing
     *         to commit.
     */
    public abstract boolean isEmpty();
    
    /**
     * 
     * @return The commit identifier (aka. revision number) 
     */
    public String getCommittedRevision();
    
    /**
     * 
     * @return The date for the commit 
     */
    public Date getCommitDate();

    /**
     * 
     * @return The author of the commit 
     */
    public String getCommitAuthor();
}
