/*
 * Holds the user's choices for a revert: the selected elements, whether children are included, and
 * whether locks are released. It also keeps the latest dependency analysis, which the shared
 * analyser recomputes whenever the selection grows or the recursion flag changes. getDetail
 * returns null until one of those has run.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.subversion.api.IRevertConfiguration;
import com.garvato.subversion.api.IRevertDetails;

import java.util.Collection;
import java.util.HashSet;

import org.eclipse.core.runtime.IProgressMonitor;

class RevertConfiguration implements IRevertConfiguration {

    private boolean isRecursive;

    /**
     * A set, so adding the same element twice keeps one entry. getSelection hands out this live
     * set rather than a copy.
     */
    private Collection<IElement> selection = new HashSet<>();

    private IRevertDetails revertDetails = null;

    private RevertDependenciesAnalyser dependenciesAnalyser;

    /**
     * Locks are released unless a caller turns this off.
     */
    private boolean releaseLocks = true;

    public RevertConfiguration(final RevertDependenciesAnalyser dependenciesAnalyser, final boolean isRecursive) {
        super();
        this.dependenciesAnalyser = dependenciesAnalyser;
        this.isRecursive = isRecursive;
    }

    @Override
    public boolean isRecursive() {
        return this.isRecursive;
    }

    @Override
    public Collection<IElement> getSelection() {
        return this.selection;
    }

    @Override
    public void addElements(final Collection<IElement> elementsToAdd, final IProgressMonitor monitor) {
        this.selection.addAll(elementsToAdd);
        // The analysis runs over the whole accumulated selection, not just the new elements, and
        // replaces the previous details.
        this.revertDetails = this.dependenciesAnalyser.execute(this.selection, isRecursive(), monitor);
    }

    @Override
    public void setRecursive(final boolean isRecursive, final IProgressMonitor monitor) {
        // Setting the current value does no work and keeps the existing details, even when they
        // are still null.
        if (this.isRecursive != isRecursive) {
            this.isRecursive = isRecursive;
            this.revertDetails = this.dependenciesAnalyser.execute(this.selection, this.isRecursive, monitor);
        }
    }

    @Override
    public IRevertDetails getDetail() {
        return this.revertDetails;
    }

    @Override
    public boolean doReleaseLocks() {
        return this.releaseLocks;
    }

    @Override
    public void setReleaseLocks(final boolean releaseLocks) {
        this.releaseLocks = releaseLocks;
    }

}
