package com.garvato.subversion.api;

import com.garvato.subversion.i18n.Messages;

/**
 * This exception is thrown when an operation on a non-empty transaction manager is invoked.
 * <p>
 * Use it when a method called must start on a non-empty list.
 */
public class TransactionStillOpenException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Default constructor with localized message
     */
    public TransactionStillOpenException() {
        super(localizedMessage());
    }

    /**
     * Static because the super() argument can't call instance methods; the text is looked up on
     * each construction.
     */
    private static String localizedMessage() {
        return Messages.getString("Error.TransactionStillOpenException.title");
    }
}
