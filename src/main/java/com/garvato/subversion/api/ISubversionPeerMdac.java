package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.module.IPeerMdac;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Services exposed by the Subversion module to other modules.
 */
public interface ISubversionPeerMdac extends IPeerMdac {

    /**
     * Get the default process extension.
     * @return the default process extension.
     */
    public abstract IProcessExtension getDefaultHook();

    /**
     * Returns the global repository properties from the repository.
     * 
     * @return the remote properties
     */
    public abstract IRepositoryProperties getAdminProperties();

    /**
     * Service to commit all the selected elements.
     * 
     * <p>The hook will be called inside the method to perform the commit.
     *  
     */
    public abstract ICommitResult commit(Collection<IElement> selectedElements, boolean performLockCommit, String message, IProgressMonitor monitor) throws SubversionModuleUpdatedException, SubversionException,
			ConfigurationUpdateException;

    /**
     * Force a status update on the given object resources.
     */
    public abstract String synchronizeState(Collection<? extends IElement> elementsToSynchronize, boolean isRecursive, IProgressMonitor monitor) throws SubversionException;

    /**
     * Locks the elements in par; the returned details carry the update result.
     * SubversionModuleUpdatedException means the module is no longer installed while an update is
     * ongoing.
     */
    public abstract IGetLockDetails checkOut(GetLockParameters par, IProgressMonitor monitor) throws SubversionModuleUpdatedException, SubversionException, ConfigurationUpdateException;

    /**
     * This defines the hook you want to use when defining your process behaviour.
     * 
     * @param hook the new hook to use
     */
    public abstract void setHook(IProcessExtension hook);

    /**
     * Reversers are asked to import non-versioned elements from Java sources when a commit chain
     * needs them.
     */
    public abstract void addCodeReverser(ICodeReverser reverser) throws IllegalArgumentException;

    /**
     * Counterpart of addCodeReverser; it declares IllegalArgumentException too.
     */
    public abstract void removeCodeReverser(ICodeReverser reverser) throws IllegalArgumentException;

	/**
	 * The import depth in pars decides how far beyond the selection the update reaches.
	 */
	public IUpdateDetails update(UpdateParameters pars, IProgressMonitor monitor) throws SubversionModuleUpdatedException, SubversionException, ConfigurationUpdateException;

	/**
	 * This method should be used to put a list of {@link IElement} into version.
	 * It will check that these {@link IElement} could be put into version without creating error.
	 * @param selectedElements
	 * 		List of {@link IElement} that the user want to put into version
	 * @param monitor
	 * 		{@link IProgressMonitor} used to follow the progression
	 * @return
	 * 		returns an {@link IAddResult} with all {@link IElement} that have been put into version, and the {@link IElement} that could not be put into version
	 * @throws SubversionModuleUpdatedException
	 * @throws SubversionException
	 * @throws {@link ConfigurationUpdateException} - Thrown when an error occur during configuration update
	 */
	public abstract IAddResult addToVersion(Collection<IElement>selectedElements, IProgressMonitor monitor) throws SubversionModuleUpdatedException, SubversionException,
            ConfigurationUpdateException, IllegalStateException;

    public abstract void cancelAdd(Collection<IElement> elements, IProgressMonitor monitor);

    public abstract IRevertDetails revert(Collection<IElement> selectedElements, boolean update, boolean releaseLocks,
            IProgressMonitor monitor) throws SubversionModuleUpdatedException, SubversionException, ConfigurationUpdateException;

    /**
     * Also declares InterruptedException, so callers must handle interruption while the connection
     * is being created.
     */
    public abstract void createRepositoryConnection(String url, String user, String password, IProgressMonitor monitor) throws SubversionException,
            SubversionModuleUpdatedException, InterruptedException;

}
