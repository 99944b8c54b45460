/*
 * Compares and merges the selected model elements against a revision taken from the Subversion
 * repository. The short execute asks for URL and revision through RevisionGetter on the UI thread,
 * then calls the long execute. The long execute refuses to run during an open transaction, exports
 * that revision into a scratch directory under the project space, and opens a second modeling
 * session on the export. It prepares that session against the current one, opens the merge window
 * on the UI thread, and finally closes the second session and deletes the directory. The short
 * form turns failures into error dialogs, while a cancelled prompt is only logged.
 */
package com.garvato.subversion.impl.engine.diffmerge;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.IModelingSession;
import com.garvato.modelio.core.ModelingSession;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.diffmerge.DiffMergeService;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.api.TransactionStillOpenException;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.LogService;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.utils.SubversionUtils;
import com.garvato.subversion.impl.utils.TransactionChecker;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class DiffMergeEngine {

    /**
     * Supplies the CMS driver, the logger and the repository connection.
     */
    private SubversionEngine engine;

    private IModelingSession coreSession;

    public DiffMergeEngine(final SubversionEngine engine,
            IModelingSession coreSession) {
        this.engine = engine;
        this.coreSession = coreSession;
    }

    public void execute(final Collection<IElement> selectedElements,
            IProgressMonitor aMonitor) {
        try {
            final RevisionGetter revisionGetter = new RevisionGetter();

            // Blocks until the prompt closes; a cancel arrives as InterruptedException and is
            // logged below as a warning, with no error dialog.
            revisionGetter.open();
            execute(selectedElements, revisionGetter.getRepositoryUrl(),
                    revisionGetter.getRevision(), aMonitor);
        } catch (SubversionException e) {
            getLogService().error(e);
            MessageDialogManager.openError(Messages.getString("Error"),
                    e.getLocalizedMessage());
        } catch (InterruptedException e) {
            getLogService().warn(e);

        } catch (TransactionStillOpenException e) {
            getLogService().error(e);
            MessageDialogManager.openError(Messages
                    .getString("Error.TransactionStillOpenException.title"),
                    Messages.getString("Error.TransactionStillOpenException.detail"));
        }
    }

    public LogService getLogService() {
        return engine.getLogger();
    }

    public void execute(final Collection<IElement> selectedElements,
            String repositoryUrl, String revision, IProgressMonitor aMonitor)
            throws SubversionException, InterruptedException,
            TransactionStillOpenException {

        // Checked before any file is touched, so a rejected call leaves the scratch directory as
        // it was.
        if (TransactionChecker.isActiveTransaction(coreSession)) {
            throw new TransactionStillOpenException();
        }

        try {
            // 200 ticks, split as 100 for the export and 100 for preparing the second session.
            SubMonitor sm = SubMonitor.convert(aMonitor, 200);
            final File destPath =
                    new File(coreSession.getProjectSpacePath(),
                            "/tmp/subversion/diff");
            // Wipes and recreates the scratch directory so files from an earlier run cannot mix
            // with this export; this also clears a directory left behind when an earlier run ended
            // with an exception.
            SubversionUtils.delete(destPath.toPath());
            destPath.mkdirs();

            sm.subTask(Messages.getString("DiffMerge.Monitor.ExportingRepository"));
            // The export goes into .projectdata, whose model subfolder is opened as the project's
            // model in the next step.
            final File dataPath = new File(destPath, ".projectdata");
            dataPath.mkdirs();
            engine.getDriver().exportRepository(sm.newChild(100),
                    repositoryUrl, revision, dataPath);

            sm.subTask(Messages.getString("DiffMerge.Monitor.PreparingExmlSession"));
            final IModelingSession exmlSession = new ModelingSession();
            try {
                exmlSession.openProject(destPath, ".projectdata/model");

                DiffMergeService.prepareExmlSession(exmlSession, coreSession,
                        sm.newChild(100));
                sm.done();

                // Now that we export the cms and prepare the sessions, open the
                // DiffMerge window.
                final Display display = Display.getDefault();
                // syncExec makes this worker thread wait until getMergeFor returns on the UI
                // thread, and only then does the finally block close the second session.
                display.syncExec(new Runnable() {
                    @Override
                    public void run() {
                        Shell parentShell = MessageDialogManager.getTopShell();

                        DiffMergeService.getDiffMerge().getMergeFor(getCoreSession(),
                                selectedElements, exmlSession, parentShell);
                    }
                });
            } finally {
                // The session on the exported revision is closed before its directory is deleted.
                exmlSession.closeProject();
            }
            // Reached only when no exception was thrown; otherwise the directory stays until the
            // next run deletes it.
            SubversionUtils.delete(destPath.toPath());
        } catch (IllegalStateException e) {
            throw new SubversionException(e);
        } catch (IOException e) {
            throw new SubversionException(SubversionUtils.getLocalizedMessage(e), e);
        } catch (CmsDriverException e) {
            throw new SubversionException(e);
        }
    }

    /**
     * Runnable that open() runs on the UI thread; run() writes the three fields, and open() reads
     * validated after syncExec returns.
     */
    private class RevisionGetter implements Runnable {
        private String revision = null;
        private String repositoryUrl;
        /**
         * Set only when the dialog returns OK; open() uses it to tell a confirmed prompt from a
         * cancelled one.
         */
        private boolean validated = false;

        public RevisionGetter() {

        }

        @Override
        public void run() {

            Shell parentShell = MessageDialogManager.getTopShell();
            DiffMergeCommandDialog dlg =
                    new DiffMergeCommandDialog(parentShell,
                            getMainEngine().getConnection().getRepository());

            // Blocking open makes dlg.open() return only after the dialog closes, with the code of
            // the button that closed it.
            dlg.setBlockOnOpen(true);
            if (dlg.open() == Window.OK) {
                revision = dlg.getRevisionNumber();
                repositoryUrl = dlg.getRepositoryUrl();
                validated = true;
            }
        }

        public void open() throws InterruptedException {
            final Display display = Display.getDefault();
            display.syncExec(this);

            // A cancelled or closed dialog is reported as InterruptedException, which the short
            // execute treats as a quiet cancel.
            if (!validated) {
                throw new InterruptedException();
            }
        }

        public String getRepositoryUrl() {
            return repositoryUrl;
        }

        public String getRevision() {
            return revision;
        }
    }

    /**
     * Accessors used from the anonymous Runnable and from RevisionGetter.
     */
    IModelingSession getCoreSession() {
        return coreSession;
    }

    SubversionEngine getMainEngine() {
        return engine;
    }
}
