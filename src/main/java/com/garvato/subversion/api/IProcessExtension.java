package com.garvato.subversion.api;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;

import java.util.Collection;

/**
 * Hooks run around the peer's get-lock, update, commit and revert. A null from preGetLock or
 * preUpdate passes the pre-hook, and false from preCommit cancels the commit. Pre-hooks receive
 * objects that can still be changed before analysis; post-hooks only read results. Any UI shown
 * from a pre-hook has to follow the dispatch rule in their docs, otherwise the UI loops
 * indefinitely.
 */
public interface IProcessExtension {

    /**
     * This pre hook is called before the strategic get lock operation, before the call to create
     * {@link GetLockParameters}.
     * <p>
     * If any UI must be displayed, use the SwingUtilities#invokeAndWaitLater method. Otherwise the UI will loop
     * indefinitely.
     * <p>
     * Parameter is used to define whether the new {@link ICommitConfiguration} authorize the import
     * of non versioned model elements when required by the chain of model elements (containing
     * {@link ICommitConfiguration} elements) to configure the pre-computed {@link GetLockParameters}.pre
     * 
     * @return the {@link GetLockParameters}; <code>null</code> to pass the pre-hook
     */
    public GetLockParameters preGetLock( Collection<IElement> selection);

    /**
     * This pre hook is called before the strategic update, before the call to create {@link IUpdateDetails}.
     * <p>
     * If any UI must be displayed, use the SwingUtilities#invokeAndWaitLater method. Otherwise the UI will loop
     * indefinitely.
     * <p>
     * Parameters are used to define whether the new {@link ICommitConfiguration} authorize the import
     * of non versioned model elements when required by the chain of model elements (containing
     * {@link ICommitConfiguration} elements) to configure the pre-computed {@link GetLockParameters}.pre
     * 
     * @return the {@link UpdateParameters}; <code>null</code> to pass the pre-hook
     */
    public UpdateParameters preUpdate(Collection<IElement> selection);

    /**
     * This pre hook is called before the strategic commit, before the call to create IcommitDetails.
     * <p>
     * If any UI must display, use the SwingUtilities#invokeAndWaitLater method. Otherwise the
     * UI will loop indefinitely.
     * 
     * @param configuration the real {@link ICommitDetail} object to modify before analysis.
     * @return <code>true</code> to continue the execution; <code>false</code> to cancel.
     */
    public boolean preCommit(ICommitConfiguration configuration);

    /**
     * This post hook is called at the end of the strategical commit. The {@link ICommitResult} is
     * not modifiable in this hook.
     * 
     * @param result The result that contains the element that have been added, updated, deleted after the commit operation. 
     * This isn't a related commit detail object.
     */
    public void postCommit(ICommitResult result);

    /**
     * This post hook is called after the strategical update operation of the peer.
     * 
     * @param details The result that contains the element that have been updated, deleted ofter the update operation.
     */
    public void postUpdate(IUpdateDetails details);

    /**
     * Called after the revert; the details include its error map.
     */
    public void postRevert(IRevertDetails details);

    /**
     * Receives the revert configuration before it runs; recursion, selection and lock release can
     * still be changed there.
     */
    public boolean preRevert(IRevertConfiguration configuration);

    /**
     * This post hook is called at the end of the strategical get lock. The result is not
     * modifiable in this hook.
     * 
     * @param details The get lock operation result
     */
	public void postGetLock(IGetLockDetails details);

}
