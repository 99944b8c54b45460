package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.utils.ObRef;

/**
 * This interface defines callback methods to report detailed information, warnings or errors about an element.
 * 
 */
@Deprecated
public interface IReporter {

    /**
     * Report some information resulting from a detected change.
     * 
     * @param ref
     * @param message
     *            some information describing the effects of an operation responsible on the change.
     */
    public void reportInfo(ObRef ref, String message);

    /**
     * Report a non-critical warning event.
     * 
     * @param ref
     * @param message
     *            warning description.
     */
    public void reportWarning(ObRef ref, String message);

    /**
     * Report an irrecoverable error.
     * 
     * @param ref
     * @param message
     *            error description.
     */
    public void reportError(ObRef ref, String message);

}
