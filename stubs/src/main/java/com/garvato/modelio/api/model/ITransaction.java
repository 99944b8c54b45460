// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.api.model;

/**
 * A model transaction, opened by IModelingSession.createTransaction.
 */
public interface ITransaction {
}
