package com.garvato.subversion.impl.utils;

import com.garvato.modelio.core.IModelingSession;
import com.garvato.modelio.core.app.O;

/**
 * This class gives static methods to check whether a modeling session is in a
 * transaction.
 */
public class TransactionChecker {
    /**
     * Constructor.
     */
    private TransactionChecker() {
    }

    /**
     * Returns if the current modeling session is currently in a transaction.
     * 
     * @param coreSess
     *            Modeling session.
     * @return true if actual session has an active transaction.
     */
    public static boolean isActiveTransaction(final IModelingSession coreSess) {
	// Holding the native session lock is what counts as an active transaction here.
	return (coreSess.getNativeSession()).hasLock();
    }

    /**
     * Return if the current modeling session is currently in a transaction.
     * 
     * @return true if actual session has an active transaction.
     */
    public static boolean isActiveTransaction() {
	// Checks the modeling session obtained through O.getDefault().
	return isActiveTransaction(O.getDefault().getModelingSession());
    }
}
