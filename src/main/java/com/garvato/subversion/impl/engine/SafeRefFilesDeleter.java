/*
 * Deletes the EXML files of the given references when closed, unless abort was called first. This
 * suits try-with-resources: the files are removed when the block ends, and an abort inside the
 * block keeps them.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.subversion.i18n.Messages;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Collection;

public class SafeRefFilesDeleter implements Closeable {
    private Collection<ObRef> toDel;

    private ICmsDriver cmsDriver;

    public SafeRefFilesDeleter(final ICmsDriver cmsDriver, final Collection<ObRef> toDel) {
        super();
        this.toDel = toDel;
        this.cmsDriver = cmsDriver;
    }

    public void abort() {
        // With the collection cleared, close does nothing.
        this.toDel = null;
    }

    @Override
    public void close() throws IOException {
        if (this.toDel != null) {
            deleteFiles();
        }
    }

    void deleteFiles() throws IOException {
        final StringBuilder report = new StringBuilder();

        for (final ObRef ref : this.toDel) {
            final File f = this.cmsDriver.getExmlFile(ref);
            // A failed delete counts as an error only if the path is still a regular file, so an
            // already missing file is not reported.
            if (!f.delete()) {
                if (f.isFile()) {
                    report.append(Messages.getString("Error.CannotDeleteFileAuto", f.getPath()));
                    report.append("\n");
                }
            }
        }

        // Every file is tried first; one IOException then lists all the failures.
        if (report.length() > 0) {
            throw new IOException(report.toString());
        }

    }
}
