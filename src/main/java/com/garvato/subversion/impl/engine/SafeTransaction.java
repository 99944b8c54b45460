/*
 * Wraps a modeling transaction so that leaving a try-with-resources block without committing rolls
 * it back. Clearing t marks the transaction as finished.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.ITransaction;
import com.garvato.modelio.api.model.InvalidTransactionException;

public class SafeTransaction implements AutoCloseable {

    private IModelingSession mdaSession;

    private ITransaction t;

    public SafeTransaction(final IModelingSession mdaSession, final String name) {
        this.mdaSession = mdaSession;
        this.t = mdaSession.createTransaction(name);
    }

    public void commit() throws InvalidTransactionException {
        if (this.t == null) {
            // Committing twice, or after a rollback, throws.
            throw new IllegalStateException("Transaction alredy closed.");
        }

        this.mdaSession.commit(this.t);
        this.t = null;

    }

    public void rollback() {
        if (this.t != null) {
            this.mdaSession.rollback(this.t);
            this.t = null;
        }
    }

    @Override
    public void close() throws InvalidTransactionException {
        // After commit or rollback t is null, so nothing is rolled back here.
        if (this.t != null) {
            this.mdaSession.rollback(this.t);
        }

    }

}
