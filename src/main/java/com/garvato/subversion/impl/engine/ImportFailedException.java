/*
 * Checked exception for a failed import. An OutOfMemoryError argument selects the more specific
 * constructor, which uses a localized out-of-memory message instead of the error's own.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.subversion.i18n.Messages;

public class ImportFailedException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImportFailedException(Throwable e) {
        super(e.getLocalizedMessage(), e);
    }

    public ImportFailedException(OutOfMemoryError e) {
        super(Messages.getString("Error.OutOfMemoryError"), e);
    }

}
