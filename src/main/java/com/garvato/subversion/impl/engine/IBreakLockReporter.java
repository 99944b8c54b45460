package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.internal.cms.CmsDriverException;

/**
 * This interface defines callback methods called to report success, failure or error when breaking locks.
 * 
 */
public interface IBreakLockReporter {

    /**
     * Report the succes of the unlock command on the specified element.
     * 
     * @param ref
     *            of the unlocked model element
     */
    public void reportSuccess(ObRef ref);

    /**
     * Report a failure to unlock the specified element.
     * 
     * @param ref
     *            of the model element
     */
    public void reportFailure(ObRef ref);

    /**
     * Report an irrecoverable error while unlocking the element.
     * 
     * @param ref
     *            of the model element
     * @param exc
     *            exception thrown while trying to unlock
     */
    public void reportError(ObRef ref, CmsDriverException exc);

}
