/*
 * Rebuilds the remote repository in the latest format from the current model. run refreshes lock
 * state from the repository, then walks the composition tree from the connection root with
 * RegenerationModel to sort elements into those to relock, to add and to regenerate. It locks the
 * locked ones, flags the added ones as managed and locked, exports each regenerated element to its
 * EXML file, schedules the additions, commits everything and refreshes locks again. Outside batch
 * mode the commit is reported to the engine hook through CommitResult, with the default hook as
 * fallback. Driver, unlock and I/O failures surface as UpdateConfigFailedException.
 */
package com.garvato.subversion.impl.engine.migration;

import com.garvato.modelio.api.model.analyst.IAnalystProject;
import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.behavior.common.IBehavior;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.app.exml.ExmlExporter;
import com.garvato.modelio.core.jni.IAccessManager;
import com.garvato.modelio.core.model.CompositionServices;
import com.garvato.modelio.core.model.IModel;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.CmsUnlockException;
import com.garvato.modelio.internal.cms.ICmsCommitResult;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.modelio.internal.cms.ICmsLockResult;
import com.garvato.subversion.api.ICommitResult;
import com.garvato.subversion.api.IElementMove;
import com.garvato.subversion.api.IGetLockDetails;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.api.IUpdateDetails;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.api.UpdateConfigFailedException;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.engine.ISubversionEngine;
import com.garvato.subversion.impl.engine.SymbolService;
import com.garvato.subversion.impl.engine.VersionInfo;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Regenerates the remote repository in the latest format.
 * <p>
 * The regeneration consists in:
 * <ol>
 * <li>Synchronizing the local locks with the remote locks,
 * <li>committing all model elements to the new format,
 * </ol>
 */
class RepositoryRegenerator {
    private ISubversionEngine engine;
    private ICmsDriver cmsDriver;
    /**
     * When true, no hook is called and no dialog is shown, neither after the commit nor on a lock
     * failure.
     */
    private boolean batchMode;
    /**
     * Latest format for the peer module's version; it only appears in the commit message.
     */
    private VersionInfo latest;
    /**
     * Created once in the constructor and shared by the export progress labels and the
     * CommitResult handed to the hook.
     */
    private SymbolService symbolService;
    /**
     * Repository format before migration, also only used in the commit message.
     */
    private VersionInfo oldVersion;

    /**
     * Sorts the elements under a project root in one depth-first pass; the constructor only seeds
     * the mandatory set, and iterate must then be called on the root to fill the other sets.
     */
    private static class RegenerationModel {
        IProject project;
        /**
         * Elements already managed and locked, which run locks again before regenerating.
         */
        Collection<IElement> toLock = new HashSet<IElement>();
        /**
         * Every CMS node kept by the walk, managed or to be added; each one gets an EXML file in
         * regenerateFiles.
         */
        Collection<IElement> toRegenerate = new HashSet<IElement>();
        /**
         * Unmanaged CMS nodes that will be flagged managed and passed to cmsDriver.add.
         */
        Collection<IElement> toAdd = new HashSet<IElement>();

        /**
         * Every element visited so far; a child already in it is skipped, so an element reached
         * twice is processed once and a cycle cannot recurse forever.
         */
        Collection<IElement> cycleCtx = new HashSet<IElement>();

        /**
         * Elements that must become managed even when not flagged added: the project's model and
         * diagram root, plus the analyst project and its non-null roots.
         */
        Collection<IElement> cmsMandatory = new HashSet<IElement>();

        /**
         * Warnings from construction; run logs them and appends them to the hook's commit message.
         */
        StringBuilder report = new StringBuilder();

        /**
         * Any root other than an IProject throws UnsupportedOperationException before anything is
         * collected.
         */
        RegenerationModel(IElement root) {
            if (root instanceof IProject) {
                project = (IProject) root;

                IAnalystProject anaProj = project.getRootRequirement();

                cmsMandatory.add(project.getModel());

                cmsMandatory.add(project.getDiagramRoot());

                // A missing analyst project is not fatal: it is only reported, and none of its
                // roots become mandatory.
                if (anaProj == null) {
                    report.append("No analyst project found in the project.");
                } else {
                    addMandatory(anaProj);
                    addMandatory(anaProj.getRequirementRoot());
                    addMandatory(anaProj.getDictionaryRoot());
                    addMandatory(anaProj.getGoalRoot());
                    addMandatory(anaProj.getBusinessRuleRoot());
                }
            } else {
                throw new UnsupportedOperationException("Only Project root is supported.");
            }
        }

        private void addMandatory(IElement el) {
            if (el != null)
                cmsMandatory.add(el);
        }

        /**
         * For a CMS node, a managed one always goes to toRegenerate and also to toLock when
         * locked, while an unmanaged one goes to toAdd and toRegenerate when flagged added or
         * isToAdd holds. Otherwise the node and its whole subtree are skipped, so a managed child
         * under an ignored unmanaged package is never seen. Non-CMS elements are not collected,
         * but their children are still visited.
         */
        public void iterate(IElement el) {
            cycleCtx.add(el);

            // -- Build the set of elements to lock or add

            IElementStatus status = el.getElementStatus();
            if (status.isCmsNode()) {
                if (status.isCmsManaged()) {
                    if (status.isCmsLocked()) {
                        toLock.add(el);
                    }
                } else {
                    if (status.isCmsAdded() || isToAdd(el)) {
                        toAdd.add(el);
                    } else {
                        // Cannot be in repository format: skip the element and its children
                        return;
                    }
                }
                toRegenerate.add(el);
            }
            // -- Iterate children

            List<IElement> children = CompositionServices.getCompositionChildren(el);
            for (IElement child : children) {
                if (!cycleCtx.contains(child)) {
                    iterate(child);
                }
            }
        }

        /**
         * A behavior qualifies when its composition owner is managed or flagged added, whether or
         * not it is mandatory; any other element qualifies only if it is mandatory.
         */
        private boolean isToAdd(IElement el) {
            if (el instanceof IBehavior) {
                return isManaged(el.getCompositionOwner());
            }

            if (cmsMandatory.contains(el)) {
                return true;
            }

            return false;
        }

        /**
         * Reads the owner's flags, not toAdd, so an owner that is only being added because it is
         * mandatory does not count.
         */
        private boolean isManaged(IElement e) {
            if (e.getElementStatus().isCmsManaged() || e.getElementStatus().isCmsAdded())
                return true;

            return false;
        }
    }

    /**
     * The latest format is derived from the peer module's version, and the symbol service is
     * created once for the whole run.
     */
    public RepositoryRegenerator(ISubversionEngine engine, VersionInfo repVersion, boolean batchMode) {
        this.engine = engine;
        this.cmsDriver = engine.getCmsDriver();
        this.symbolService = engine.createSymbolService();
        this.batchMode = batchMode;
        this.latest = VersionInfo.getLatest(engine.getPeerModule().getVersion());
        this.oldVersion = repVersion;
    }
    
    /**
     * Seven 100-unit slices: lock sync, tree walk, lock, lock failure (taken only when locking
     * fails), regeneration, commit and lock sync again.
     */
    public void run(IProgressMonitor monitor) throws UpdateConfigFailedException {
        
        SubMonitor mon = SubMonitor.convert(monitor, 700);
        
        // Synchronizing first makes the lock and managed flags read during the tree walk reflect
        // the repository.
        synchronizeLocks(mon.newChild(100));

        mon.subTask(Messages.getString("Monitor.CreateRepository.ComputingComponents"));

        IElement root = engine.getConnection().getRoot();

        RegenerationModel model = new RegenerationModel(root);
        model.iterate(root);
        mon.worked(100);

        // The report is only filled when the project has no analyst project.
        if (model.report.length() > 0) {
            engine.getLog().warn(model.report.toString());
        }
        Collection<ObRef> refsToLock = new ArrayList<ObRef>(model.toLock.size());
        for (IElement el : model.toLock) {
            refsToLock.add(new ObRef(el));
        }
        
        try {
            // Lock all locked elements
            ICmsLockResult lockRes = engine.getCmsDriver().lock(mon.newChild(100), refsToLock, false, "Migrate repository");
            // An element already locked elsewhere or a lock failure ends the migration here, since
            // handleGetLockFailure always throws; nothing is exported or committed.
            if (!lockRes.getAlreadyLockedElements().isEmpty() || !lockRes.getLockFailures().isEmpty()) {
                handleGetLockFailure(lockRes, mon.newChild(100));
            }
            
            // Mark the elements to add as managed and locked
            IAccessManager accessManager =  engine.getCoreSession().getAccessManager();
            // After this loop every element in toAdd reports managed, not added, and locked, like
            // the elements that were relocked.
            for (IElement el : model.toAdd) {
                accessManager.setCmsManaged(el, true);
                accessManager.setCmsAdded(el, false);
                accessManager.setCmsLocked(el, true);
            }

            // Generate resources in working copy
            regenerateFiles(model, mon.newChild(100));

            // Additions are scheduled only after regenerateFiles has written every EXML file.
            for (IElement el : model.toAdd) {
                cmsDriver.add(el);
            }
            
            // commit changes
            mon.subTask(Messages.getString("Monitor.Commit.SVNCommit"));
            // The message names the old and latest formats, e.g. moving from one format to the
            // next puts both versions in the commit log.
            String commitMsg = Messages.getString("SvnMigrator.CommitComment",
                    oldVersion.toString(),
                    latest.toString());
            ICmsCommitResult result = cmsDriver.commitAll(mon.newChild(100), commitMsg);
            // commitAll released every lock, the user's own too: the flags follow the repository again.
            synchronizeLocks(mon.newChild(100));

            if (!batchMode) {
                CommitResult cr = new CommitResult(result, engine.getCoreSession().getModel(), symbolService, commitMsg + "\n\n" + model.report);
                // Any exception from the hook is caught here: the commit has already happened, so
                // a hook failure does not fail the migration.
                try {
                    engine.getHook().postCommit(cr);
                } catch (Exception e) {
                    handlePostCommitFailure(e, cr);
                }
            }

        } catch (CmsDriverException e) {
            throw new UpdateConfigFailedException(e.getLocalizedMessage(), e);
        } catch (CmsUnlockException e) {
            throw new UpdateConfigFailedException(e.getLocalizedMessage(), e);
        } catch (IOException e) {
            // I/O messages go through SubversionUtils, unlike the driver exceptions, which use
            // their own localized message.
            throw new UpdateConfigFailedException(SubversionUtils.getLocalizedMessage(e), e);
        }
    }

    /**
     * Always logs the error; outside batch mode it also shows the stack trace in a warning and
     * then runs the default hook, whose own failure is only logged.
     */
    private void handlePostCommitFailure(Throwable e, ICommitResult cr) {
        engine.getLog().error(e);
        if (!batchMode) {
            StringWriter s = new StringWriter();
            e.printStackTrace(new PrintWriter(s));
            MessageDialogManager.openWarning(Messages.getString("SvnMigrator.PostCommitFailed.title"),
                    Messages.getString("SvnMigrator.PostCommitFailed.detail", s.toString()));
            try {
                engine.getDefaultHook().postCommit(cr);
            } catch (Exception e2) {
                engine.getLog().error(e2);
            }
        }
    }

    /**
     * Adapts the driver's commit result to the hook interface by resolving committed ObRefs to
     * model elements. Deleted refs, revision, date, author and emptiness are delegated, while
     * moves and needed non-versioned elements are always empty.
     */
    private static class CommitResult implements ICommitResult {
        private Collection<IElement> modified;
        private Collection<IElement> created;
        private ICmsCommitResult cmsResult;
        private ISymbolService symbolService;
        private StringBuilder report = new StringBuilder();

        public CommitResult(ICmsCommitResult cmsResult, IModel m, ISymbolService symbolService, String message) {
            this.symbolService = symbolService;
            this.cmsResult = cmsResult;
            this.report.append(message);

            modified = new ArrayList<IElement>(cmsResult.getModifiedElements().size());
            for (ObRef ref : cmsResult.getModifiedElements()) {
                addTo(modified, m, ref);
            }
            
            created = new ArrayList<IElement>(cmsResult.getAddedElements().size());
            for (ObRef ref : cmsResult.getAddedElements()) {
                addTo(created, m, ref);
            }
        }

        /**
         * A ref missing from the model is dropped and noted in the message, e.g. with three
         * modified refs of which one is not found, modified holds two elements and the message
         * gains one line.
         */
        private void addTo(Collection<IElement> coll, IModel m, ObRef ref) {
            IElement el = m.findByRef(ref);
            if (el != null) {
                coll.add(el);
            } else {
                report.append("\n");
                report.append(Messages.getString("SvnMigrator.CannotFindCommittedRef", ref.toString()));
            }
        }

        @Override
        public Collection<IElement> getModifiedElements() {
            return modified;
        }

        @Override
        public Collection<IElement> getAddedElements() {
            return created;
        }

        @Override
        public Collection<ObRef> getDeletedElements() {
            return cmsResult.getDeletedElements();
        }

        @Override
        public Set<IElementMove> getMoves() {
            return Collections.emptySet();
        }

        @Override
        public ISymbolService getSymbolService() {
            return symbolService;
        }

        @Override
        public String getMessage() {
            return report.toString();
        }

        @Override
        public Map<IElement, IElement> getNeededNonVersionedElements() {
            return Collections.emptyMap();
        }

        @Override
        public boolean isEmpty() {
            // Delegates to the driver result, so it can be false even when unresolved refs left
            // both element lists empty.
            return cmsResult.isEmpty();
        }

        @Override
        public String getCommittedRevision() {
            return cmsResult.getRevision();
        }

        @Override
        public Date getCommitDate() {
            return cmsResult.getCommitDate();
        }

        @Override
        public String getCommitAuthor() {
            return cmsResult.getAuthor();
        }
    }

    private void regenerateFiles(RegenerationModel model, IProgressMonitor aMonitor) throws CmsDriverException,
            IOException {
        SubMonitor monitor = SubMonitor.convert(aMonitor, Messages.getString("Monitor.RegenerateRepository"), 100 + 10 + 100 + 100);

        // The repository structure is created before any element file is exported into it.
        cmsDriver.createRepositoryStructure(monitor.newChild(10));

        ExmlExporter exporter = new ExmlExporter();
        // Every element is exported with the same version number, 1.
        int version = 1;

        Collection<IElement> elements = model.toRegenerate;

        SubMonitor m2 = monitor.newChild(100);
        // One unit of the export slice per element to regenerate.
        m2.beginTask("", elements.size());
        int i = 0;

        for (IElement el : elements) {
            String name = symbolService.getName(el);
            // The label is refreshed every tenth element only, e.g. with 25 elements at 10 and 20.
            if (++i % 10 == 0) {
                m2.subTask(Messages.getString("Monitor.Commit.ExportCount", i, elements.size(), name));
            }

            File filePath = cmsDriver.getExmlFile(el);

            try {
                exporter.export(el, filePath, version);
                // The exporter can return without writing a file, so a missing file is turned into
                // a FileNotFoundException.
                if (!filePath.isFile()) {
                    throw new FileNotFoundException("Exporting '" + name + "' to '" + filePath.getPath()
                            + "' didn't produce any file. ");
                }
            } catch (java.io.IOException e) {
                engine.getLog().error("trace: Failed exporting '" + name + "' to '" + filePath.getPath() + "': " + e.getMessage());
                throw e;
            }

            m2.worked(1);
        }

        monitor.done();
    }

    /**
     * Always throws UpdateConfigFailedException; outside batch mode it first reports the lock
     * result to the hook's postGetLock.
     */
    private void handleGetLockFailure(ICmsLockResult lockRes, IProgressMonitor monitor) throws UpdateConfigFailedException {
        if (!batchMode) {
            // Notify the hook of the lock failure before aborting.
            final SymbolService symb = engine.createSymbolService();
            // Nothing was updated, created or deleted at this point, so every list in the details
            // is empty.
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
            IGetLockDetails lockDetails = engine.newGetLockDetails(monitor, updateDetails, lockRes);
            engine.getHook().postGetLock(lockDetails);
        }
        throw new UpdateConfigFailedException(Messages.getString("SvnMigrator.CannotLockSomeElements"));
    }
    
    /**
     * Refreshes the state of the whole model from the connection root, the same call
     * ProjectMigrator makes, and wraps a SubversionException in UpdateConfigFailedException.
     */
    private void synchronizeLocks(IProgressMonitor monitor) throws UpdateConfigFailedException {
        Collection<IModelElement> els = Collections.singletonList(engine.getConnection().getRoot());
        try {
            engine.getPeerModule().synchronizeState(els, true, monitor);

        } catch (SubversionException e) {
            throw new UpdateConfigFailedException(e.getLocalizedMessage(), e);
        }
    }
    
}
