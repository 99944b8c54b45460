/*
 * Moves a project's connection to a new local format by normalizing the connection root,
 * refreshing the state of the whole model from that root, then recording and saving the new
 * format. Normalization, Subversion and I/O failures are all rethrown as
 * UpdateConfigFailedException with the same message. The format is therefore only set after both
 * earlier steps have succeeded.
 */
package com.garvato.subversion.impl.engine.migration;

import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.api.UpdateConfigFailedException;
import com.garvato.subversion.impl.engine.ConnectionNormalizationFailedException;
import com.garvato.subversion.impl.engine.ConnectionNormalizer;
import com.garvato.subversion.impl.engine.ISubversionEngine;
import com.garvato.subversion.impl.engine.VersionInfo;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Migrates the project connection to a new local format.
 */
class ProjectMigrator {
    private ISubversionEngine engine;
    private VersionInfo newFormat;

    
    ProjectMigrator(ISubversionEngine engine, VersionInfo newFormat) {
        this.engine = engine;
        this.newFormat = newFormat;
    }

    public void run(IProgressMonitor monitor) throws UpdateConfigFailedException {
        // The normalizer works on the engine's core session, the connection's working copy and the
        // CMS driver, so the engine must already hold a connection when run is called.
        ConnectionNormalizer normalizer = new ConnectionNormalizer(engine.getCoreSession(), engine.getConnection().getWorkingCopy(), engine.getCmsDriver());
        try {
            // Normalize the connection root.
            normalizer.normalize(engine.getConnection().getRoot());

            // Get status of all elements
            Collection<IModelElement> els = Collections.singletonList(engine.getConnection().getRoot());
            engine.getPeerModule().synchronizeState(els, true, monitor);

            // The new format is recorded only after normalization and state synchronization
            // succeeded; if save then throws, the IOException is wrapped below like the other
            // failures.
            engine.getConnection().setLocalFormat(newFormat);
            engine.getConnection().save();
        } catch (ConnectionNormalizationFailedException e) {
            throw new UpdateConfigFailedException(e.getLocalizedMessage(), e);
        } catch (SubversionException e) {
            throw new UpdateConfigFailedException(e.getLocalizedMessage(), e);
        } catch (IOException e) {
            throw new UpdateConfigFailedException(e.getLocalizedMessage(), e);
        }
    }
}
