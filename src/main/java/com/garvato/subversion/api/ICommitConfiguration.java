package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Commit setup passed to IProcessExtension.preCommit before analysis. setRecursive and addElements
 * regenerate getSelection() and getCommitDetails(), and may import non-versioned elements the
 * dependency chain needs, so details read before those calls can be stale. Both can fail with
 * ReverseFailedException, or with InvalidModelStateException when an element's state can't be
 * determined and the commit can no longer be managed.
 */
public interface ICommitConfiguration {

    /**
     * Returns the commit message
     */
    public abstract String getMessage();

    /**
     * Returns the commit detail object
     * @return the commit detail objects
     */
    public abstract ICommitDetail getCommitDetails();

    /**
     * Returns a collection of selected elements
     * @return a collection of selected elements
     */
    public abstract Collection<IElement> getSelection();

    /**
     * Returns whether the current configuration is set to recursive commit
     * @return <code>true</code> if the configuration must commit recursively
     */
    public abstract boolean isRecursive();

    /**
     * Sets the commit message
     * @param message - The commit message
     */
    public abstract void setMessage(String message);

    /**
     * Configure the commit configuration as recursive or not.
     * Depending on the given value, the {@link ICommitConfiguration#getSelection()} and {@link ICommitDetail} will be regenerated.
     * @param recursive - The new recursive status
     * @throws ReverseFailedException - Thrown if any non-versionned element needed for commit chain cannot be imported
     * @throws InvalidModelStateException - Thrown if the state of a model element cannot be determined and the commit can no longer be managed
     */
    public abstract void setRecursive(boolean recursive, IProgressMonitor monitor) throws ReverseFailedException, InvalidModelStateException;

    /**
     * Add a collection of elements to commit. The collection of elements required by the dependency
     * graph will be kept synchronized with the added elements.
     * @param elements - A collection of element that must be added to matter of commit
     * @throws ReverseFailedException - Thrown if any non-versionned element needed for commit chain cannot be imported
     * @throws InvalidModelStateException - Thrown if the state of a model element cannot be determined and the commit can no longer be managed
     */
    public abstract void addElements(Collection<IElement> elements, IProgressMonitor monitor) throws ReverseFailedException, InvalidModelStateException;

    /**
     * 
     * @return Returns whether the configuration indicates that lock should be kept.
     */
    public abstract boolean getKeepLocks();

    /**
     * Sets whether locks are to be kept after the commit.
     * @param keepLocks -  whether locks are to be kept
     */
    public abstract void setKeepLocks(boolean keepLocks);

}
