/*
 * Brings a Subversion working copy's shared repository layout and local project up to the format
 * version of the installed module. run reads the repository version file and the local format and
 * compares both with latest. Inside one modeling transaction it migrates the repository first
 * (update check, confirmation, removal of DiagramContainer elements, regeneration, committing the
 * new version file), then the local project, then commits and saves. On failure the transaction is
 * rolled back and DeleteFilesClosable deletes the exml files of elements pulled in by the
 * working-copy update; batchMode suppresses every dialog.
 */
package com.garvato.subversion.impl.engine.migration;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.ITransaction;
import com.garvato.modelio.api.model.InvalidTransactionException;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.CmsUnlockException;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.modelio.internal.cms.ICmsLockResult;
import com.garvato.modelio.internal.cms.ICmsUpdateResult;
import com.garvato.subversion.api.IGetLockDetails;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.api.IUpdateDetails;
import com.garvato.subversion.api.UpdateConfigFailedException;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.engine.ISubversionEngine;
import com.garvato.subversion.impl.engine.ImportFailedException;
import com.garvato.subversion.impl.engine.SymbolService;
import com.garvato.subversion.impl.engine.VersionInfo;
import com.garvato.subversion.impl.engine.driver.ObNamedRef;
import com.garvato.subversion.impl.engine.driver.StructureSnapshot;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

public class SvnMigrator {
    private ISubversionEngine engine;
    private ICmsDriver cmsDriver;
    /**
     * Set by run or isMigrationNeeded; writeRepositoryVersion writes to it, so one of those must
     * run before the repository step.
     */
    private Path repoVersionPath;
    private boolean batchMode;
    /**
     * Target format, derived once from the peer module version; both the repository and local
     * versions are compared against it.
     */
    private VersionInfo latest;

    /**
     * Constructor
     *
     * @param engine
     *            the current engine
     * @param batchMode
     *            true if no GUI interaction is tolerated
     */
    public SvnMigrator(ISubversionEngine engine, boolean batchMode) {
        super();
        this.engine = engine;
        this.cmsDriver = engine.getCmsDriver();
        this.batchMode = batchMode;
        this.latest = VersionInfo.getLatest(engine.getPeerModule().getVersion());
    }

    /**
     * Perform the migration
     */
    public void run(IProgressMonitor monitor) throws IOException, UpdateConfigFailedException {
        // The path is kept in a field because writeRepositoryVersion later writes the new version
        // to this same file.
        Path wc = engine.getConnection().getWorkingCopy().toPath();
        this.repoVersionPath = VersionInfo.getRepositoryVersionPath(wc);
        VersionInfo repVersion = VersionInfo.read(this.repoVersionPath);
        VersionInfo localVersion = this.engine.getConnection().getLocalFormat();
        run(repVersion, localVersion, monitor);
    }

    /**
     * Indicate if migration is needed
     *
     * @return true if migration is needed
     */
    public boolean isMigrationNeeded() throws IOException {
        Path wc = engine.getConnection().getWorkingCopy().toPath();
        // Unlike run, this resolves the version file itself as admin/version.conf under the
        // working copy, and also stores it in repoVersionPath.
        Path admin = wc.resolve("admin");
        this.repoVersionPath = admin.resolve("version.conf");
        VersionInfo repVersion = VersionInfo.read(this.repoVersionPath);
        VersionInfo localVersion = this.engine.getConnection().getLocalFormat();
        // Uses equality, not ordering, so a format newer than latest also returns true; run then
        // throws in throwRepositoryNewer or throwProjectNewer instead of migrating.
        return (!repVersion.equals(this.latest)) || (!localVersion.equals(this.latest));
    }

    /**
     * Deletes, on close, the exml files of the refs still in the list it shares with run; run
     * empties that list after a successful save, which turns close into a no-op.
     */
    private class DeleteFilesClosable implements AutoCloseable {
        private ArrayList<ObRef> toDel;

        public DeleteFilesClosable(ArrayList<ObRef> toDel) {
            this.toDel = toDel;
        }

        @Override
        public void close() throws UpdateConfigFailedException {
            deleteFiles(toDel);
        }
    }

    private void run(VersionInfo repVersion, VersionInfo localVersion, IProgressMonitor monitor) throws UpdateConfigFailedException {
        // Nothing to do when both versions already match; no transaction is opened.
        if ((repVersion.equals(this.latest)) && (localVersion.equals(this.latest))) {
            return;
        }
        IModelingSession sess = this.engine.getMdaSession();
        ArrayList<ObRef> updatedRefs = new ArrayList<>();
        {
            // Budget of 1300 ticks: 500 for the repository, 500 for the local project, 100 after
            // the commit; setWorkRemaining trims what each earlier child did not consume.
            SubMonitor mon = SubMonitor.convert(monitor, 1300);
            ITransaction tr = sess.createTransaction("Subversion migration process");
            // The resource is closed before the catch and finally blocks run, so on failure the
            // files are deleted before the rollback.
            try (DeleteFilesClosable closable = new DeleteFilesClosable(updatedRefs)) {

                // The repository goes first because its result decides whether the local migration
                // still has to ask the user.
                boolean repositoryMigrated = this.migrateRepository(repVersion, mon.newChild(500), updatedRefs);
                mon.setWorkRemaining(800);
                this.migrateLocalProject(localVersion, mon.newChild(500), repositoryMigrated);
                mon.setWorkRemaining(300);
                monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
                sess.commit(tr);
                // Clearing tr marks the transaction as committed so the finally block does not
                // roll it back.
                tr = null;
                mon.worked(100);
                monitor.subTask(Messages.getString("Monitor.other.Save"));
                this.engine.getCoreSession().save();
                // The imported elements are now saved, so their files must survive closing the
                // resource.
                updatedRefs.clear();
            } catch (InvalidTransactionException e) {
                // An invalid transaction is not rolled back by the finally block.
                tr = null;
                throw new UpdateConfigFailedException(e.getLocalizedMessage(), e);
            } finally {
                if (tr != null) {
                    monitor.subTask(Messages.getString("Monitor.other.RollbackTransaction"));
                    sess.rollback(tr);
                }
            }
        }
    }

    /**
     * Throws when the local format is newer than latest, migrates when it is 0, and leaves any
     * format from 1 up to latest untouched.
     */
    private void migrateLocalProject(VersionInfo localVersion, IProgressMonitor monitor, boolean recreatedRepository) throws UpdateConfigFailedException {
        // migrate local project
        if (localVersion.getWcFormat() > this.latest.getWcFormat()) {
            throwProjectNewer(localVersion);
        } else if (localVersion.getWcFormat() == 0) {
            // Skips the question when the repository was just regenerated, since that step has
            // already asked.
            if (!recreatedRepository) {
                confirmProjectMigration(localVersion);
            }
            (new ProjectMigrator(this.engine, this.latest)).run(monitor);
        }
    }

    /**
     * Same version test as the local step; returns true only when the repository was regenerated
     * and its new version committed.
     */
    private boolean migrateRepository(VersionInfo repVersion, IProgressMonitor monitor, ArrayList<ObRef> updatedRefs) throws UpdateConfigFailedException {
        boolean repositoryMigrated = false;
        // migrate repository
        if (repVersion.getWcFormat() > this.latest.getWcFormat()) {
            throwRepositoryNewer(repVersion);
        } else if (repVersion.getWcFormat() == 0) {
            SubMonitor mon = SubMonitor.convert(monitor, 700);
            // The update runs before the confirmation so that the user is asked to import pending
            // changes first; the refs it adds to updatedRefs are removed from disk if the
            // migration later fails.
            checkUpToDate(mon.newChild(100), updatedRefs);
            confirmRepositoryMigration(repVersion);
            // Obsolete DiagramContainer elements are removed before regeneration.
            deleteDiagramContainer(mon.newChild(50));
            (new RepositoryRegenerator(this.engine, repVersion, this.batchMode)).run(mon.newChild(600));
            writeRepositoryVersion(mon.newChild(50));
            repositoryMigrated = true;
        }
        return repositoryMigrated;
    }

    /**
     * Looks only at direct components of the project root in the structure snapshot, keeping those
     * of metaclass DiagramContainer whose exml file exists; with none found it does nothing.
     * Otherwise it locks them, aborts if any lock failed, deletes them in the model, commits them
     * and removes their files.
     */
    private void deleteDiagramContainer(IProgressMonitor monitor) throws UpdateConfigFailedException {
        SubMonitor mon = SubMonitor.convert(monitor, 100);
        try {
            Collection<ObRef> found = new ArrayList<>();
            StructureSnapshot snapshot = this.engine.getStructureSnapshot();
            ObRef projRef = snapshot.getRoot();
            for (ObNamedRef ref : snapshot.getNode(projRef).getComponents()) {
                if (ref.mc.equals("DiagramContainer")) {
                    ObRef obRef = ref.toObRef();
                    // search for diagram container file
                    if (this.cmsDriver.getExmlFile(obRef).isFile()) {
                        found.add(obRef);
                    }
                }
            }
            if (!found.isEmpty()) {
                // lock diagram container
                String comment = "Deleting obsolete DiagramContainer";
                ICmsLockResult lr = this.cmsDriver.lock(mon.newChild(50), found, false, comment);
                // Throws unless every lock succeeded, so no element is deleted while partially
                // locked.
                handleGetLockFailure(lr, mon);
                // delete elements in model
                for (ObRef obRef : found) {
                    this.cmsDriver.delete(obRef);
                }
                this.cmsDriver.commit(mon.newChild(50), found, false, comment);
                deleteFiles(found);
            }
        } catch (CmsDriverException e) {
            throw new UpdateConfigFailedException(SubversionUtils.getLocalizedMessage(e), e);
        } catch (IOException e) {
            throw new UpdateConfigFailedException(SubversionUtils.getLocalizedMessage(e), e);
        } catch (CmsUnlockException e) {
            throw new UpdateConfigFailedException(SubversionUtils.getLocalizedMessage(e), e);
        }

    }

    /**
     * Returns only when no element was already locked and no lock failed; otherwise it always
     * throws. Interactive sessions first pass the lock result to the hook's postGetLock, wrapped
     * with empty created, updated and deleted lists.
     */
    private void handleGetLockFailure(ICmsLockResult lockRes, IProgressMonitor monitor) throws UpdateConfigFailedException {
        if (lockRes.getAlreadyLockedElements().isEmpty() && lockRes.getLockFailures().isEmpty()) {
            return;
        }

        if (!this.batchMode) {
            final SymbolService symb = this.engine.createSymbolService();
            IUpdateDetails updateDetails = new IUpdateDetails() {
                @Override
                public List<IElement> getUpdatedElements() {
                    return Collections.emptyList();
                }

                @Override
                public ISymbolService getSymbolService() {
                    return symb;
                }

                @Override
                public List<ObRef> getDeletedElements() {
                    return Collections.emptyList();
                }

                @Override
                public List<IElement> getCreatedElements() {
                    return Collections.emptyList();
                }
            };

            IGetLockDetails lockDetails = this.engine.newGetLockDetails(monitor, updateDetails, lockRes);
            this.engine.getHook().postGetLock(lockDetails);
        }
        throw new UpdateConfigFailedException(Messages.getString("SvnMigrator.CannotLockSomeElements"));
    }

    /**
     * Writes latest into the version file, adds it to version control, then commits all pending
     * changes with a message naming the new version.
     */
    private void writeRepositoryVersion(IProgressMonitor monitor) throws UpdateConfigFailedException {
        try {
            this.latest.write(this.repoVersionPath);
            this.cmsDriver.addFile(this.repoVersionPath.toFile());
            String commitMsg = Messages.getString("SvnMigrator.writeVersion.comment", this.latest.toString());
            this.cmsDriver.commitAll(monitor, commitMsg);
        } catch (IOException e) {
            throw new UpdateConfigFailedException(SubversionUtils.getLocalizedMessage(e), e);
        } catch (CmsDriverException e) {
            throw new UpdateConfigFailedException(SubversionUtils.getLocalizedMessage(e), e);
        } catch (CmsUnlockException e) {
            throw new UpdateConfigFailedException(SubversionUtils.getLocalizedMessage(e), e);
        }
    }

    /**
     * Updates the working copy and appends every created and updated ref to toDel, the list shared
     * with run. Each ref is listed in the report as " - <full name> <mc>". Interactive users may
     * import them; otherwise only creations are tolerated: for example, 0 updated and 2 created
     * lets the migration continue, while 1 updated throws with the report.
     */
    private void checkUpToDate(IProgressMonitor monitor, ArrayList<ObRef> toDel) throws UpdateConfigFailedException {
        ICmsUpdateResult updateRes;
        try {
            updateRes = this.engine.updateWorkingCopy(monitor);
        } catch (CmsDriverException e) {
            throw new UpdateConfigFailedException(SubversionUtils.getLocalizedMessage(e), e);
        }
        toDel.ensureCapacity(updateRes.getCreatedElements().size() + updateRes.getUpdatedElements().size());
        toDel.addAll(updateRes.getCreatedElements());
        toDel.addAll(updateRes.getUpdatedElements());
        if (!toDel.isEmpty()) {
            StringBuilder report = new StringBuilder();
            final SymbolService symb = this.engine.createSymbolService();
            for (ObRef r : toDel) {
                report.append(" - ");
                report.append(symb.getFullName(r));
                report.append(" ");
                report.append(r.mc);
                report.append("\n");
            }
            // Batch mode never imports, so it falls to the creations-only test below.
            boolean allowImport = !this.batchMode;
            if (allowImport) {
                final String title = Messages.getString("SvnMigrator.UpToDateProjectNeeded.title");
                final String message = Messages.getString("SvnMigrator.UpToDateProjectNeeded.detail", report.toString()) + Messages.getString("SvnMigrator.UpToDateProjectNeeded.question");
                allowImport = MessageDialogManager.openConfirm(title, message);
            }
            if (allowImport) {
                try {
                    this.engine.importRefs(monitor, toDel, symb);
                } catch (ImportFailedException e) {
                    throw new UpdateConfigFailedException(e.getLocalizedMessage(), e);
                }
            } else {
                // Created elements do not block; any updated element does.
                if (updateRes.getUpdatedElements().isEmpty() && !updateRes.getCreatedElements().isEmpty()) {
                    // only creations: the migration may go on
                } else {
                    throw new UpdateConfigFailedException(Messages.getString("SvnMigrator.UpToDateProjectNeeded.blocked", report.toString()));
                }
            }
        }
    }

    /**
     * Attempts every ref before failing: a file that could not be deleted but no longer exists
     * counts as deleted, while each file still present is logged and listed, and one exception
     * carries all the messages.
     */
    void deleteFiles(Collection<ObRef> elementReferences) throws UpdateConfigFailedException {
        StringBuilder report = new StringBuilder();
        for (ObRef ref : elementReferences) {
            File f = this.cmsDriver.getExmlFile(ref);
            if (!f.delete()) {
                if (f.isFile()) {
                    // file still exists
                    String message = Messages.getString("Error.CannotDeleteFileAuto", f.getPath());
                    this.engine.getLog().error(message);
                    report.append(message);
                    report.append("\n");
                }
            }
        }
        if (report.length() > 0) {
            throw new UpdateConfigFailedException(report.toString());
        }
    }

    /**
     * Batch mode proceeds without asking; declining the dialog aborts with the detail text, which
     * gives the old and new format numbers.
     */
    private void confirmRepositoryMigration(VersionInfo repVersion) throws UpdateConfigFailedException {
        if (this.batchMode) {
            return;
        }
        String detail = Messages.getString("SvnMigrator.RepositoryUpdateNeeded.detail", repVersion.getWcFormat(), this.latest.getWcFormat());
        String question = Messages.getString("SvnMigrator.RepositoryUpdateNeeded.question");
        boolean ok = MessageDialogManager.openConfirm(Messages.getString("SvnMigrator.RepositoryUpdateNeeded.title"), detail + "\n" + question);
        if (!ok) {
            throw new UpdateConfigFailedException(detail);
        }
    }

    /**
     * Same rule as the repository confirmation: batch mode proceeds silently and a refusal throws
     * the detail text.
     */
    private void confirmProjectMigration(VersionInfo localVersion) throws UpdateConfigFailedException {
        if (this.batchMode) {
            return;
        }
        String detail = Messages.getString("SvnMigrator.ProjectUpdateNeeded.detail", localVersion.getWcFormat(), this.latest.getWcFormat());
        String question = Messages.getString("SvnMigrator.ProjectUpdateNeeded.question");
        boolean ok = MessageDialogManager.openConfirm(Messages.getString("SvnMigrator.ProjectUpdateNeeded.title"), detail + "\n" + question);
        if (!ok) {
            throw new UpdateConfigFailedException(detail);
        }
    }

    /**
     * The log gets the full version strings, while the exception message only shows the two format
     * numbers.
     */
    private void throwRepositoryNewer(VersionInfo repVersion) throws UpdateConfigFailedException {
        this.engine.getLog().error(Messages.getString("SvnMigrator.RepositoryNewer", repVersion.toString(), this.latest.toString()));
        throw new UpdateConfigFailedException(Messages.getString("SvnMigrator.RepositoryNewer", repVersion.getWcFormat(), this.latest.getWcFormat()));
    }

    /**
     * Mirrors throwRepositoryNewer for the local project format.
     */
    private void throwProjectNewer(VersionInfo localVersion) throws UpdateConfigFailedException {
        this.engine.getLog().error(Messages.getString("SvnMigrator.ProjectNewer", localVersion.toString(), this.latest.toString()));
        throw new UpdateConfigFailedException(Messages.getString("SvnMigrator.ProjectNewer", localVersion.getWcFormat(), this.latest.getWcFormat()));
    }
}
