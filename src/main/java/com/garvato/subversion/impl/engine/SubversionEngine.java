package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.ITransaction;
import com.garvato.modelio.api.model.InvalidTransactionException;
import com.garvato.modelio.api.model.extension.IModule;
import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.model.uml.infrastructure.ILocalNote;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.model.uml.statik.IEnumeration;
import com.garvato.modelio.api.utils.IObListFilter;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.api.utils.exceptions.InvalidModelManipulationException;
import com.garvato.modelio.api.utils.exceptions.ObElementNotFoundException;
import com.garvato.modelio.core.app.O;
import com.garvato.modelio.core.app.exml.ExmlExporter;
import com.garvato.modelio.core.app.exml.ExmlImporter;
import com.garvato.modelio.core.jni.IAccessManager;
import com.garvato.modelio.core.model.IModel;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.CmsUnlockException;
import com.garvato.modelio.internal.cms.ElementNotVersionedException;
import com.garvato.modelio.internal.cms.ICmsCommitResult;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.modelio.internal.cms.ICmsLock;
import com.garvato.modelio.internal.cms.ICmsLockResult;
import com.garvato.modelio.internal.cms.ICmsResultEntry;
import com.garvato.modelio.internal.cms.ICmsStatus;
import com.garvato.modelio.internal.cms.ICmsUnlockResult;
import com.garvato.modelio.internal.cms.ICmsUpdateResult;
import com.garvato.modelio.internal.cms.IStatusSnapshot;
import com.garvato.modelio.internal.cms.admin.modules.SelectedModuleManager;
import com.garvato.modelio.internal.cms.admin.ramcs.DeployedRamcManager;
import com.garvato.modelio.internal.svn.services.SvnDriverFactory;
import com.garvato.subversion.api.ConfigurationUpdateNeededException;
import com.garvato.subversion.api.GetLockParameters;
import com.garvato.subversion.api.ICommitDetail;
import com.garvato.subversion.api.ICommitResult;
import com.garvato.subversion.api.ICreateConnectionParameters;
import com.garvato.subversion.api.IGetLockDetails;
import com.garvato.subversion.api.IProcessExtension;
import com.garvato.subversion.api.IRepositoryProperties;
import com.garvato.subversion.api.IRevertConfiguration;
import com.garvato.subversion.api.IRevertDetails;
import com.garvato.subversion.api.ISubversionPeerMdac;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.api.IUpdateDetails;
import com.garvato.subversion.api.InvalidModelStateException;
import com.garvato.subversion.api.ReverseFailedException;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.api.SubversionModuleUpdatedException;
import com.garvato.subversion.api.TransactionStillOpenException;
import com.garvato.subversion.api.UpdateConfigFailedException;
import com.garvato.subversion.api.UpdateParameters;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.LogService;
import com.garvato.subversion.impl.engine.add.AddEngine;
import com.garvato.subversion.impl.engine.connectionedit.ConnectionEditor;
import com.garvato.subversion.impl.engine.diffmerge.DiffMergeEngine;
import com.garvato.subversion.impl.engine.driver.CmsNodeStruct;
import com.garvato.subversion.impl.engine.driver.StructureSnapshot;
import com.garvato.subversion.impl.engine.information.InformationEngine;
import com.garvato.subversion.impl.engine.log.LogEngine;
import com.garvato.subversion.impl.engine.migration.SvnMigrator;
import com.garvato.subversion.impl.engine.tag.TagEngine;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.gui.Resources;
import com.garvato.subversion.impl.pem.BuiltinPEM;
import com.garvato.subversion.impl.utils.CmsNodeUtils;
import com.garvato.subversion.impl.utils.ModelUtils;
import com.garvato.subversion.impl.utils.SubversionModuleParameters;
import com.garvato.subversion.impl.utils.SubversionUtils;
import com.garvato.subversion.impl.utils.TransactionChecker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.dialogs.MessageDialog;

/**
 * Drives Subversion versioning of a Modelio model through an ICmsDriver and keeps the model's CMS
 * flags in line with the working copy. Every repository operation needs a driver; only startEngine
 * and createRepositoryConnection set it, and stopEngine clears it. In the model, a managed element
 * whose CmsLocked flag is set is read-only. Taking the repository lock clears the flag, while
 * updating, releasing a lock, or committing without keeping locks sets it again. Most operations
 * come in two forms: one throws for API callers, the other goes through the process extension
 * hooks and reports failures in dialogs.
 */
public final class SubversionEngine implements IModelChangeKeeperFactory {
    /**
     * Type of the local note on the connection root that stores the change keeper's history. The
     * connection itself is kept in a note of type "svn.connection".
     */
    public static final String CHANGEKEEPER_NOTE_TYPE = "cms.changes";

    private IRepositoryProperties adminProperties = null;
    private ModelHandler modelChangeHandler;
    private ModelChangeKeeper changeKeeper;
    private RepositoryConnection cnx;
    private CodeReversers codeReversers;
    private final IProcessExtension defaultPem;
    private boolean isStarted = false;
    private final IModelingSession mdaSession;

    private IAccessManager accessManager;
    private ICmsDriver cmsDriver;
    private com.garvato.modelio.core.IModelingSession coreSession;
    private LogService log;
    private SubversionModuleParameters moduleParameters;
    private IProcessExtension processExtension = null;
    private Resources resources;
    private StructureSnapshot structureSnapshot;
    private ISubversionPeerMdac subversionPeerMdac;

    public SubversionEngine(IModelingSession mdaSession, ISubversionPeerMdac subversionPeerMdac, LogService log) {
        this.log = log;
        this.coreSession = O.getDefault().getModelingSession();
        this.accessManager = coreSession.getAccessManager();
        this.mdaSession = mdaSession;
        this.resources = new Resources(subversionPeerMdac.getConfiguration().getModuleResourcesPath());
        this.defaultPem = new BuiltinPEM(subversionPeerMdac, mdaSession, getResources());
        // The built-in process extension is the default hook. setHook replaces it, while
        // getDefaultHook always returns the built-in one.
        this.processExtension = this.defaultPem;

        this.codeReversers = new CodeReversers(log);

        this.moduleParameters = new SubversionModuleParameters(subversionPeerMdac.getConfiguration());
        this.subversionPeerMdac = subversionPeerMdac;
    }

    @Override
    protected void finalize() {
        // Drops the listeners and the driver if the engine was never stopped explicitly.
        stopEngine();
    }

    /**
     * Import latest version from server, lock locally, then execute PEM.
     *
     * @param params
     *            element and options on what to get the lock.
     * @param iMonitor
     *            the monitor Used by Modelio
     * @return operation feedback.
     * @throws SubversionModuleUpdatedException
     *             like Modelio
     * @throws SubversionException
     *             like Modelio
     * @throws ConfigurationUpdateNeededException
     *             like Modelio
     * @throws UpdateConfigFailedException
     *             like Modelio
     */
    public IGetLockDetails checkOut(final GetLockParameters params, final IProgressMonitor iMonitor)
            throws SubversionModuleUpdatedException, SubversionException, ConfigurationUpdateNeededException,
            UpdateConfigFailedException {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository before the getting lock");
        }
        if (params == null) {
            throw new IllegalArgumentException("params must not be null.");
        }

        // 130 ticks go to the update, then 50 for computing components, 50 for locking, 10 for the
        // lock details, 40 for the commit and 10 for the save.
        final SubMonitor monitor = SubMonitor.convert(iMonitor, Messages.getString("Monitor.CheckOut"), 300);

        IUpdateDetails updateResult;
        try {
            updateResult = this.doUpdate(new UpdateParameters(params), monitor.newChild(130));
        } catch (final IOException e) {
            throw new SubversionException(e);
        } catch (final ImportFailedException e) {
            throw new SubversionException(e);
        } catch (final CmsDriverException e) {
            throw new SubversionException(e);
        }

        final Collection<IElement> selectedElements = new ArrayList<>(params.getElements());

        // Cleanup invalid root nodes
        for (final IElement ref : selectedElements.toArray(new IElement[selectedElements.size()])) {
            if (!ref.isValid()) {
                selectedElements.remove(ref);
            }
        }

        Collection<IElement> elementsToCheckOut;
        monitor.subTask(Messages.getString("Monitor.CheckOut.ComputingComponents"));
        // With recursion, every filtered descendant is locked, plus the roots that pass the
        // filter. Without it, only the roots and their automatic children that pass the filter are
        // locked.
        if (params.isRecursive()) {
            final IObListFilter filter = new CanBeLockedFilter();
            elementsToCheckOut = CmsNodeUtils.getAllFilteredChildren(selectedElements, filter);

            // add roots
            for (final IElement el : selectedElements) {
                if (filter.select(el)) {
                    elementsToCheckOut.add(el);
                }
            }
        } else {
            // Remove all elements that can't be locked and add interesting automatic children
            elementsToCheckOut = new ArrayList<>(selectedElements.size());
            final IObListFilter filter = new CanBeLockedFilter();
            for (final IElement el : selectedElements) {
                if (filter.select(el)) {
                    elementsToCheckOut.add(el);
                    for (final IElement sub : CmsNodeUtils.getAutomaticChildren(el)) {
                        if (filter.select(sub)) {
                            elementsToCheckOut.add(sub);
                        }
                    }
                }
            }
        }
        monitor.worked(50);

        ITransaction t = this.mdaSession.createTransaction("Unlock elements");
        try {
            final ICmsLockResult cmsLockResult = callLock(monitor.newChild(50), elementsToCheckOut,
                    params.stealLocks, params.comment);
            final IGetLockDetails lockResult = createGetLockDetails(monitor.newChild(10), updateResult, cmsLockResult);

            // The details' locked elements are the resolved ones, those the user already held a
            // lock on included, so those are made editable too.
            for (final IElement lockedEl : lockResult.getLockedElements()) {
                this.accessManager.setCmsManaged(lockedEl, true);
                // Clearing CmsLocked makes the element editable in the model now that the
                // repository lock is held.
                this.accessManager.setCmsLocked(lockedEl, false);
            }

            monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
            // The commit comes before the save so that the save persists the committed flags. If
            // the audit refuses the commit, t is nulled so the finally block does not roll back a
            // transaction that is already closed.
            this.mdaSession.commit(t);
            t = null;
            monitor.worked(40);

            monitor.subTask(Messages.getString("Monitor.other.Save"));
            getCoreSession().save();
            monitor.worked(10);
            return lockResult;
        } catch (final InvalidTransactionException e) {
            t = null;
            this.log.error("trace: Commit failed, audit probably refused the transaction");
            throw new SubversionException(e);
        } catch (final CmsDriverException e) {
            throw new SubversionException(e);
        } finally {
            if (t != null) {
                this.mdaSession.rollback(t);
            }
        }
    }

    /**
     * @param selectedElements
     *            The selected element.
     * @param iMonitor
     *            the monitor Used by Modelio
     */
    public void checkOut(final Collection<IElement> selectedElements, final IProgressMonitor iMonitor) {
        IUpdateDetails updateResult = null;
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository before the getting lock");
        }

        // A null result from the preGetLock hook cancels the checkout before any update.
        final GetLockParameters params = getHook().preGetLock(selectedElements);
        if (params == null) {
            return;
        }

        final SubMonitor monitor = SubMonitor.convert(iMonitor, Messages.getString("Monitor.CheckOut"), 310);

        try {
            // Checked before the update because doUpdate opens its own transaction.
            checkTransactionStack();
            updateResult = this.doUpdate(new UpdateParameters(params), monitor.newChild(130));
        } catch (final IOException e) {
            MessageDialogManager.openError(Messages.getString("Error.Import"), SubversionUtils.getLocalizedMessage(e));
            return;
        } catch (final ImportFailedException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("Error.Import"), SubversionUtils.getLocalizedMessage(e));
            return;
        } catch (final CmsDriverException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("Error.Import"), SubversionUtils.getLocalizedMessage(e));
            return;
        } catch (final ConfigurationUpdateNeededException e) {
            // Only logged here; unlike the other failures, no dialog is shown.
            this.log.error(SubversionUtils.getLocalizedMessage(e));
            return;
        } catch (final UpdateConfigFailedException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("UpdateConf.ConfigError"),
                    SubversionUtils.getLocalizedMessage(e));
            return;
        } catch (final SubversionModuleUpdatedException e) {
            this.log.info(Messages.getString("UpdateConf.SubversionUpdated"));
            MessageDialogManager.openInformation(Messages.getString("UpdateConf.ConfigError"),
                    Messages.getString("UpdateConf.SubversionUpdated"));
            return;
        } catch (final TransactionStillOpenException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("Error.TransactionStillOpenException.title"),
                    Messages.getString("Error.TransactionStillOpenException.detail"));
            return;
        }

        // Cleanup invalid root nodes
        for (final IElement ref : selectedElements.toArray(new IElement[selectedElements.size()])) {
            if (!ref.isValid()) {
                selectedElements.remove(ref);
            }
        }

        Collection<IElement> elementsToCheckOut;
        monitor.subTask(Messages.getString("Monitor.CheckOut.ComputingComponents"));
        if (!params.isRecursive()) {
            // Remove all elements that can't be locked and add interesting automatic children
            elementsToCheckOut = new ArrayList<>(selectedElements.size());
            final IObListFilter filter = new CanBeLockedFilter();
            for (final IElement el : selectedElements) {
                if (filter.select(el)) {
                    elementsToCheckOut.add(el);
                    for (final IElement sub : CmsNodeUtils.getAutomaticChildren(el)) {
                        if (filter.select(sub)) {
                            elementsToCheckOut.add(sub);
                        }
                    }
                }
            }
        } else {

            final IObListFilter filter = new CanBeLockedFilter();
            elementsToCheckOut = CmsNodeUtils.getAllFilteredChildren(selectedElements, filter);
            // Roots are added here without going through the filter, so roots that cannot be
            // locked are still sent to the driver.
            elementsToCheckOut.addAll(selectedElements);
        }
        monitor.worked(50);

        ITransaction t = this.mdaSession.createTransaction("Unlock elements");
        try {
            final ICmsLockResult cmsLockResult = callLock(monitor.newChild(50), elementsToCheckOut,
                    params.stealLocks, params.comment);
            final IGetLockDetails getLockResult = createGetLockDetails(monitor.newChild(10), updateResult,
                    cmsLockResult);

            // The details' locked elements also include those the user already held a lock on (see
            // createGetLockDetails), so those are made editable too.
            for (final IElement element : getLockResult.getLockedElements()) {
                this.accessManager.setCmsManaged(element, true);
                this.accessManager.setCmsLocked(element, false);
            }

            monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
            this.mdaSession.commit(t);
            t = null;
            monitor.worked(40);

            monitor.subTask(Messages.getString("Monitor.other.Save"));
            getCoreSession().save();
            monitor.worked(10);

            // The postGetLock hook runs only when both the commit and the save succeeded.
            getHook().postGetLock(getLockResult);
        } catch (final InvalidTransactionException e) {
            t = null;
            this.log.error(
                    "Commit failed, audit probably refused the transaction: " + e);
            this.log.error(e);
        } catch (final CmsDriverException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("CheckOut.LockWarn"), e.getLocalizedMessage());
        } finally {
            if (t != null) {
                this.mdaSession.rollback(t);
            }
        }
    }

    /**
     * Check if repository is consistent. Provide user interface to inspect possible issues on repository contents.
     *
     * @param aMonitor
     *            the monitor. Used by Modelio
     */
    public void checkRepositoryConsistency(final IProgressMonitor aMonitor) {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository first");
        }
        new RepositoryChecker(getEngineInterface()).run(aMonitor);
    }

    /**
     * @return the engine exposed as an ISubversionEngine
     */
    private ISubversionEngine getEngineInterface() {
        // Narrow adapter through which helpers such as RepositoryChecker and SvnMigrator reach
        // this engine.
        return new ISubversionEngine() {

            @Override
            public ICmsUpdateResult updateWorkingCopy(final IProgressMonitor monitor) throws CmsDriverException {
                return SubversionEngine.this.updateWorkingCopy(monitor);
            }

            @Override
            public StructureSnapshot getStructureSnapshot() {
                return SubversionEngine.this.getStructureSnapshot();
            }

            @Override
            public IModelingSession getMdaSession() {
                return SubversionEngine.this.getMdaSession();
            }

            @Override
            public LogService getLog() {
                return SubversionEngine.this.getLogger();
            }

            @Override
            public IProcessExtension getHook() {
                return SubversionEngine.this.getHook();
            }

            @Override
            public IProcessExtension getDefaultHook() {
                return SubversionEngine.this.getDefaultHook();
            }

            @Override
            public com.garvato.modelio.core.IModelingSession getCoreSession() {
                return SubversionEngine.this.getCoreSession();
            }

            @Override
            public RepositoryConnection getConnection() {
                return SubversionEngine.this.getConnection();
            }

            @Override
            public ICmsDriver getCmsDriver() {
                return SubversionEngine.this.getDriver();
            }

            @Override
            public SymbolService createSymbolService() {
                return SubversionEngine.this.createSymbolService();
            }

            @Override
            public ISubversionPeerMdac getPeerModule() {
                return SubversionEngine.this.subversionPeerMdac;
            }

            @Override
            public IGetLockDetails newGetLockDetails(final IProgressMonitor aMonitor,
                    final IUpdateDetails updateResult, final ICmsLockResult cmsLockResult) {
                return SubversionEngine.this.createGetLockDetails(aMonitor, updateResult, cmsLockResult);
            }

            @Override
            public void importRefs(final IProgressMonitor aMonitor, final Collection<ObRef> refsToImport,
                    final SymbolService symbolService) throws ImportFailedException {
                // 200 of the 300 ticks go to the import and 100 to the locking.
                final SubMonitor monitor = SubMonitor.convert(aMonitor, 300);
                // Same sequence as in doUpdate: the audit is disabled and user 0 is set before
                // importing, and on every path user 1 and the audit are restored afterwards.
                getCoreSession().getAccessManager().setUser(0);
                getCoreSession().getNativeSession().getAudit().disable();
                try {
                    monitor.subTask(
                            Messages.getString("Monitor.Update.ImportCount", refsToImport.size()));
                    SubversionEngine.this.importRefs(refsToImport, symbolService);
                    monitor.worked(200);

                    monitor.subTask(
                            Messages.getString("Monitor.Update.LockingCount", refsToImport.size()));
                    SubversionEngine.this.setCmsLocked(refsToImport);
                    monitor.worked(100);
                } finally {
                    getCoreSession().getAccessManager().setUser(1);
                    getCoreSession().getNativeSession().getAudit().enable();
                }
            }

        };
    }

    /**
     * Commit modifications to the CMS repository.
     *
     * @param selectedElements
     *            the roots of the elements to check in.
     * @param isRecursive
     *            <code>true</code> to automatically include dependencies, <code>false</code> to include only selected
     *            elements.
     * @param message
     *            the commit message
     * @param iMonitor
     *            the monitor
     * @return commit result data
     * @throws SubversionModuleUpdatedException
     *             in case that the subversion module has been updated and requires a restart.
     * @throws SubversionException
     *             on error (delete / add / commit failed)
     * @throws ConfigurationUpdateNeededException
     *             if the config update requires a subversion module restart
     * @throws UpdateConfigFailedException
     *             if the config update/analyse failed
     */
    public ICommitResult commit(final Collection<IElement> selectedElements, final boolean isRecursive,
            final String message, final IProgressMonitor iMonitor) throws SubversionModuleUpdatedException,
            SubversionException, ConfigurationUpdateNeededException, UpdateConfigFailedException {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository before the check in");
        }

        final SubMonitor monitor = SubMonitor.convert(iMonitor, 900);
        updateConf(monitor.newChild(100));

        final SymbolService symbolService = createSymbolService();
        final CommitDependenciesAnalyser dependenciesAnalyser = new CommitDependenciesAnalyser(getCoreSession(), this,
                symbolService, this.codeReversers);
        final CommitConfiguration commitConfig = new CommitConfiguration(dependenciesAnalyser, isRecursive);
        commitConfig.setMessage(message);

        try {
            commitConfig.addElements(selectedElements, monitor.newChild(200));

        } catch (final ReverseFailedException e) {
            unloadChangeKeeper();
            throw new SubversionException(e);
        }
        // Elements the commit needs but that are not versioned block it entirely. The message
        // holds one line per map entry, key first, then value.
        if (!commitConfig.getCommitDetails().getNeededNonVersionedElements().isEmpty()) {
            final StringBuilder content = new StringBuilder();
            content.append(Messages.getString("PreCommitDialog.Details.NonVersioned"));
            content.append("\n");
            for (final Map.Entry<IElement, IElement> el : commitConfig.getCommitDetails()
                    .getNeededNonVersionedElements().entrySet()) {
                content.append(Messages.getString("PreCommitDialog.Details.NonVersioned.line",
                        symbolService.getFullName(el.getKey()), el.getKey().getMetaclassName(),
                        symbolService.getFullName(el.getValue()), el.getValue().getMetaclassName()));
                content.append("\n");
            }
            content.append("\n");
            throw new SubversionException(content.toString());
        }
        // Nothing to commit: returns null without touching the repository or the model.
        if (commitConfig.getCommitDetails().isEmpty()) {
            return null;
        }

        ArrayList<ObRef> refsToCommit = null;
        try {
            checkTransactionStack();

            // Process requested commit modifications
            final Collection<ObRef> deletions = commitConfig.getCommitDetails().getDeletedElements();
            if (!deletions.isEmpty()) {
                monitor.subTask(Messages.getString("Monitor.Commit.DeletingCount", deletions.size()));
                // Iterates over a copy so that refs the driver reports as not versioned can be
                // dropped from deletions and kept out of the commit.
                for (final ObRef ref : deletions.toArray(new ObRef[0])) {
                    try {
                        this.cmsDriver.delete(ref);
                    } catch (final ElementNotVersionedException e) {
                        this.log.warn(SubversionUtils.getLocalizedMessage(e));
                        monitor.subTask(SubversionUtils.getLocalizedMessage(e));
                        deletions.remove(ref);
                    }
                }
            }
            final Collection<IElement> createdElements = commitConfig.getCommitDetails().getCreatedElements();
            // A set, so an element that is both created and modified is exported and committed
            // only once.
            final Collection<IElement> elementsToCheckIn = new HashSet<>();
            elementsToCheckIn.addAll(createdElements);
            elementsToCheckIn.addAll(commitConfig.getCommitDetails().getModifiedElements());

            // Export those elements to exml, outside of any transaction
            exportElementsToExml(monitor.newChild(100), symbolService, elementsToCheckIn);

            // Add the elements to be added.
            if (!createdElements.isEmpty()) {
                monitor.subTask(
                        Messages.getString("Monitor.Commit.AddingCount", createdElements.size()));
                for (final IElement el : createdElements) {
                    // Created elements are added after their files are exported, so the driver has
                    // a file to add.
                    this.cmsDriver.add(el);
                }
            }

            // Invoke CMS driver (we wait for this) to checkIn the elements.
            refsToCommit = new ArrayList<>();
            for (final IElement el : elementsToCheckIn) {
                refsToCommit.add(new ObRef(el));
            }
            // Deletions go into the same repository commit as the changed elements.
            refsToCommit.addAll(deletions);

            monitor.subTask(Messages.getString("Monitor.Commit.SVNCommit"));
            final ICmsCommitResult cmsResult = this.cmsDriver.commit(monitor.newChild(200), refsToCommit,
                    commitConfig.getKeepLocks(), commitConfig.getMessage());
            // From here on the repository holds the commit, so the finally block must no longer
            // revert the working copy. refsToCommit stays non-null only when something failed
            // before or during the driver commit.
            refsToCommit = null;
            monitor.worked(100);

            monitor.subTask(Messages.getString("Monitor.other.OpenTransaction"));
            ITransaction t = this.mdaSession.createTransaction("Check-in elements");
            try {
                // When locks are not kept, the commit releases them. The elements therefore go
                // back to read-only, stay managed and lose the added flag.
                if (!commitConfig.getKeepLocks()) {
                    // Unlock the elements if asked
                    monitor.subTask(Messages.getString("Monitor.Commit.LockingCount",
                            elementsToCheckIn.size()));
                    for (final IElement elem : elementsToCheckIn) {
                        this.accessManager.setCmsLocked(elem, true);
                        this.accessManager.setCmsManaged(elem, true);
                        this.accessManager.setCmsAdded(elem, false);
                    }
                }
                monitor.worked(100);

                // The change keeper is saved inside the transaction so its history commits
                // together with the flags.
                getModelChangeKeeper().save();

                monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
                this.mdaSession.commit(t);
                t = null;
                monitor.worked(100);

                monitor.subTask(Messages.getString("Monitor.other.Save"));
                getCoreSession().save();
                monitor.worked(50);
                monitor.done();
                return new CommitResult(commitConfig.getCommitDetails(), cmsResult, this.getCoreSession().getModel());
            } catch (final InvalidTransactionException e) {
                // Every failure path unloads the change keeper. The next access then reloads it
                // from its note instead of reusing unsaved state.
                unloadChangeKeeper();
                t = null;
                throw new SubversionException(e);
            } catch (final com.garvato.modelio.core.transaction.InvalidTransactionException e) {
                unloadChangeKeeper();
                t = null;
                throw new SubversionException(e);
            } finally {
                if (t != null) {
                    this.unloadChangeKeeper();
                    this.mdaSession.rollback(t);
                }
            }
        } catch (final IOException e) {
            unloadChangeKeeper();
            throw new SubversionException(e);
        } catch (final CmsDriverException e) {
            unloadChangeKeeper();
            throw new SubversionException(e);
        } catch (final CmsUnlockException e) {
            unloadChangeKeeper();
            throw new SubversionException(getLocalizedMessage(e), e);
        } catch (final TransactionStillOpenException e) {
            unloadChangeKeeper();
            this.log.error(e);
            throw new SubversionException(Messages.getString("Error.TransactionStillOpenException.detail"), e);
        } finally {
            if (refsToCommit != null) {
                // Puts the working copy back as it was before the commit attempt: new files are
                // deleted and versioned ones are reverted.
                restoreWorkingCopy(refsToCommit);
            }
        }
    }

    /**
     * Commits the selected elements
     *
     * @param selectedElements
     *            the selected element.
     * @param iMonitor
     *            the monitor. Use by Modelio
     */
    public void commit(final Collection<IElement> selectedElements, final IProgressMonitor iMonitor) {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository before the check in");
        }

        final SubMonitor monitor = SubMonitor.convert(iMonitor, 900);

        // Update configuration from server
        try {
            updateConf(monitor.newChild(100));
        } catch (final ConfigurationUpdateNeededException e) {
            this.log.error(SubversionUtils.getLocalizedMessage(e));
        } catch (final UpdateConfigFailedException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("UpdateConf.ConfigError"),
                    SubversionUtils.getLocalizedMessage(e));
            return;
        } catch (final SubversionModuleUpdatedException e) {
            MessageDialogManager.openInformation(Messages.getString("UpdateConf.ConfigError"),
                    Messages.getString("UpdateConf.SubversionUpdated"));
            return;
        }

        final SymbolService symbolService = createSymbolService();
        final CommitDependenciesAnalyser dependenciesAnalyser = new CommitDependenciesAnalyser(getCoreSession(), this,
                symbolService, this.codeReversers);
        // This variant always analyses dependencies.
        final boolean isRecursive = true;
        final CommitConfiguration commitConfig = new CommitConfiguration(dependenciesAnalyser, isRecursive);

        try {
            commitConfig.addElements(selectedElements, monitor.newChild(200));
        } catch (final ReverseFailedException e) {
            unloadChangeKeeper();
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("Error.ReverseFailed"),
                    SubversionUtils.getLocalizedMessage(e));
            return;
        } catch (final InvalidModelStateException e) {
            unloadChangeKeeper();
            MessageDialogManager.openError(Messages.getString("Error"), SubversionUtils.getLocalizedMessage(e));
            return;
        }
        // The preCommit hook may cancel; the change keeper is then unloaded.
        if (!callPreCommit(commitConfig)) {
            return;
        }

        final ICommitDetail commitDetails = commitConfig.getCommitDetails();
        if (!commitDetails.getNeededNonVersionedElements().isEmpty()) {
            MessageDialogManager.openError(Messages.getString("Commit.NonVersionedElementsNeeded.Title"),
                    Messages.getString("Commit.NonVersionedElementsNeeded.Details"));

            return;
        }

        if (commitDetails.isEmpty()) {
            return;
        }
        ArrayList<ObRef> refsToCommit = null;
        try {
            checkTransactionStack();

            // Process requested commit modifications
            final Collection<ObRef> deletions = commitDetails.getDeletedElements();
            if (!deletions.isEmpty()) {
                monitor.subTask(Messages.getString("Monitor.Commit.DeletingCount", deletions.size()));
                for (final ObRef ref : deletions.toArray(new ObRef[0])) {
                    try {
                        this.cmsDriver.delete(ref);
                    } catch (final ElementNotVersionedException e) {
                        deletions.remove(ref);
                    } catch (final CmsDriverException e) {
                        // The driver can report a never-versioned file through a generic driver
                        // error. That case is recognized by its message text and dropped like
                        // ElementNotVersionedException; any other driver error aborts the commit.
                        if (e.getMessage().contains("is not under version control")) {
                            deletions.remove(ref);
                        } else {
                            throw e;
                        }
                    }
                }
            }
            final Collection<IElement> createdElements = commitDetails.getCreatedElements();
            final Collection<IElement> elementsToCheckIn = new HashSet<>();
            elementsToCheckIn.addAll(createdElements);
            elementsToCheckIn.addAll(commitDetails.getModifiedElements());

            // Export those elements to exml, outside of any transaction
            exportElementsToExml(monitor.newChild(100), symbolService, elementsToCheckIn);

            // Add the elements to be added.
            if (!createdElements.isEmpty()) {
                monitor.subTask(
                        Messages.getString("Monitor.Commit.AddingCount", createdElements.size()));
                for (final IElement el : createdElements) {
                    this.cmsDriver.add(el);
                }
            }

            // Invoke CMS driver (we wait for this) to checkIn the elements.
            refsToCommit = new ArrayList<>();
            for (final IElement el : elementsToCheckIn) {
                refsToCommit.add(new ObRef(el));
            }
            refsToCommit.addAll(deletions);

            monitor.subTask(Messages.getString("Monitor.Commit.SVNCommit"));
            final ICmsCommitResult cmsResult = this.cmsDriver.commit(monitor.newChild(200), refsToCommit,
                    commitConfig.getKeepLocks(), commitConfig.getMessage());
            refsToCommit = null;
            monitor.worked(100);

            monitor.subTask(Messages.getString("Monitor.other.OpenTransaction"));

            ITransaction t = this.mdaSession.createTransaction("Check-in elements");
            try {

                if (!commitConfig.getKeepLocks()) {
                    // Unlock the elements if asked
                    monitor.subTask(Messages.getString("Monitor.Commit.LockingCount",
                            elementsToCheckIn.size()));
                    for (final IElement elem : elementsToCheckIn) {
                        this.accessManager.setCmsLocked(elem, true);
                        this.accessManager.setCmsManaged(elem, true);
                        this.accessManager.setCmsAdded(elem, false);
                    }
                }
                monitor.worked(100);

                getModelChangeKeeper().save();

                monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
                this.mdaSession.commit(t);
                t = null;
                monitor.worked(100);

                monitor.subTask(Messages.getString("Monitor.other.Save"));
                getCoreSession().save();
                monitor.worked(50);
                monitor.done();
                iMonitor.done();
                // The postCommit hook runs only after the model changes are committed and saved.
                // Transaction failures below end the method without a dialog.
                getHook().postCommit(new CommitResult(commitDetails, cmsResult, this.getCoreSession().getModel()));
            } catch (final InvalidTransactionException e) {
                unloadChangeKeeper();
                t = null;
            } catch (final com.garvato.modelio.core.transaction.InvalidTransactionException e) {
                unloadChangeKeeper();
                t = null;
            } finally {
                if (t != null) {
                    this.unloadChangeKeeper();
                    this.mdaSession.rollback(t);
                }
            }
        } catch (final IOException e) {
            unloadChangeKeeper();
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("Error.Commit"), SubversionUtils.getLocalizedMessage(e));
        } catch (final CmsDriverException e) {
            unloadChangeKeeper();
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("Error.Commit"), SubversionUtils.getLocalizedMessage(e));
        } catch (final CmsUnlockException e) {
            unloadChangeKeeper();
            this.log.error(e);
            openUnlockErrorDialog(e);
        } catch (final TransactionStillOpenException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("Error.TransactionStillOpenException.title"),
                    Messages.getString("Error.TransactionStillOpenException.detail"));
        } finally {
            if (refsToCommit != null) {
                restoreWorkingCopy(refsToCommit);
            }
        }
    }

    /**
     * Check working session has no active transaction.
     * 
     * @throws TransactionStillOpenException
     *             if there is still an active transaction
     */
    private void checkTransactionStack() throws TransactionStillOpenException {
        // Operations that open their own transaction call this first, so they never run while the
        // session still has one open.
        if (TransactionChecker.isActiveTransaction(this.coreSession)) {
            throw new TransactionStillOpenException();
        }
    }

    /**
     * Connect to a repository and create a working copy.
     *
     * @param params
     *            the parameters of the connection to create
     * @param aMonitor
     *            A progress display
     * @throws SubversionException
     *             on working copy creation error
     * @throws SubversionModuleUpdatedException
     *             if the configuration update requires a restart
     * @throws InterruptedException
     *             if the user refused the repo population
     */
    public void createRepositoryConnection(final ICreateConnectionParameters params, final IProgressMonitor aMonitor)
            throws SubversionException, SubversionModuleUpdatedException, InterruptedException {
        final SubMonitor monitor = SubMonitor.convert(aMonitor, Messages.getString("Monitor.ConnectToRepository"),
                200);

        this.cnx = new RepositoryConnection(getCoreSession().getProjectSpacePath(), params.getRoot(), params.getUser(),
                params.getPassword(), params.getRepositoryURL(), VersionInfo.getLatest(this.subversionPeerMdac.getVersion()));

        // Stays false on a user refusal or a hard failure, and the finally block then drops the
        // driver. Import and configuration failures still set it, which keeps the connection.
        boolean validated = false;
        try {
            final File workingCopy = this.cnx.getWorkingCopy();
            if (workingCopy.isDirectory()) {
                // Refusing to clean an existing working copy directory returns with validated
                // false, so the finally block still runs.
                if (!params.acceptCleanWorkingCopy(workingCopy)) {
                    return;
                }
                monitor.subTask(Messages.getString("Connection.DeletingDirectory", workingCopy.getPath()));
                WorkingCopyCleaner.cleanWorkingCopy(workingCopy, getCoreSession());
            }
            // Credentials reach the driver factory as the login and password joined by a colon.
            this.cmsDriver = new SvnDriverFactory().getDriver(
                    this.cnx.getRepository(), this.cnx.getLogin() + ":" + this.cnx.getPassword(),
                    getCoreSession().getProjectSpacePath());

            // setup engine for operations
            this.isStarted = true;

            // Create the working copy.
            monitor.worked(10);
            monitor.subTask(Messages.getString("Monitor.other.CreateWorkingCopy"));
            workingCopy.mkdirs();
            final Collection<ObRef> elementReferences = createWorkingCopy(monitor.newChild(100));

            final StructureSnapshot aStructureSnapshot = getStructureSnapshot();

            final ObRef repositoryRoot = aStructureSnapshot.getRoot();
            // A snapshot without a root means an empty repository, which is populated from the
            // local model. Otherwise the repository content is imported.
            if (repositoryRoot == null) {
                // New repository: populate it
                if (!params.acceptRepositoryInitialization()) {
                    // Thrown as InterruptedException so the finally block treats it as a refusal
                    // and drops the driver.
                    throw new InterruptedException("Repository initialization refused by the user.");
                }
                doPopulateRepository(this.cnx, monitor.newChild(90));
            } else {
                // Repository exists: do initial import
                final CmsNodeStruct rootNode = aStructureSnapshot.getNode(repositoryRoot);
                if (!params.acceptInitialImport(rootNode.getName())) {
                    throw new InterruptedException("Initial import refused by the user.");
                }
                doFirstRepositoryImport(this.cnx, elementReferences, monitor.newChild(90));
            }
            validated = true;
        } catch (final ImportFailedException e) {
            // the connection is kept anyway
            validated = true;
        } catch (final ConnectionNormalizationFailedException e) {
            throw new SubversionException(e);
        } catch (final ConfigurationUpdateNeededException e) {
            // the connection is kept anyway
            validated = true;
        } catch (final UpdateConfigFailedException e) {
            // the connection is kept anyway
            validated = true;
        } catch (final CmsUnlockException e) {
            throw new SubversionException(getLocalizedMessage(e), e);
        } catch (final CmsDriverException e) {
            throw new SubversionException(SubversionUtils.getLocalizedMessage(e), e);
        } catch (final IOException e) {
            throw new SubversionException(SubversionUtils.getLocalizedMessage(e), e);
        } finally {
            if (validated) {
                // The model handler is created and registered only once the connection is
                // validated.
                this.modelChangeHandler = new ModelHandler(this, getAddEngine(), this.getAccessManager());
                addModelListeners();

                this.isStarted = true;
            } else {
                this.cmsDriver = null;
                this.isStarted = false;
            }
        }
    }

    @Override
    public SymbolService createSymbolService() {
        // Needs a connection: cnx is null before connecting and after stopEngine.
        return new SymbolService(getCoreSession(), this.cnx.getRoot(), this.cmsDriver);
    }

    /**
     * Create a tag.
     *
     * @param selectedElements
     *            the elements to create a tag on.
     * @param monitor
     *            the progress monitor
     */
    public void createTag(final ObList<IElement> selectedElements, final IProgressMonitor monitor) {
        (new TagEngine(this)).execute(selectedElements, monitor);
    }

    /**
     * Break a lock identified by its ObRef
     *
     * @param refs
     *            references to the elements to unlock
     * @param reporter
     *            a control component that gets the result of the operation
     */
    public void doBreakLock(final Collection<ObRef> refs, final IBreakLockReporter reporter) {
        // Each ref is handled on its own, so a driver error on one is reported and the loop goes
        // on. The true argument breaks locks owned by others.
        for (final ObRef ref : refs) {
            try {
                if (this.cmsDriver.unlock(ref, true)) {
                    reporter.reportSuccess(ref);
                } else {
                    reporter.reportFailure(ref);
                }
            } catch (final CmsDriverException e) {
                reporter.reportError(ref, e);
            }
        }
    }

    /**
     * Reverts to the selected elements and their required ones. Created elements will be deleted anyway. Subversion
     * related flags are updated only if the transaction success. any CmsDriverException would cause the working copy
     * (exml files) to be cleaned up. A successful update will be required to resync model/db and working copy
     * contents.
     *
     * @param aMonitor
     *            the progress monitor
     * @param revertConfig
     *            the current revert configuration
     * @throws CmsDriverException
     *             if a command line over error occurs.
     * @throws ImportFailedException
     *             if a client / repository mismatch occurs.
     */
    private void doRevert(final SubMonitor aMonitor, final RevertConfiguration revertConfig)
            throws CmsDriverException, ImportFailedException {
        final SubMonitor monitor = SubMonitor.convert(aMonitor, 50);
        final Set<IElement> elementsToRevert = new HashSet<>();
        elementsToRevert.addAll(revertConfig.getDetail().getDeletedElements());
        elementsToRevert.addAll(revertConfig.getDetail().getModifiedElements());
        monitor.worked(10);

        // Step 1: Delete all selected elements' files.
        final SymbolService symbolService = createSymbolService();
        // Step 1 gathers deleted, modified and undeleted elements. Their files are deleted so that
        // the working copy update in step 2 brings them back from the repository.
        final Collection<ObRef> refsToRevert = new HashSet<>(elementsToRevert.size());
        // Names are resolved before the files are deleted and the model is replaced, so they stay
        // available for later messages.
        for (final IElement el : elementsToRevert) {
            refsToRevert.add(new ObRef(el));
            symbolService.getFullName(el); // cache symbol
        }
        refsToRevert.addAll(revertConfig.getDetail().getUndeletedElements());

        monitor.subTask(Messages.getString("Monitor.Revert.DeleteFiles"));
        deleteRefFiles(refsToRevert);
        monitor.worked(10);

        monitor.subTask(Messages.getString("Monitor.Revert.Import"));

        boolean ok = false;
        // Step 2: Update model from working copy
        final ICmsUpdateResult updateResult = updateWorkingCopy(monitor.newChild(10));
        ITransaction t = this.mdaSession.createTransaction("Update from repository");
        this.accessManager.setUser(0); // make like Modelio calls from GUI

        final Collection<ObRef> refsToImport = new ArrayList<>();
        refsToImport.addAll(updateResult.getCreatedElements());
        refsToImport.addAll(updateResult.getUpdatedElements());
        try {
            removeModelListeners();

            monitor.subTask(
                    Messages.getString("Monitor.Update.ImportCount", refsToImport.size()));
            importRefs(refsToImport, symbolService);
            monitor.worked(10);

            final Collection<ObRef> newReferences = new ArrayList<>(refsToImport);
            // Only elements brought in by the update and not being reverted are flagged here.
            // Reverted ones get their flags from the lock handling below.
            newReferences.removeAll(refsToRevert);
            setCmsLocked(newReferences);

            if (revertConfig.doReleaseLocks()) {
                // Unlock mda elements
                this.doUnlock(refsToRevert, revertConfig.getDetail(), false);
                for (final ObRef ref : refsToRevert) {
                    final IElement el = getCoreSession().getModel().findByRef(ref);
                    if (el != null && el.isValid()) {
                        this.accessManager.setCmsLocked(el, true);
                    }
                }
            } else {
                // just reset flags
                for (final ObRef ref : revertConfig.getDetail().getUndeletedElements()) {
                    final IElement el = getCoreSession().getModel().findByRef(ref);
                    if (el != null && el.isValid()) {
                        this.accessManager.setCmsManaged(el, true);
                        this.accessManager.setCmsLocked(el, false);
                    }
                }
            }
            monitor.worked(10);

            this.accessManager.setUser(1);
            if (this.changeKeeper != null) {
                this.changeKeeper.save();
            }
            monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
            this.mdaSession.commit(t);
            t = null;

            monitor.subTask(Messages.getString("Monitor.other.Save"));
            getCoreSession().save();
            ok = true;
            monitor.worked(10);
        } catch (final com.garvato.modelio.core.transaction.InvalidTransactionException e) {
            t = null;
        } catch (final InvalidTransactionException e) {
            t = null;
        } finally {
            this.accessManager.setUser(1);
            addModelListeners();
            if (t != null) {
                this.mdaSession.rollback(t);
            }

            // A failed revert removes the imported files so the working copy holds no content the
            // model lacks.
            if (!ok) {
                // Delete all svn files that couldn't be properly imported into modelio
                deleteRefFiles(refsToImport);
            }
        }
    }

    /**
     * Modify the connection properties.
     */
    public void editConnection() {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository before removing from version");
        }
        (new ConnectionEditor(this)).execute();
    }

    /**
     * Lock the subversion file of selected elements and their children
     *
     * @param selectedElements
     *            selected elements.
     * @param iMonitor
     *            the monitor. used by Modelio.
     */
    public void forceSvnLock(final ObList<IElement> selectedElements, final IProgressMonitor iMonitor) {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository before the check out");
        }

        final SubMonitor monitor = SubMonitor.convert(iMonitor, Messages.getString("Monitor.CheckOut"), 50);

        monitor.subTask(Messages.getString("Monitor.forceSvnLock.ComputingComponents"));

        // Find CMS managed elements that are not locked in the model and are not RAMC objects
        final IObListFilter filter = new IObListFilter() {
            // Picks elements the model treats as held (managed, not CmsLocked, not RAMC) so their
            // repository lock can be taken again without stealing.
            @Override
            public boolean select(final IElement e) {
                final IElementStatus elementStatus = e.getElementStatus();
                if (elementStatus.isCmsManaged() && !elementStatus.isCmsLocked() && !elementStatus.isRamcObject()) {
                    return true;
                }
                return false;
            }
        };
        final Collection<IElement> elementsToCheckOut = CmsNodeUtils.getAllFilteredChildren(selectedElements, filter);
        // Roots are added without going through the filter.
        elementsToCheckOut.addAll(selectedElements);
        monitor.worked(10);

        ITransaction t = this.mdaSession.createTransaction("Unlock elements");
        try {
            final StringBuilder s = new StringBuilder();
            final ICmsLockResult cmsLockResult = callLock(monitor.newChild(10), elementsToCheckOut, false, "Force lock");
            final IGetLockDetails getLockResult = createGetLockDetails(monitor.newChild(10), null, cmsLockResult);

            for (final IElement element : getLockResult.getLockedElements()) {
                this.accessManager.setCmsManaged(element, true);
                this.accessManager.setCmsLocked(element, false);
            }

            // report errors
            for (final Map.Entry<IElement, String> failure : getLockResult.getLockFailures().entrySet()) {
                final IElement element = failure.getKey();
                s.append("\n");
                s.append(Messages.getString("CheckOut.CannotLockEl",
                        ModelUtils.getSymbol(element), element.getMetaclassName(), failure.getValue()));
                // An element whose lock could not be taken goes back to read-only.
                this.accessManager.setCmsManaged(element, true);
                this.accessManager.setCmsLocked(element, true);
            }

            monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
            this.mdaSession.commit(t);
            t = null;
            monitor.worked(10);

            if (s.length() > 0) {
                s.insert(0, "Some elements couldn't be checked out:");
                MessageDialogManager.openError("Checkout", s.toString());
            }
        } catch (final InvalidTransactionException e) {
            t = null;
            this.log.error("trace: Lock failed, audit probably refused the transaction");
        } catch (final Throwable e) {
            this.log.error(e);
        } finally {
            if (t != null) {
                this.mdaSession.rollback(t);
            }
        }

    }

    /**
     * @return the current repository admin/properties.
     */
    public IRepositoryProperties getAdminProperties() {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository first");
        }
        // Null until updateConf has run once on this connection.
        return this.adminProperties;
    }

    /**
     * @return the current code reversers.
     */
    public CodeReversers getCodeReversers() {
        return this.codeReversers;
    }

    /**
     * Read only access.
     *
     * @return the connection.
     */
    public RepositoryConnection getConnection() {
        return this.cnx;
    }

    public IProcessExtension getDefaultHook() {
        return this.defaultPem;
    }

    /**
     * Read only access.
     *
     * @return the driver.
     */
    public ICmsDriver getDriver() {
        return this.cmsDriver;
    }

    @Override
    public ModelChangeKeeper getModelChangeKeeper() {
        if (this.changeKeeper == null) {
            // Loaded lazily from the first note of this type on the connection root, and cached
            // until unloadChangeKeeper is called.
            final ILocalNote note = ModelUtils.getFirstLocalNote(this.cnx.getRoot(), CHANGEKEEPER_NOTE_TYPE);
            try {
                this.changeKeeper = ModelChangeKeeper.load(getCoreSession(), note, getLogger());
            } catch (final ModelChangeKeeper.LoadingFailedException e) {
                this.log.error(e);
                final StringWriter s = new StringWriter();
                s.append("Line number :\n " + e.lineNumber + "\n note content :\n" + e.failedNoteContent);
                final String msg = Messages.getString("LoadingFailedException.description",
                        e.getCause().getLocalizedMessage(), s.toString());
                MessageDialogManager.openError(Messages.getString("LoadingFailedException.title"), msg);
                // On a corrupt note the user is told, the note is emptied in its own transaction
                // and an empty keeper takes its place. The local history is lost, but operations
                // can go on.
                this.log.warn("Reseting the local model change history...");
                final ITransaction t = this.mdaSession.createTransaction("reset moves");
                note.setContent("");
                this.mdaSession.commit(t);
                this.changeKeeper = ModelChangeKeeper.createEmpty(getCoreSession(), note, getLogger());
                this.log.warn("Reseting the local model change history done.");
            }
        }
        return this.changeKeeper;
    }

    /**
     * @return the core session of the module.
     */
    public final com.garvato.modelio.core.IModelingSession getCoreSession() {
        return this.coreSession;
    }

    /**
     * @return the resources.
     */
    public final Resources getResources() {
        return this.resources;
    }

    /**
     * @return the snapshot of the current repository structure
     */
    public StructureSnapshot getStructureSnapshot() {
        // Built lazily from the driver. updateWorkingCopy disposes it so that the next call
        // reflects the updated working copy.
        if (this.structureSnapshot == null) {
            this.structureSnapshot = new StructureSnapshot(this.cmsDriver);
        }
        return this.structureSnapshot;
    }

    /**
     * Display information on selected element.
     *
     * @param aSelectedElements
     *            selected elements.
     * @param aMonitor
     *            progress monitor.
     */
    public void informations(final Collection<IElement> aSelectedElements, final IProgressMonitor aMonitor) {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository first");
        }
        (new InformationEngine(this)).execute(aSelectedElements, aMonitor);
    }

    /**
     * @return true if the engine is started.
     */
    public boolean isConnected() {

        if (this.isStarted && this.cmsDriver != null) {
            return true;
        }
        return false;
    }

    /**
     * Remove selected elements from version control.
     *
     * @param aSelectedElements
     *            selected elements.
     * @param aMonitor
     *            progress monitor.
     */
    public void remove(final ObList<IElement> aSelectedElements, final IProgressMonitor aMonitor) {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository before removing from version");
        }
        final ITransaction t = this.mdaSession.createTransaction("Remove element from version");
        try {
            // Only the managed flag is cleared; locks and repository files are left alone.
            for (final IElement element : aSelectedElements) {
                this.accessManager.setCmsManaged(element, false);
            }
            this.mdaSession.commit(t);
        } catch (final InvalidTransactionException e) {
            this.log.error(e);
        } catch (final Exception e) {
            this.mdaSession.rollback(t);
        }
    }

    /**
     * Reverts to the selected elements and their required ones. Created elements will be deleted anyway. Subversion
     * related flags are updated only if the transaction success. any CmsDriverException would cause the working copy
     * (exml files) to be cleaned up. A successful update will be required to resync model/db and working copy
     * contents.
     * <p>
     * This method is not intended for external use.</br>
     * No dialog should displayed here. A run-method should anyway displays the dialogs.</br>
     * Exceptions are catched and the local working copy may be cleaned up.
     * <p>
     * Model elements are rollback in the beginning of the process.</br>
     * <b>Do not rely on model elements outside the transaction scope!</b> You should rely on elements ObRef to find
     * back the corresponding elements after the call if required.
     *
     * @param aSelectedElements
     *            the collection of elements to revert.
     * @param aRecursive
     *            <code>true</code> to revert dependencies, <code>false</code> to revert only selected elements.
     * @param releaseLocks
     *            Tells if locks are to be released
     * @param aMonitor
     *            the progress monitor
     * @return An operation result
     * @throws SubversionModuleUpdatedException
     *             when an update requires a subversion module restart
     * @throws SubversionException
     *             on model mismatch
     * @throws ConfigurationUpdateNeededException
     *             if the config update requires a subversion module restart
     * @throws UpdateConfigFailedException
     *             if the config update/analyse failed
     */
    public IRevertDetails revert(final Collection<IElement> aSelectedElements, final boolean aRecursive,
            final boolean releaseLocks, final IProgressMonitor aMonitor) throws SubversionModuleUpdatedException,
            SubversionException, ConfigurationUpdateNeededException, UpdateConfigFailedException {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository before reverting");
        }

        final SubMonitor monitor = SubMonitor.convert(aMonitor, Messages.getString("Monitor.Revert"), 700);
        // Runs before anything else; its exceptions reach the caller unchanged.
        updateConf(monitor.newChild(100));

        // Step 1: Compute dependencies.
        monitor.subTask(Messages.getString("Monitor.Revert.GetComponents"));
        final SymbolService symbolService = createSymbolService();
        final RevertDependenciesAnalyser dependenciesAnalyser = new RevertDependenciesAnalyser(this, symbolService,
                getLogger());
        final RevertConfiguration revertConfig = new RevertConfiguration(dependenciesAnalyser, aRecursive);
        revertConfig.setReleaseLocks(releaseLocks);
        revertConfig.addElements(aSelectedElements, monitor.newChild(200));
        try {
            this.doRevert(monitor, revertConfig);
            return revertConfig.getDetail();
        } catch (final ImportFailedException e) {
            throw new SubversionException(e);
        } catch (final CmsDriverException e) {
            throw new SubversionException(e);
        }
    }

    /**
     * Replace the selected elements to theirs repository states.<br>
     * Dependencies are not considered here.
     *
     * @param aSelectedElements
     *            selected Elements
     * @param aMonitor
     *            the monitor. Used by Modelio
     */
    public void revert(final Collection<IElement> aSelectedElements, final IProgressMonitor aMonitor) {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository before reverting");
        }

        final SubMonitor monitor = SubMonitor.convert(aMonitor, Messages.getString("Monitor.Revert"), 700);

        // Step 1: Compute dependencies.
        monitor.subTask(Messages.getString("Monitor.Revert.GetComponents"));
        final SymbolService symbolService = createSymbolService();
        final RevertDependenciesAnalyser dependenciesAnalyser = new RevertDependenciesAnalyser(this, symbolService,
                getLogger());
        final boolean isRecursive = true;
        final RevertConfiguration revertConfig = new RevertConfiguration(dependenciesAnalyser, isRecursive);
        revertConfig.addElements(aSelectedElements, monitor.newChild(200));

        // The preRevert hook may cancel before the transaction check and the configuration update
        // run; the change keeper is then unloaded.
        if (!callPreRevert(revertConfig)) {
            return;
        }
        try {
            checkTransactionStack();
            // Update configuration from server
            updateConf(monitor.newChild(100));

            doRevert(monitor, revertConfig);
            getHook().postRevert(revertConfig.getDetail());
        } catch (final ImportFailedException e) {
            MessageDialogManager.openError(Messages.getString("Error.Revert"), SubversionUtils.getLocalizedMessage(e));
        } catch (final CmsDriverException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("Error.Revert"), SubversionUtils.getLocalizedMessage(e));
        } catch (final ConfigurationUpdateNeededException e) {
            this.log.error(e.toString());
        } catch (final UpdateConfigFailedException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("UpdateConf.ConfigError"),
                    SubversionUtils.getLocalizedMessage(e));
        } catch (final SubversionModuleUpdatedException e) {
            MessageDialogManager.openInformation(Messages.getString("UpdateConf.ConfigError"),
                    Messages.getString("UpdateConf.SubversionUpdated"));
        } catch (final TransactionStillOpenException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("Error.TransactionStillOpenException.title"),
                    Messages.getString("Error.TransactionStillOpenException.detail"));
        }
    }

    /**
     * @param hook
     *            the hook to set
     */
    public void setHook(final IProcessExtension hook) {
        this.processExtension = hook;
    }

    /**
     * Start Engine.
     *
     * @param connection
     *            connection to use
     * @throws SubversionException
     *             if the engine cannot start up
     */
    public void startEngine(final RepositoryConnection connection) throws SubversionException {
        // Calling this on an engine that already has a driver does nothing.
        if (this.cmsDriver != null) {
            return;
        }
        try {
            this.cnx = connection;
            this.accessManager = getCoreSession().getAccessManager();
            // No working copy at the current location: it is moved from the old layout first, and
            // migrateWorkingCopy throws if it is not there either.
            if (!connection.getWorkingCopy().isDirectory()) {
                migrateWorkingCopy(connection);
            }

            this.cmsDriver = new SvnDriverFactory().getDriver(
                    this.cnx.getRepository(), this.cnx.getLogin() + ":" + this.cnx.getPassword(),
                    getCoreSession().getProjectSpacePath());
            // The repository structure is refreshed on each start, before the model handler is
            // registered.
            this.cmsDriver.updateRepositoryStructure(null);

            this.modelChangeHandler = new ModelHandler(this, getAddEngine(), getAccessManager());
            addModelListeners();
            this.isStarted = true;
        } catch (final CmsDriverException e) {
            // The driver is dropped so the engine is reported as not connected.
            this.cmsDriver = null;
            MessageDialogManager.openModelessInformation(Messages.getString("Error"),
                    SubversionUtils.getLocalizedMessage(e));
            throw new SubversionException(e);
        }
    }

    /**
     * Moves the old location working copy to the new location. Cannot replace an existing working copy.
     *
     * @param connection
     *            the new connection properties.
     * @throws SubversionException
     *             if the migration failed.
     */
    private void migrateWorkingCopy(final RepositoryConnection connection) throws SubversionException {
        // The old layout is <project space>/subversion/<connection root name>.
        final File oldSvnPath = new File(getCoreSession().getProjectSpacePath(), "subversion");
        final File oldPath = new File(oldSvnPath, connection.getRoot().getName());
        if (!oldPath.isDirectory()) {
            throw new SubversionException("Working copy directory not found either on\n - '" + oldPath + "'\n - or '"
                    + connection.getWorkingCopy() + "'.");
        }
        // startEngine reaches this only when the new working copy directory does not exist yet.
        if (!oldPath.renameTo(connection.getWorkingCopy())) {
            throw new SubversionException(
                    "Cannot move '" + oldPath + "' directory to '" + connection.getWorkingCopy() + "'.");
        }
        // Remove old directory
        oldSvnPath.delete();
    }

    /**
     * Subversion status of an element. Not implemented yet.
     *
     * @param el
     *            the selected element to check.
     */
    public void status(final IElement el) {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository first.");
        }

        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Stop engine.
     */
    public void stopEngine() {
        // Listeners are removed before the handler is dropped, since removing them needs the
        // handler.
        if (this.modelChangeHandler != null) {
            removeModelListeners();
            this.modelChangeHandler = null;
        }
        if (this.cmsDriver != null) {
            this.cmsDriver = null;
        }
        // With the connection gone, createSymbolService and getModelChangeKeeper cannot be used
        // until the next start.
        this.cnx = null;
        this.isStarted = false;
    }

    /**
     * Synchronize Subversion status of selected element. For each element, retrieves its state from repository and
     * update its flags accordingly. This method never fail. Notifies the user if there was any synchronization error
     * (dialog box).
     *
     * @param selection
     *            the selection
     * @param aMonitor
     *            the progress monitor
     */
    public void synchronizeStateFrom(final Collection<? extends IElement> selection, final IProgressMonitor aMonitor) {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository first");
        }

        // The synchronization opens its own transaction, so an open one stops it with a dialog.
        if (TransactionChecker.isActiveTransaction(this.coreSession)) {
            MessageDialogManager.openError(Messages.getString("Error.TransactionStillOpenException.title"),
                    Messages.getString("Error.TransactionStillOpenException.detail"));
            return;
        }
        try {
            final String report = this.doSynchronizeState(selection, true, aMonitor);
            if (!report.isEmpty()) {
                MessageDialogManager.openInformation("Result", report);
            }
        } catch (final SubversionException e) {
            MessageDialogManager.openInformation(Messages.getString("Error"), SubversionUtils.getLocalizedMessage(e));
        }

    }

    /**
     * Synchronize Subversion status of selected element. Ensure that for each element, model flags reflects repository
     * flags.
     *
     * @param selection
     *            the selection
     * @param isRecursive
     *            not used: the children are always included
     * @param aMonitor
     *            the progress monitor
     * @return A flat description of the performed changes
     * @throws SubversionException
     *             when an error occurs
     */
    public String doSynchronizeState(final Collection<? extends IElement> selection, final boolean isRecursive,
            final IProgressMonitor aMonitor) throws SubversionException {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository first");
        }

        final SubMonitor monitor = SubMonitor.convert(aMonitor, Messages.getString("Monitor.SynchronizeState"), 150);
        final Collection<IElement> elements = new HashSet<>();
        for (IElement element : selection) {
            // The visible root is replaced by the connection root, so the whole connection is
            // synchronized.
            if (SubversionUtils.isVisibleRoot(element)) {
                element = this.cnx.getRoot();
            }
            monitor.subTask(Messages.getString("Monitor.SynchronizeState.Computing"));
            monitor.worked(1);
            final ICmsDriver driver = this.cmsDriver;
            // RAMC elements without an exml file are skipped.
            final IObListFilter filter = new IObListFilter() {
                @Override
                public boolean select(final IElement e) {
                    if (e.getElementStatus().isRamcObject()) {
                        if (!driver.getExmlFile(e).isFile()) {
                            return false;
                        }
                    }
                    return true;
                }
            };
            elements.addAll(CmsNodeUtils.getAllFilteredChildren(element, filter));
            elements.add(element);
            monitor.worked(39);
        }

        final StringBuilder report = new StringBuilder();
        ITransaction t = this.mdaSession.createTransaction("Synchronizing elements state");
        try {
            // One status snapshot serves every element, so there is no query per element.
            final IStatusSnapshot snapshot = this.cmsDriver.getStatusSnapShot(monitor.newChild(40), true);

            final SubMonitor elementsMonitor = monitor.newChild(60);
            // Of the 150 ticks, each selected element takes 1 plus 39 for the walk, the snapshot
            // takes 40, and 60 are spread one per element.
            elementsMonitor.beginTask("", elements.size());
            elementsMonitor.subTask(Messages.getString("Monitor.SynchronizeState.count", elements.size()));
            for (final IElement elem : elements) {
                doSynchronizeState(elem, snapshot, report);
                elementsMonitor.worked(1);
            }
            elementsMonitor.done();
            monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
            this.mdaSession.commit(t);
            t = null;
        } catch (final InvalidTransactionException e) {
            t = null;
        } catch (final CmsDriverException e) {
            throw new SubversionException(e);
        } finally {
            if (t != null) {
                this.mdaSession.rollback(t);
            }
        }
        return report.toString();
    }

    @Override
    public void unloadChangeKeeper() {
        this.changeKeeper = null;
    }

    /**
     * Update the current working from repository contents.
     *
     * @param params
     *            update parameters
     * @param iMonitor
     *            the progress monitor
     * @return the update result
     * @throws SubversionModuleUpdatedException
     *             in case that the subversion module has been updated and requires a restart.
     * @throws SubversionException
     *             on error.
     * @throws ConfigurationUpdateNeededException
     *             if the config update requires a subversion module restart
     * @throws UpdateConfigFailedException
     *             if the config update/analyse failed
     */
    public IUpdateDetails update(final UpdateParameters params, final IProgressMonitor iMonitor)
            throws SubversionModuleUpdatedException, SubversionException, ConfigurationUpdateNeededException,
            UpdateConfigFailedException {
        try {
            return doUpdate(params, iMonitor);
        } catch (final CmsDriverException e) {
            throw new SubversionException(e);
        } catch (final IOException e) {
            throw new SubversionException(e);
        } catch (final ImportFailedException e) {
            throw new SubversionException(e);
        }
    }

    /**
     * This operation reverts local modifications and replaces them with repository's contents
     *
     * @param selectedElements
     *            the selected element.
     * @param iMonitor
     *            the monitor used by Modelio
     */
    public void update(final List<IElement> selectedElements, final IProgressMonitor iMonitor) {
        final SubMonitor monitor = SubMonitor.convert(iMonitor, Messages.getString("Monitor.Update"), 100);

        // The preUpdate hook runs before the transaction check; a null result means no update is
        // done.
        try {
            final UpdateParameters p = getHook().preUpdate(selectedElements);
            checkTransactionStack();

            if (p != null) {
                final IUpdateDetails updateResult = doUpdate(p, monitor.newChild(95));
                getHook().postUpdate(updateResult);
            }
        } catch (final IOException e) {
            this.log.error(e);

            MessageDialogManager.openError(Messages.getString("Error.Import"), SubversionUtils.getLocalizedMessage(e));
        } catch (final ImportFailedException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("Error.Import"), SubversionUtils.getLocalizedMessage(e));

        } catch (final CmsDriverException e) {
            this.log.error(e);

            MessageDialogManager.openError(Messages.getString("Error.Import"), SubversionUtils.getLocalizedMessage(e));
        } catch (final TransactionStillOpenException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("Error.TransactionStillOpenException.title"),
                    Messages.getString("Error.TransactionStillOpenException.detail"));
        } catch (final ConfigurationUpdateNeededException e) {
            this.log.error(e.toString());
        } catch (final UpdateConfigFailedException e) {
            this.log.error(e);
            MessageDialogManager.openError(Messages.getString("UpdateConf.ConfigError"),
                    SubversionUtils.getLocalizedMessage(e));
        } catch (final SubversionModuleUpdatedException e) {
            MessageDialogManager.openInformation(Messages.getString("UpdateConf.ConfigError"),
                    Messages.getString("UpdateConf.SubversionUpdated"));
        }
    }

    /**
     * Fire Model listeners again
     */
    private void addModelListeners() {
        // The same handler is registered as both model handler and model listener;
        // removeModelListeners undoes both.
        this.mdaSession.addModelHandler(this.modelChangeHandler);
        this.mdaSession.addModelListener(this.modelChangeHandler);
    }

    /**
     * If the PEM preCommit fails, unload changekeeper.
     *
     * @param commitConfig
     *            the current CommitConfiguration
     * @return preCommit result
     */
    private boolean callPreCommit(final CommitConfiguration commitConfig) {
        // ret stays false when the hook throws. The change keeper is therefore unloaded both on
        // refusal and on an exception, and the exception still propagates.
        boolean ret = false;
        try {
            ret = getHook().preCommit(commitConfig);
        } finally {
            if (!ret) {
                unloadChangeKeeper();
            }
        }
        return ret;
    }

    /**
     * If the PEM preRevert fails, unload changekeeper.
     *
     * @param revertConfig
     *            the current revertConfiguration
     * @return preRevert result
     */
    private boolean callPreRevert(final IRevertConfiguration revertConfig) {
        // Same rule as callPreCommit: a refusal or an exception from preRevert unloads the change
        // keeper.
        boolean ret = false;
        try {
            ret = getHook().preRevert(revertConfig);
        } finally {
            if (!ret) {
                unloadChangeKeeper();
            }
        }
        return ret;
    }

    /**
     * Recursively Modelio elements inside given repository connection and save sets them as "CMS managed" models.
     *
     * @param aConnection
     *            a repository connection
     * @param monitor
     *            the progress monitor
     *
     */
    private void cmsManageConnection(final RepositoryConnection aConnection, final SubMonitor monitor) {
        // Flags the connection root and every non-RAMC child as managed and read-only, in one
        // transaction.
        final ITransaction t = this.mdaSession.createTransaction("CMS manage elements");
        monitor.subTask(Messages.getString("Monitor.ManagingElements"));
        final Collection<IElement> elements = getAllElements(aConnection);
        monitor.worked(20);
        for (final IElement element : elements) {
            this.accessManager.setCmsManaged(element, true);
            this.accessManager.setCmsLocked(element, true);
        }
        monitor.worked(20);
        this.mdaSession.commit(t);
    }

    /**
     * Unmanage all elements
     *
     * @param aConnection
     *            a repository connection
     * @param monitor
     *            the progress monitor
     *
     */
    public void cmsUnmanageConnection(final RepositoryConnection aConnection, final IProgressMonitor monitor) {
        // 50 of the 100 ticks go to collecting elements. The remainder is then reset to the
        // element count plus 20, and 20 ticks are reported every 20 elements.
        final SubMonitor mon = SubMonitor.convert(monitor, 100);

        mon.subTask(Messages.getString("Monitor.UnmanageElements", "0", "?"));
        final Collection<IElement> elements = getAllElements(aConnection);
        mon.worked(50);
        mon.setWorkRemaining(elements.size() + 20);

        int i = 0;
        for (final IElement element : elements) {
            // Opens no transaction; the caller provides one, as doFirstRepositoryImport does.
            this.accessManager.setCmsManaged(element, false);
            this.accessManager.setCmsLocked(element, false);
            this.accessManager.setCmsAdded(element, false);
            // The test is true for the 1st, 21st, 41st and later elements. With 45 elements there
            // are three reports, showing 1, 21 and 41.
            if (i++ % 20 == 0) {
                mon.worked(20);
                mon.subTask(Messages.getString("Monitor.UnmanageElements", i,
                        elements.size()));
            }
        }
    }

    /**
     * Creates a physical copy of the current model. This method is designed to be used for creating working copy once
     * the subversion is configured and connected to its repository.
     *
     * @param iMonitor
     *            the progress monitor.
     * @return element list, one added for each. Commands are queued into the driver.
     * @throws CmsDriverException
     *             on driver creation error
     */
    private Collection<ObRef> createWorkingCopy(final IProgressMonitor iMonitor) throws CmsDriverException {
        final SubMonitor monitor = SubMonitor.convert(iMonitor, 100);
        monitor.subTask(Messages.getString("Monitor.other.CreateWorkingCopy"));
        return this.cmsDriver.checkout(monitor.newChild(100));
    }

    /**
     * Delete all files associated to a collection of elements references.
     *
     * @param elementReferences
     *            the elements which files are to be deleted
     */
    private void deleteRefFiles(final Collection<ObRef> elementReferences) {
        this.log.info("trace: deleting " + elementReferences.size() + " files...");
        for (final ObRef ref : elementReferences) {
            final File f = this.cmsDriver.getExmlFile(ref);
            // A failure is reported only if the file is still there afterwards, so an already
            // absent file is skipped silently. Each file left behind gets its own dialog.
            if (!f.delete() && f.isFile()) {
                final String message = Messages.getString("Error.CannotDeleteFileAuto", f.getPath());
                this.log.error(message);
                MessageDialogManager.openError(Messages.getString("Error"), message);
            }
        }
    }

    /**
     * Do the initial repository import. You should create the repository structure before calling this method. Deletes
     * the collection files if the import fails. Normalization/Import of repository connection.<br>
     * here, the import is the work "import" or "first update"... ambiguous vocabulary :-(
     * <p>
     * This is used as the first import of a repository and stores locally the connection
     *
     * @param aCnx
     *            a connection instance with a root element !
     * @param elementReferences
     *            the list of elements references to import
     * @param iMonitor
     *            the progress monitor
     * @throws ImportFailedException
     *             if importing modeltree.exmlfiles would make the model unstable.
     * @throws ConfigurationUpdateNeededException
     *             if the config update requires a subversion module restart
     * @throws IllegalStateException
     *             if the engine has no driver
     * @throws SubversionException
     *             if / whatever
     * @throws SubversionModuleUpdatedException
     *             if the configuration update requires a restart
     * @throws UpdateConfigFailedException
     *             if the config update/analyze failed
     */
    private void doFirstRepositoryImport(final RepositoryConnection aCnx,
            final Collection<ObRef> elementReferences, final IProgressMonitor iMonitor) throws SubversionModuleUpdatedException, SubversionException, ConnectionNormalizationFailedException,
    ImportFailedException, ConfigurationUpdateNeededException, IllegalStateException,
    UpdateConfigFailedException {
        if (this.cmsDriver == null) {
            throw new IllegalStateException(Messages.getString("Error.AlreadyConnected"));
        }

        final SubMonitor monitor = SubMonitor.convert(iMonitor,
                Messages.getString("Monitor.ConnectToRepository"), 550);

        this.cnx = aCnx;
        final IModelElement oldRoot = this.cnx.getRoot();
        boolean keepConnection = false;
        // The deleter removes the checked-out files when it is closed, unless abort is called
        // after the import transaction commits. Any failure before that point clears those files
        // from the working copy.
        try (SafeRefFilesDeleter refDeleter = new SafeRefFilesDeleter(getDriver(), elementReferences)) {
            this.accessManager.setUser(0); // make like Modelio calls from GUI
            try (SafeTransaction t1 = new SafeTransaction(this.mdaSession, "Register repository connection")) {
                // Normalize model: Add a package to house all elements.
                final ConnectionNormalizer connectionNormalizer = new ConnectionNormalizer(getCoreSession(),
                        this.cnx.getWorkingCopy(), getDriver());
                // The root may be replaced by a package that houses all elements. cnx follows the
                // new root, and oldRoot is kept so this can be undone.
                final IModelElement newRoot = connectionNormalizer.normalize(this.cnx.getRoot());
                this.cnx.setRoot(newRoot);

                cmsManageConnection(this.cnx, monitor.newChild(40));

                // Initialize the change keeper and the connection logs.
                ModelUtils.getOrCreateLocalNote(this.mdaSession, this.cnx.getRoot(), RepositoryConnection.NOTE_TYPE);
                ModelUtils.getOrCreateLocalNote(this.mdaSession, this.cnx.getRoot(), CHANGEKEEPER_NOTE_TYPE);

                // Save connection to database
                this.cnx.save();
                // Once this transaction commits, the connection is kept even if the import below
                // fails.
                t1.commit();
            }
            // Once we have created the connection now, we consider the engine is
            // connected.
            keepConnection = true;

            // update configuration from server
            updateConf(monitor.newChild(100));

            try (SafeTransaction t1 = new SafeTransaction(this.mdaSession, Messages.getString("Monitor.Update"))) {
                // import the new graph
                monitor.subTask(Messages.getString("Monitor.Update.UpdatingCount",
                        elementReferences.size()));

                final SymbolService symbolService = createSymbolService();
                importRefs(elementReferences, symbolService);
                monitor.worked(100);

                // take locks
                monitor.subTask(
                        Messages.getString("Monitor.Update.LockingCount", elementReferences.size()));
                setCmsLocked(elementReferences);
                monitor.worked(100);

                // User 1 is restored before the commit, and the finally block restores it again on
                // every path.
                this.accessManager.setUser(1);
                // commit transaction
                monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
                t1.commit();
                refDeleter.abort();
                monitor.worked(100);
            }
        } catch (final InvalidTransactionException e) {
            throw new ImportFailedException(e);
        } catch (final com.garvato.modelio.core.transaction.InvalidTransactionException e) {
            throw new ImportFailedException(e);
        } catch (final IOException e) {
            throw new SubversionException(SubversionUtils.getLocalizedMessage(e), e);
        } catch (final InvalidModelManipulationException e) {
            throw new SubversionException(SubversionUtils.getLocalizedMessage(e), e);
        } finally {
            this.accessManager.setUser(1);
            // Only a failure before the first commit reaches this branch. The old root is
            // restored, and the flags set by cmsManageConnection are undone in a separate
            // transaction.
            if (!keepConnection) {
                // Revert the connection only if the repository has not been normalized !
                // (nothing has been added into the connection).
                this.cnx.setRoot(oldRoot);
                try (SafeTransaction t2 = new SafeTransaction(getMdaSession(), "Unmanage CMS elements")) {
                    // Undo cmsManageConnection()
                    cmsUnmanageConnection(this.cnx, monitor.newChild(40));
                    t2.commit();
                }
            }
            monitor.done();
        }

    }

    /**
     * Populate a repository, recursively exports to exml, adds the files and commit.
     *
     * @param aCnx
     *            a repository connection
     * @param aMonitor
     *            the progress monitor.
     * @throws CmsDriverException
     *             if a command line over error occurs.
     * @throws IOException
     *             if an I/O error occurs
     * @throws SubversionModuleUpdatedException
     *             when an update requires a subversion module restart
     * @throws UpdateConfigFailedException
     *             if the config update/analyse failed
     * @throws ConfigurationUpdateNeededException
     *             if the config update requires a subversion module restart
     * @throws CmsUnlockException
     *             if some elements could not be unlocked
     */
    private void doPopulateRepository(final RepositoryConnection aCnx, final IProgressMonitor aMonitor)
            throws CmsDriverException, SubversionModuleUpdatedException, IOException, CmsUnlockException,
            ConfigurationUpdateNeededException, UpdateConfigFailedException {

        // init local vars
        this.cnx = aCnx;
        final File workingCopy = this.cnx.getWorkingCopy();
        final IModelElement root = this.cnx.getRoot();
        final SubMonitor monitor = SubMonitor.convert(aMonitor, Messages.getString("Monitor.CreateRepository"), 490);
        // One transaction holds all flag changes. On failure it is rolled back, while the
        // repository structure, the version file and possibly the repository commit remain.
        ITransaction t = this.mdaSession.createTransaction(Messages.getString("Monitor.CreateRepository"));
        try {
            // Create the folder
            workingCopy.mkdirs();
            if (workingCopy.isDirectory()) {
                this.cmsDriver.createRepositoryStructure(monitor.newChild(20));
            } else {
                throw new IOException(Messages.getString("Error.CannotCreateDir", workingCopy.getPath()));
            }

            // write repository version
            final Path repoVersionPath = VersionInfo.getRepositoryVersionPath(this.cnx.getWorkingCopy().toPath());
            // The version file is added so it goes into the repository with the model files.
            VersionInfo.getLatest(this.subversionPeerMdac.getVersion()).write(repoVersionPath);
            this.cmsDriver.addFile(repoVersionPath.toFile());

            // Update configuration from server
            updateConf(monitor.newChild(20));

            // Initialize the change keeper and set logs.
            ModelUtils.getOrCreateLocalNote(this.mdaSession, root, RepositoryConnection.NOTE_TYPE);
            ModelUtils.getOrCreateLocalNote(this.mdaSession, root, CHANGEKEEPER_NOTE_TYPE);
            this.cnx.save();

            // compute elements list
            monitor.subTask(Messages.getString("Monitor.CreateRepository.ComputingComponents"));

            final Collection<IElement> elements = CmsNodeUtils.getAllFilteredChildren(root, new IObListFilter() {
                @Override
                public boolean select(final IElement e) {
                    if (e.getElementStatus().isRamcObject()) {
                        return false;
                    }
                    return true;
                }
            });
            // The root is always included; the filter applies only to children.
            elements.add(root);
            monitor.worked(100);

            for (final IElement element : elements) {
                this.accessManager.setCmsManaged(element, true);
                this.accessManager.setCmsLocked(element, true);
            }
            monitor.worked(100);

            // Export to exml, add to cms and commit.
            this.regenerateRepository(elements, monitor.newChild(100));

            // commit transaction
            monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
            this.mdaSession.commit(t);
            t = null;
            monitor.worked(100);

            monitor.subTask(Messages.getString("Monitor.other.Save"));
            getCoreSession().save();
            monitor.worked(50);
        } finally {
            if (t != null) {
                this.mdaSession.rollback(t);
                // working copy is not rolled back.
            }
        }
    }

    /**
     * Synchronize, if needed, the "element" flags due to CMS.<br>
     * The selection must already have been resolved for preventing the case the method would run and be blocked
     * indefinitely.
     *
     * @param element
     *            The element
     * @param snapshot
     *            the cmsStatusSnapshot. <code>null</code> to get the live status snapshot
     * @param report
     *            a report describing the modifications made on the model
     *
     */
    private void doSynchronizeState(final IElement element, final IStatusSnapshot snapshot,
            final StringBuilder report) {
        final IElementStatus status = element.getElementStatus();
        if (status.isCmsManaged()) {
            // Managed, editable and still marked as added: the added flag is dropped.
            if (status.isCmsAdded() && !status.isCmsLocked()) {
                this.accessManager.setCmsAdded(element, false);
                this.log.info(
                        "trace: - Corrected '" + ModelUtils.getSymbol(element) + "' " + element.getMetaclassName());

                report.append(Messages.getString("Synchronize.corrected.RemovedCmsAdded", ModelUtils.getSymbol(element),
                        element.getMetaclassName()));
                report.append("\n");
            }
            ICmsStatus cmsStatus = null;
            // With a null snapshot the driver is asked about each element. A failure there is
            // reported and the element's flags are left as they are.
            if (snapshot != null) {
                cmsStatus = snapshot.get(new ObRef(element));
            } else {
                try {
                    cmsStatus = this.cmsDriver.getStatus(element);
                } catch (final CmsDriverException e) {
                    this.log.error(e);
                    report.append(Messages.getString("Synchronize.CannotVerify", ModelUtils.getSymbol(element),
                            element.getMetaclassName(), SubversionUtils.getLocalizedMessage(e)));
                    report.append("\n");
                    return;
                }
            }
            // An element the repository knows is not a RAMC object, so that flag is dropped.
            if (cmsStatus != null && status.isRamcObject()) {
                this.accessManager.setRamcObject(element, false);
                report.append(Messages.getString("Synchronize.corrected.RemovedRamcFlag",
                        ModelUtils.getSymbol(element), element.getMetaclassName()));
                report.append("\n");
            }
            // The repository does not know the element, so it stops being managed and becomes
            // editable.
            if (cmsStatus == null) {
                this.accessManager.setCmsManaged(element, false);
                this.accessManager.setCmsLocked(element, false);
                report.append(Messages.getString("Synchronize.corrected.RemovedCmsManaged",
                        ModelUtils.getSymbol(element), element.getMetaclassName()));
                report.append("\n");
            } else if (cmsStatus.isLocked()) {
                // A lock counts as the user's own only when it is local and owned by the
                // connection login. In that case the element must be editable.
                if (cmsStatus.getLock().isLocal()
                        && cmsStatus.getLock().getOwner().equals(this.cnx.getLogin())) {
                    // lock is local and owner by the current user
                    if (status.isCmsLocked()) {
                        this.accessManager.setCmsLocked(element, false);
                        report.append(Messages.getString("Synchronize.corrected.CmsUnlocked",
                                ModelUtils.getSymbol(element), element.getMetaclassName()));
                        report.append("\n");
                    }
                } else {
                    // lock is remote or is locked by another user
                    if (!status.isCmsLocked()) {
                        this.accessManager.setCmsLocked(element, true);
                        report.append(Messages.getString("Synchronize.corrected.CmsLockedByOther",
                                ModelUtils.getSymbol(element), element.getMetaclassName(),
                                cmsStatus.getLock().getOwner()));
                        report.append("\n");
                    }
                    if (cmsStatus.getLock().isLocal()) {
                        report.append(Messages.getString("Synchronize.warning.CmsLockedLocallyByOther",
                                ModelUtils.getSymbol(element), element.getMetaclassName(),
                                cmsStatus.getLock().getOwner()));
                        report.append("\n");
                    } else if (cmsStatus.getLock().getOwner().equals(this.cnx.getLogin())) {
                        report.append(Messages.getString("Synchronize.warning.CmsLockedRemotelyBySelf",
                                ModelUtils.getSymbol(element), element.getMetaclassName(),
                                cmsStatus.getLock().getOwner()));
                        report.append("\n");
                    }
                }
            } else {
                // No lock at all: the element must be read-only.
                if (!status.isCmsLocked()) {
                    this.accessManager.setCmsLocked(element, true);
                    report.append(Messages.getString("Synchronize.corrected.CmsLocked",
                            ModelUtils.getSymbol(element), element.getMetaclassName()));
                    report.append("\n");
                }
            }
        } else if (status.isCmsAdded()) {
            // Added but not managed: if its exml file exists, it becomes managed and loses the
            // added flag.
            if (this.cmsDriver.getExmlFile(element).isFile()) {
                this.accessManager.setCmsAdded(element, false);
                this.accessManager.setCmsManaged(element, true);
                report.append(Messages.getString("Synchronize.corrected.NoCmsAdd_CmsManage",
                        ModelUtils.getSymbol(element), element.getMetaclassName()));
                report.append("\n");
            }
        } else {
            // Element is not CMS managed but has an exml file:
            // set element managed now, then synchronize it again
            if (this.cmsDriver.getExmlFile(element).isFile()) {
                this.accessManager.setCmsManaged(element, true);
                this.accessManager.setCmsLocked(element, true);
                report.append(Messages.getString("Synchronize.corrected.CmsManage",
                        ModelUtils.getSymbol(element), element.getMetaclassName()));
                report.append("\n");
                // The recursion ends after one level: the element is now managed, so this call
                // takes the first branch.
                doSynchronizeState(element, snapshot, report);
            }
        }
    }

    /**
     * Unlock given references, declared as LOCK'ed into Modelio model, from the repository.<br>
     * Updates locked elements flags<br>
     * <p>
     * Can handle <code>refsToUnlock</code> that cannot be resolved into some <code>IElement</code>, and so include lost
     * elements to the remaining errors (into the detail object).
     *
     * @param refsToUnlock
     *            references of elements presumed to be locked.
     * @param detail
     *            a configuration for the revert operation containing the details about errors or warnings that occured
     * @param breakLock
     *            <code>true</code> to break locks owned by others
     */
    private void doUnlock(final Collection<ObRef> refsToUnlock, final IRevertDetails detail, boolean breakLock) {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository first.");
        }
        final ISymbolService symb = createSymbolService();
        for (final ObRef ref : refsToUnlock) {
            IElement element = null;
            try {
                element = getCoreSession().getModel().findByRef(ref);
                // Unresolvable refs are thrown locally so they share the reporting path below.
                if (element != null && element.isValid()) {
                    // unless the element is an Enumeration litteral get it and unlock it !
                    if (!element.getClass().equals(IEnumeration.class)) {
                        this.accessManager.setCmsManaged(element, true);
                        // On success the element becomes read-only again. On failure it stays
                        // editable, its flags are re-synchronized from the live status, and the
                        // report is stored in detail.
                        final boolean unlocked = this.cmsDriver.unlock(ref, breakLock);
                        if (unlocked) {
                            this.accessManager.setCmsLocked(element, true);
                        } else {
                            this.accessManager.setCmsLocked(element, false);
                            final StringBuilder report = new StringBuilder();
                            report.append(symb.getFullName(ref));
                            report.append(" : ");
                            report.append("releasing lock failed");
                            report.append("\n");
                            doSynchronizeState(element, null, report);
                            detail.addErrorOn(ref, report.toString());
                        }
                    }
                } else {
                    final String err = " {" + ref.uuid + "} " + ref.mc + " to unlock is not valid.";
                    this.log.error(err);
                    throw new ObElementNotFoundException(err);
                }
            } catch (final ObElementNotFoundException e) {
                final String symbol = symb.getFullName(ref);
                final File f = this.cmsDriver.getExmlFile(ref);
                final String msg = String.format("Cannot find '%s' %s to be unlocked (%s) = %s.\n", symbol, ref.mc,
                        ref.uuid, f.getPath());
                detail.addErrorOn(ref, msg);
            } catch (final CmsDriverException e) {
                this.log.error(e);
                final StringBuilder report = new StringBuilder();
                report.append(symb.getFullName(ref));
                report.append(" : ");
                report.append(SubversionUtils.getLocalizedMessage(e));
                report.append("\n");
                // A driver error marks the element managed and re-synchronizes it from the live
                // status before the error is recorded.
                this.accessManager.setCmsManaged(element, true);
                doSynchronizeState(element, null, report);
                detail.addErrorOn(ref, report.toString());
            }
        }
    }

    /**
     * Imports the last version of the repository elements and overwrites the current model. On failure, the local
     * model modifications are rolled back and the imported files are deleted.
     *
     * @param params
     *            update parameters
     * @param iMonitor
     *            the progress monitor
     * @return the update results details
     * @throws CmsDriverException
     *             driver failure
     * @throws IOException
     *             I/O failure
     * @throws ImportFailedException
     *             import/deals with changes failure
     * @throws SubversionModuleUpdatedException
     *             when module is updated
     * @throws UpdateConfigFailedException
     *             if the config update/analyse failed
     * @throws ConfigurationUpdateNeededException
     *             when config analyse reports an error
     * @pre.
     *      <ul>
     *      <li>This method is not reentrant.
     */
    private IUpdateDetails doUpdate(final UpdateParameters params, final IProgressMonitor iMonitor)
            throws CmsDriverException, SubversionModuleUpdatedException, IOException, ImportFailedException,
            UpdateConfigFailedException, ConfigurationUpdateNeededException {
        ICmsUpdateResult cmsUpdateResult;
        final SubMonitor monitor = SubMonitor.convert(iMonitor, 1100);
        Set<ObRef> refsToImport = null;
        SymbolService symbolService = createSymbolService();

        boolean ok = false;
        ITransaction t = null;
        try {
            t = this.mdaSession.createTransaction("Update from repository");

            // update configuration from server
            updateConf(monitor.newChild(100));
            // The total is 1100 ticks. updateConf takes 100 and the remaining 1000 are split: 400
            // for the working copy update, 100 for the dependency analysis, 200 for the import,
            // then 100 each for locking, committing and saving.
            monitor.setWorkRemaining(1000);

            // updateWorkingCopy the updated ones
            cmsUpdateResult = updateWorkingCopy(monitor.newChild(400));

            final Collection<ObRef> updatedReferences = new ArrayList<>();
            updatedReferences.addAll(cmsUpdateResult.getCreatedElements());
            updatedReferences.addAll(cmsUpdateResult.getUpdatedElements());
            // Deleted elements are named now, while they are still in the model, so UpdateResult
            // can still name them afterwards.
            for (final ObRef ref : cmsUpdateResult.getDeletedElements()) {
                symbolService.getFullName(ref); // cache deleted symbols
            }

            // Listeners are removed so the import does not go through the model handler. The
            // finally block adds them back only when the engine is started.
            removeModelListeners();

            // compute dependencies
            monitor.subTask(Messages.getString("Monitor.Update.AnalysingDependencies"));
            // The analyser computes the refs to import for the parameters; the created and updated
            // refs from the working copy update are added to that set.
            refsToImport = new UpdateDependenciesAnalyser(getCoreSession(), this.cmsDriver, getLogger())
                    .get(params, monitor.newChild(100));
            refsToImport.addAll(updatedReferences);

            // Import the updated elements into the model.
            this.accessManager.setUser(0); // make like Modelio calls from GUI
            // Disabled for the import; the finally block enables the audit again on every path.
            this.getCoreSession().getNativeSession().getAudit().disable();

            monitor.subTask(
                    Messages.getString("Monitor.Update.ImportCount", refsToImport.size()));
            importRefs(refsToImport, symbolService);
            monitor.worked(200);

            // take locks
            monitor.subTask(
                    Messages.getString("Monitor.Update.LockingCount", refsToImport.size()));
            setCmsLocked(refsToImport);
            monitor.worked(100);

            this.accessManager.setUser(1);
            if (this.changeKeeper != null) {
                this.changeKeeper.save();
            }

            // commit transaction
            monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
            this.mdaSession.commit(t);
            t = null;
            monitor.worked(100);

            monitor.subTask(Messages.getString("Monitor.other.Save"));
            getCoreSession().save();
            ok = true;
            monitor.worked(100);
        } catch (final SubversionModuleUpdatedException e) {
            // commit transaction
            monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
            // Only updateConf can throw this inside the try, so the transaction holds nothing from
            // an import yet. It is committed here rather than rolled back by the finally block.
            // refsToImport is still null at this point, so no working copy file is deleted.
            this.mdaSession.commit(t);
            t = null;
            monitor.worked(100);

            throw e;
        } catch (final com.garvato.modelio.core.transaction.InvalidTransactionException e) {
            t = null;
            throw new ImportFailedException(e);
        } catch (final InvalidTransactionException e) {
            t = null;
            throw new ImportFailedException(e);
        } finally {
            this.accessManager.setUser(1);
            this.getCoreSession().getNativeSession().getAudit().enable();
            // Do not call addModelListeners when not started
            if (this.isStarted) {
                addModelListeners();
            }

            if (t != null) {
                monitor.subTask(Messages.getString("Monitor.other.RollbackTransaction"));
                this.mdaSession.rollback(t);
            }

            // Files are deleted only once the dependency analysis has produced refsToImport. A
            // failure before that leaves the updated working copy files in place.
            if (!ok && refsToImport != null) {
                // Delete all svn files that couldn't be properly imported into modelio
                deleteRefFiles(refsToImport);
            }
        }

        // Built after the finally block, from the working copy result and the current model.
        return new UpdateResult(cmsUpdateResult, getCoreSession().getModel(), symbolService, getLogger());

    }

    /**
     * Get all element from a repository connection (Not the one of the current instance)
     *
     * @param aConnection
     *            a repository connection
     * @return all elements owned by the repository connection.
     */
    private Collection<IElement> getAllElements(final RepositoryConnection aConnection) {
        final Collection<IElement> elements = CmsNodeUtils.getAllFilteredChildren(aConnection.getRoot(),
                new IObListFilter() {
                    @Override
                    public boolean select(final IElement e) {
                        if (e.getElementStatus().isRamcObject()) {
                            return false;
                        }
                        return true;
                    }
                });
        elements.add(aConnection.getRoot());
        return elements;
    }

    public IProcessExtension getHook() {
        return this.processExtension;
    }

    /**
     * Import the given files into the modelio database and updates its links. Ensure no transaction is open and the
     * user is not disabled !
     *
     * @param elementReferences
     *            refs of the elements to import.
     * @param symbolService
     *            the symbol service used to name missing files
     * @throws ImportFailedException
     *             on import error.
     */
    private void importRefs(final Collection<ObRef> elementReferences, final ISymbolService symbolService)
            throws ImportFailedException {
        // An empty collection leaves everything untouched, including the user.
        if (elementReferences.size() > 0) {
            this.accessManager.setUser(0);
            final ExmlImporter importer = new ExmlImporter(getCoreSession().getNativeSession());
            importer.setProblemReporter(new SubversionProblemReporter(this.getLogger()));

            for (final ObRef elementToImport : elementReferences) {
                final File fileToImport = this.cmsDriver.getExmlFile(elementToImport);
                // A missing file only produces a warning; the other files are still imported.
                if (fileToImport.isFile()) {
                    importer.addFile(fileToImport);
                } else {
                    this.log.warn("Missing '" + fileToImport.getPath() + "' file containing "
                            + symbolService.getFullName(elementToImport));
                }
            }
            try {
                importer.execute();
                // Runs after the import so that modules just brought in are included.
                checkLocalModules(elementReferences);
            } catch (final IOException e) {
                throw new ImportFailedException(e);
            } catch (final OutOfMemoryError e) {
                throw new ImportFailedException(e);
            }
        }
    }

    /**
     * Checks for local module to handle them as regular modules.<br>
     * If more that one module is named like LocalModule, it renames them adding with a number in order to avoid confuse
     * between them.
     *
     * @param elementReferences
     *            the references of the imported elements
     */
    private void checkLocalModules(final Collection<ObRef> elementReferences) {
        final IProject proj = this.mdaSession.getModel().getUmlProject();
        final List<IModule> localModules = new ArrayList<>();
        final List<IModule> versionedModules = new ArrayList<>();
        for (final IModule m : proj.getInstalled()) {
            if (m.getName().equals("LocalModule")) {
                // A module counts as versioned if it came with this import or is already managed.
                if (elementReferences.contains(new ObRef(m)) || m.getElementStatus().isCmsManaged()) {
                    versionedModules.add(m);
                } else {
                    // add only non versioned local modules
                    localModules.add(m);
                }
            }
        }
        if (localModules.size() + versionedModules.size() > 1) {
            // Numbering starts after the versioned modules. With one versioned and two local
            // modules, the local ones become LocalModule1 and LocalModule2. With none versioned
            // and two local, they become LocalModule0 and LocalModule1. A lone module is never
            // renamed.
            int i = versionedModules.size();
            for (final IModule m : localModules) {
                final String newName = m.getName() + i;
                this.log.warn("Renaming spare LocalModule +" + m.getIdentifier() + "} " + newName);
                m.setName(newName);
                i++;
            }
        }
        if (versionedModules.size() > 1) {
            this.log.error(
                    "The repository contains " + versionedModules.size() + " 'LocalModule' modules !");
        }
    }

    /**
     * Regenerates a repository based on the elements supposedly already there.<br>
     * This is a rollback to ensure the repository has the same number of elements as the model <b>and such as when it
     * has been created.</b> This method checkins, the elements given in <code>elements</code>, it marks them as committed
     * and doesn't update their cms flags.
     *
     * @param elements
     *            the elements to export and commit.
     * @param aMonitor
     *            the monitor to display the progress.
     * @throws CmsDriverException
     *             if a command line over error occurs.
     * @throws IOException
     *             if an I/O error occurs.
     * @throws CmsUnlockException
     *             if a failure occurs while unlocking elements
     */
    private void regenerateRepository(final Collection<IElement> elements, final IProgressMonitor aMonitor)
            throws CmsDriverException, IOException, CmsUnlockException {
        if (this.cmsDriver == null) {
            throw new IllegalStateException("You must connect a repository before the check in");
        }
        final SubMonitor monitor = SubMonitor.convert(aMonitor,
                Messages.getString("Monitor.RegenerateRepository"), 310);

        // The structure is created first so every export has its directory.
        this.cmsDriver.createRepositoryStructure(monitor.newChild(10));

        final SymbolService symbolService = createSymbolService();

        // Export those elements to exml
        final ExmlExporter exporter = new ExmlExporter();
        // Exports are written with version 1, as in exportElementsToExml.
        final int version = 1;
        final SubMonitor exportMonitor = monitor.newChild(100);
        exportMonitor.beginTask("", elements.size());
        int i = 0; // element counter.

        for (final IElement el : elements) {
            final String name = symbolService.getName(el);

            // i is incremented and then tested. Reports come at the 10th, 20th and later elements
            // and show 10, 20 and so on.
            if (++i % 10 == 0) {
                exportMonitor.subTask(Messages.getString("Monitor.Commit.ExportCount", i,
                        elements.size(), name));
            }
            final File filePath = this.cmsDriver.getExmlFile(el);
            try {
                exporter.export(el, filePath, version);
                if (!filePath.isFile()) {
                    throw new FileNotFoundException("Exporting '" + name + "' to '" + filePath.getPath()
                            + "' didn't produce any file. ");
                }
            } catch (final IOException e) {
                this.log.error("trace: Failed exporting '" + name + "' to '" + filePath.getPath() + "': "
                        + e.getMessage());
                throw e;
            }
            // Each element is added right after its file is exported. commitAll then sends
            // everything in a single commit with a fixed message.
            this.cmsDriver.add(el);
            exportMonitor.worked(1);

        }

        // Invoke CMS driver
        monitor.subTask(Messages.getString("Monitor.Commit.SVNCommit"));
        this.cmsDriver.commitAll(monitor.newChild(100), "Repository regeneration");
        monitor.done();
    }

    /**
     * Remove model listeners from the current mda session
     */
    private void removeModelListeners() {
        this.mdaSession.removeModelHandler(this.modelChangeHandler);
        this.mdaSession.removeModelListener(this.modelChangeHandler);
    }

    /**
     * Reverts working copy's elements.
     *
     * @param refsToRestore
     *            the elements to restore
     */
    private void restoreWorkingCopy(final Collection<ObRef> refsToRestore) {
        // Loops until the rollback succeeds or the user picks Ignore, the second button (index 1).
        // After Ignore the user is told the working copy is broken.
        boolean rollbacked = false;
        do {
            try {
                final IStatusSnapshot snap = this.cmsDriver.getStatusSnapShot(null, false);
                final Collection<ObRef> refsToRevert = new ArrayList<>(refsToRestore.size());

                for (final ObRef ref : refsToRestore) {
                    final ICmsStatus status = snap.get(ref);
                    // An element absent from the status snapshot was never committed, so its files
                    // are simply deleted. All the others are reverted in one driver call.
                    if (status == null) {
                        // New element : just delete files
                        for (final File f : this.cmsDriver.getElementFiles(ref)) {
                            f.delete();
                        }
                    } else {
                        refsToRevert.add(ref);
                    }
                }

                // CMS rollback
                this.cmsDriver.revert(refsToRevert);
                rollbacked = true;
            } catch (final CmsDriverException e) {
                final String[] buttons = new String[] {
                        Messages.getString("Error.Commit.RollbackFailedDlg.RetryButton"),
                        Messages.getString("Error.Commit.RollbackFailedDlg.IgnoreButton") };
                final int i = MessageDialogManager.open(
                        Messages.getString("Error.Commit.RollbackFailedDlg.Title"),
                        Messages.getString("Error.Commit.RollbackFailedDlg.Text",
                                SubversionUtils.getLocalizedMessage(e)),
                        MessageDialog.ERROR, buttons, 0); // error dialog kind
                rollbacked = (i == 1); // we'll quit on this error no matter what
                if (rollbacked) {
                    MessageDialogManager.openError(Messages.getString("Error.Commit.RollbackFailedDlg.Title"),
                            Messages.getString("Error.Commit.RollbackFailedDlg.WorkingCopyBroken"));
                }
            }
        } while (!rollbacked);
    }

    /**
     * Mark the elements as locked in the Modelio model.<br>
     * Must be called after elements getting locked on the repository !<br>
     * If some elements can't be found, they are ignored and the method ends normally.
     *
     * @param elementReferences
     *            the elements to mark as locked
     */
    private void setCmsLocked(final Collection<ObRef> elementReferences) {
        final StringBuilder report = new StringBuilder();
        final SymbolService symb = createSymbolService();
        for (final ObRef importedElementReference : elementReferences) {
            IElement element = null;
            try {
                element = getCoreSession().getModel().findByRef(importedElementReference);
                if (element == null || !element.isValid()) {
                    final String err = " {" + importedElementReference.uuid + "} "
                            + importedElementReference.mc + " is not valid";
                    this.log.error(err);
                    throw new ObElementNotFoundException(err);
                }
            } catch (final ObElementNotFoundException e) {
                final File f = this.cmsDriver.getExmlFile(importedElementReference);
                final String symbol = symb.getFullName(importedElementReference);
                final String msg = String.format("Cannot find '%s' {%s} %s to be locked in %s file.\n", symbol,
                        importedElementReference.uuid, importedElementReference.mc, f.getPath());
                report.append(msg);
                continue;
            } catch (final IllegalArgumentException e) {
                final File f = this.cmsDriver.getExmlFile(importedElementReference);
                final String symbol = symb.getFullName(importedElementReference);
                final String msg = String.format("%s on '%s' {%s} %s to be locked in %s file.\n",
                        e.getLocalizedMessage(), symbol, importedElementReference.uuid,
                        importedElementReference.mc, f.getPath());
                report.append(msg);
                continue;
            }

            // unless the element is an Enumeration litteral get it and lock it !
            if (!element.getClass().equals(IEnumeration.class)) {
                // Imported elements become managed and read-only. The RAMC flag is dropped because
                // the element now comes from the repository.
                this.accessManager.setCmsManaged(element, true);
                this.accessManager.setCmsLocked(element, true);
                if (element.getElementStatus().isRamcObject()) {
                    this.accessManager.setRamcObject(element, false);

                    report.append(Messages.getString("Synchronize.corrected.RemovedRamcFlag",
                            ModelUtils.getSymbol(element), element.getMetaclassName()));
                    report.append("\n");
                }
            }
        }
        // Unresolved refs never stop the loop; all problems go out in one warning.
        if (report.length() > 0) {
            this.log.warn(report.toString());
        }
    }

    /**
     * Update the repository configuration (admin info, modules, ramcs...)
     *
     * @param monitor
     *            the progress monitor
     * @throws SubversionModuleUpdatedException
     *             when the subversion module has been updated
     * @throws UpdateConfigFailedException
     *             if the config update failed
     * @throws ConfigurationUpdateNeededException
     *             if the modules or model components need a review
     */
    private void updateConf(final IProgressMonitor monitor) throws SubversionModuleUpdatedException,
    ConfigurationUpdateNeededException, UpdateConfigFailedException {
        try {
            // The budget is 400 ticks: 50 for the admin update and 150 for the format check. The
            // remainder is then reset to 200, split into 100 for modules and 100 for model
            // components.
            final SubMonitor subMon = SubMonitor.convert(monitor, 400);
            // update admin
            subMon.subTask(Messages.getString("UpdateConf.Progress.UpdatingAdmin"));
            this.cmsDriver.updateAdmin(subMon.newChild(50));
            checkRepositoryFormat(subMon.newChild(150));
            subMon.setWorkRemaining(200);
            // Re-read from the working copy after each admin update.
            this.adminProperties = new SubversionRepositoryProperties(this.cnx.getWorkingCopy());

            // update modules
            final boolean wasStarted = this.isStarted;
            this.isStarted = true; // marked as started while the modules are checked
            subMon.subTask(Messages.getString("UpdateConf.Progress.UpdatingModules"));
            final SelectedModuleManager moduleManager = new SelectedModuleManager(getCoreSession(),
                    this.cmsDriver.getModulesConfiguration(), this.moduleParameters.doesConfirmModuleUpdate());
            if (!moduleManager.checkSelectedModules(subMon.newChild(100))) {
                throw new ConfigurationUpdateNeededException("Modules configuration needs a review.");
            }
            // a cleared started flag means the subversion module has been updated
            if (!this.isStarted) {
                throw new SubversionModuleUpdatedException(Messages.getString("UpdateConf.SubversionUpdated"));
            }
            // update ramcs
            this.isStarted = wasStarted;
            subMon.subTask(Messages.getString("UpdateConf.Progress.UpdatingRamcs"));
            final DeployedRamcManager ramcManager = new DeployedRamcManager(getCoreSession(),
                    getCoreSession().getProjectSpacePath(), this.cmsDriver.getRamcConfiguration(),
                    this.moduleParameters.doesConfirmRamcUpdate());
            if (!ramcManager.checkDeployedRamcs(subMon.newChild(100))) {
                throw new ConfigurationUpdateNeededException("Model components updating failed.");
            }

        } catch (final CmsDriverException e) {
            throw new UpdateConfigFailedException(SubversionUtils.getLocalizedMessage(e), e);
        } catch (final IOException e) {
            throw new UpdateConfigFailedException(SubversionUtils.getLocalizedMessage(e), e);
        }
    }

    /**
     * Checks for repository format updates, and notifies the user.
     *
     * @param monitor
     *            the monitor
     * @throws IOException
     *             if it wasn't possible to check the current format version
     * @throws UpdateConfigFailedException
     *             if the connection to the repository fails
     */
    private void checkRepositoryFormat(IProgressMonitor monitor) throws IOException, UpdateConfigFailedException {
        SvnMigrator migrator = new SvnMigrator(getEngineInterface(), false);
        if (!migrator.isMigrationNeeded()) {
            return;
        }

        migrator.run(monitor);
    }

    /**
     * Retrieves differences from repository into local copy.
     *
     * @param iMonitor
     *            aMonitor the progress monitor.
     * @return differences retrieved from repository to local copy
     * @throws CmsDriverException
     *             if a command line over error occurs.
     */
    private ICmsUpdateResult updateWorkingCopy(final IProgressMonitor iMonitor) throws CmsDriverException {
        // The cached snapshot is dropped because the update changes the repository structure it
        // describes.
        if (this.structureSnapshot != null) {
            this.structureSnapshot.dispose();
            this.structureSnapshot = null; // Force snapshot renewal
        }
        final SubMonitor monitor = SubMonitor.convert(iMonitor, 100);

        monitor.subTask(Messages.getString("Monitor.other.UpdatingWorkingCopy"));
        return this.cmsDriver.updateModel(monitor.newChild(100));
    }

    /**
     * Lock a collection of elements
     *
     * @param aMonitor
     *            the progress monitor
     * @param elementsToCheckOut
     *            the elements to lock
     * @param stealLocks
     *            <code>true</code> to steal locks, <code>false</code> to abort on lock owned by another
     * @param comment
     *            the locking comment
     * @return the lock result
     * @throws CmsDriverException
     *             The CMS driver failed
     */
    private ICmsLockResult callLock(final SubMonitor aMonitor, final Collection<IElement> elementsToCheckOut,
            final boolean stealLocks, final String comment) throws CmsDriverException {
        final Collection<ObRef> refsToLock = new ArrayList<>(elementsToCheckOut.size());
        for (final IElement el : elementsToCheckOut) {
            refsToLock.add(new ObRef(el));
        }
        // stealLocks is passed straight to the driver; the refs keep the order of
        // elementsToCheckOut.
        return this.cmsDriver.lock(aMonitor, refsToLock, stealLocks, comment);
    }

    /**
     * Create GetLockDetails object.
     * <p>
     * Contains locked elements into main prop, and locking failures into a subversion dedicated property.
     * <p>
     * Contains localized failure messages localized in the constructor
     *
     * @param aMonitor
     *            the progress monitor
     * @param updateResult
     *            the update result that generated this lock
     * @param cmsLockResult
     *            the cms lock result
     * @return the result
     */
    IGetLockDetails createGetLockDetails(final IProgressMonitor aMonitor, final IUpdateDetails updateResult,
            final ICmsLockResult cmsLockResult) {
        ICmsStatus cmsStatus;
        // Newly locked refs that resolve go to lockedElements; those that do not go to
        // lockedUnresolved with a reason.
        final GetLockDetails lockDetails = new GetLockDetails(updateResult);

        // retrieve locked element and unexpected failures
        final IModel model = getCoreSession().getModel();
        for (final ObRef ref : cmsLockResult.getLockedElements()) {
            try {
                final IElement element = model.findByRef(ref);
                if (element != null) {
                    lockDetails.lockedElements.add(element);
                } else {
                    lockDetails.lockedUnresolved.put(ref, ref + " not found");
                }
            } catch (final IllegalArgumentException e) {
                lockDetails.lockedUnresolved.put(ref, e.toString());
                this.log.info("Locked an obsolete reference :" + ref + "(" + e + ")");
            }
        }

        // retrieve locking details
        if (!cmsLockResult.getAlreadyLockedElements().isEmpty()) {
            try {
                aMonitor.subTask(Messages.getString("Monitor.other.GettingStatusSnaphot"));
                final IStatusSnapshot snapshot = this.cmsDriver.getStatusSnapShot(aMonitor, true);
                for (final ObRef ref : cmsLockResult.getAlreadyLockedElements()) {
                    IElement element = null;
                    try {
                        element = model.findByRef(ref);
                    } catch (final IllegalArgumentException e) {
                        // obsolete reference: handled as unresolved
                    }
                    cmsStatus = snapshot.get(ref);
                    final ICmsLock lockStatus = cmsStatus == null ? null : cmsStatus.getLock();
                    if (lockStatus != null) {
                        final boolean selfLock = lockStatus.isLocal()
                                && lockStatus.getOwner().equals(getConnection().getLogin());
                        if (element == null) {
                            if (selfLock) {
                                lockDetails.lockedUnresolved.put(ref, ref + " not found");
                            } else {
                                lockDetails.unresolvedFailures.put(
                                        ref,
                                        Messages.getString("CheckOut.LockedBy", ref.toString(),
                                                lockStatus.getOwner(), lockStatus.getDate(), lockStatus.getReason()));
                            }
                        } else {
                            if (selfLock) {
                                lockDetails.lockedElements.add(element);
                            } else {
                                lockDetails.failures.put(
                                        element,
                                        Messages.getString("CheckOut.LockedBy", ModelUtils.getSymbol(element),
                                                lockStatus.getOwner(), lockStatus.getDate(), lockStatus.getReason()));
                            }
                        }

                    } else {
                        if (element == null) {
                            lockDetails.unresolvedFailures.put(
                                    ref,
                                    Messages.getString("CheckOut.LockedBy", ModelUtils.getSymbol(element),
                                            "<unknown>", "<unknown>", ""));
                        } else {
                            lockDetails.failures.put(
                                    element,
                                    Messages.getString("CheckOut.LockedBy", ModelUtils.getSymbol(element),
                                            "<unknown>", "<unknown>", ""));
                        }
                    }
                }

            } catch (final CmsDriverException e) {
                this.log.error(e);

                // If the snapshot cannot be read, the driver error is recorded against the first
                // already-locked element only.
                final ObRef ref = cmsLockResult.getAlreadyLockedElements().iterator().next();
                final IElement element = model.findByRef(ref);
                lockDetails.failures.put(element, e.toString());
            }
        }
        // Lock failures reported by the driver are recorded with the driver's own message.
        for (final ICmsResultEntry failure : cmsLockResult.getLockFailures()) {
            final IElement element = model.findByRef(failure.getRef());

            lockDetails.failures.put(element, failure.getMessage());
        }
        return lockDetails;
    }

    /**
     * Opens an error dialog for unlocking failure.
     *
     * @param e
     *            attached exception
     */
    private void openUnlockErrorDialog(final CmsUnlockException e) {
        MessageDialogManager.openError(Messages.getString("Error.Commit"), getLocalizedMessage(e));
    }

    /**
     * Gets localized message for unlocking failure.
     *
     * @param e
     *            attached exception
     * @return the message
     */
    private String getLocalizedMessage(final CmsUnlockException e) {
        final StringBuilder s = new StringBuilder();
        final SymbolService symb = createSymbolService();
        s.append(Messages.getString("Error.Unlock.FailedTitle"));
        s.append("\n");

        final ICmsUnlockResult unlockResult = e.getUnlockResult();

        // The message lists the elements locked elsewhere first, then each failure with its own
        // message, between a title line and a footer line.
        for (final ObRef ref : unlockResult.getLockedElseWhereElements()) {
            s.append(" - ");
            s.append(symb.getFullName(ref));
            s.append(": ");
            s.append(Messages.getString("Error.Unlock.ElementLockedElseWhere"));
            s.append("\n");
        }

        for (final ICmsResultEntry entry : unlockResult.getLockFailures()) {
            s.append(" - ");
            s.append(symb.getFullName(entry.getRef()));
            s.append(": ");
            s.append(entry.getMessage());
            s.append("\n");
        }

        s.append(Messages.getString("Error.Unlock.FailedBottom"));
        s.append("\n");
        return s.toString();
    }

    /**
     * @pre.
     *      <ul>
     *      <li/> Engine must be started.
     *      </ul>
     * @return a new log engine.
     */
    public LogEngine getLogEngine() {
        return new LogEngine(this);
    }

    /**
     * @pre.
     *      <ul>
     *      <li/> Engine must be started.
     *      </ul>
     * @return a new diff/merge engine.
     */
    public DiffMergeEngine getDiffMergeEngine() {
        return new DiffMergeEngine(this, getCoreSession());
    }

    /**
     * @pre.
     *      <ul>
     *      <li/> Engine must be started.
     *      </ul>
     * @return a new add engine.
     */
    public AddEngine getAddEngine() {
        return new AddEngine(this);
    }

    /**
     * Export files to exml file.
     *
     * @param monitor
     *            progress monitor.
     * @param symbolService
     *            symbol service.
     * @param elementsToCheckIn
     *            elements to export.
     * @throws IOException
     *             error file.
     */
    private void exportElementsToExml(final IProgressMonitor monitor, final SymbolService symbolService,
            final Collection<IElement> elementsToCheckIn) throws IOException {
        final int version = 1;
        final int elementCount = elementsToCheckIn.size();
        final SubMonitor exportMonitor = SubMonitor.convert(monitor, "Exporting", elementCount);
        final ExmlExporter exporter = new ExmlExporter();
        int i = 1;
        for (final IElement el : elementsToCheckIn) {
            // let's verify the elements directory exists.
            final File filePath = this.cmsDriver.getExmlFile(el);
            // The parent directory must already exist; it is checked here rather than created.
            if (!filePath.getParentFile().isDirectory()) {
                throw new FileNotFoundException(
                        Messages.getString("Error.RepositoryStructureDirMissing", filePath.getParent()));
            }

            final String name = symbolService.getName(el);
            try {
                exportMonitor.subTask(Messages.getString("Monitor.Commit.ExportCount", i,
                        elementCount, name));
                exporter.export(el, filePath, version);
                exportMonitor.worked(1);
                // An export that writes no file is treated as an I/O failure.
                if (!filePath.isFile()) {
                    throw new FileNotFoundException("Exporting '" + name + "' to '" + filePath.getPath()
                            + "' didn't produce any file. ");
                }
            } catch (final IOException e) {
                this.log.error("trace: Failed exporting '" + name + "' to '" + filePath.getPath() + "': "
                        + e.getMessage());
                throw e;
            }
            i++;
        }
        exportMonitor.done();
    }

    /**
     * Relocate the repository.
     *
     * @param iMonitor
     *            the monitor
     * @param newCnx
     *            new connection properties.
     * @throws SubversionException
     *             if the relocation failed
     */
    public void relocateRepository(final IProgressMonitor iMonitor, final RepositoryConnection newCnx)
            throws SubversionException {
        try {
            // Relocation only changes where the working copy points. The engine then restarts on
            // the new connection without re-importing.
            this.cmsDriver.relocateRepository(iMonitor, newCnx.getRepository());
        } catch (final CmsDriverException e) {
            throw new SubversionException(e);
        }
        stopEngine();
        startEngine(newCnx);
    }

    /**
     * Updates the working copy to point to a new repository. Then reloads upon the new repository contents and commits.
     *
     * @param iMonitor
     *            the monitor
     * @param newCnx
     *            new connection properties.
     * @return The update operation result.
     * @throws SubversionModuleUpdatedException
     *             when an update requires a subversion module restart
     * @throws SubversionException
     *             if the connection fails
     * @throws ImportFailedException
     *             if the model isn't importable
     * @throws ConfigurationUpdateNeededException
     *             if the config update requires a subversion module restart
     * @throws UpdateConfigFailedException
     *             if the config update/analyse failed
     */
    public UpdateResult switchRepository(final IProgressMonitor iMonitor, final RepositoryConnection newCnx)
            throws SubversionModuleUpdatedException, SubversionException, ImportFailedException,
    ConfigurationUpdateNeededException, UpdateConfigFailedException {
        ICmsUpdateResult updateResult;
        // The 700 ticks are 100 for the switch, 100 for the configuration update, 200 for the
        // import, then 100 each for locking, committing and saving.
        final SubMonitor monitor = SubMonitor.convert(iMonitor, 700);
        try {
            updateResult = this.cmsDriver.switchWorkingCopy(monitor.newChild(100), newCnx.getRepository());
        } catch (final CmsDriverException e) {
            throw new SubversionException(e);
        }
        stopEngine();
        // Restarted before the import so that the driver matches newCnx.
        startEngine(newCnx);

        // update configuration from server
        updateConf(monitor.newChild(100));

        final Collection<ObRef> refsToImport = new ArrayList<>();
        refsToImport.addAll(updateResult.getCreatedElements());
        refsToImport.addAll(updateResult.getUpdatedElements());
        final SymbolService symbolService = createSymbolService();
        for (final ObRef ref : updateResult.getDeletedElements()) {
            symbolService.getFullName(ref); // cache deleted symbols
        }

        // startEngine has just registered the listeners, so they are removed for the import and
        // put back in the finally block.
        removeModelListeners();
        boolean ok = false;
        ITransaction t = null;
        try {
            t = this.mdaSession.createTransaction("Update from repository");
            // Import the updated elements into the model.
            this.accessManager.setUser(0); // make like Modelio calls from GUI

            monitor.subTask(
                    Messages.getString("Monitor.Update.ImportCount", refsToImport.size()));
            importRefs(refsToImport, symbolService);
            monitor.worked(200);

            // take locks
            monitor.subTask(
                    Messages.getString("Monitor.Update.LockingCount", refsToImport.size()));
            setCmsLocked(refsToImport);
            monitor.worked(100);

            this.accessManager.setUser(1);
            if (this.changeKeeper != null) {
                this.changeKeeper.save();
            }

            // commit transaction
            monitor.subTask(Messages.getString("Monitor.other.CommitTransaction"));
            this.mdaSession.commit(t);
            t = null;
            monitor.worked(100);

            monitor.subTask(Messages.getString("Monitor.other.Save"));
            getCoreSession().save();
            ok = true;
            monitor.worked(100);
        } catch (final com.garvato.modelio.core.transaction.InvalidTransactionException e) {
            t = null;
            throw new ImportFailedException(e);
        } catch (final InvalidTransactionException e) {
            t = null;
            throw new ImportFailedException(e);
        } finally {
            this.accessManager.setUser(1);

            addModelListeners();

            if (t != null) {
                this.mdaSession.rollback(t);
            }

            // On failure the files brought in by the switch are deleted.
            if (!ok) {
                // Delete all svn files that couldn't be properly imported into modelio
                deleteRefFiles(refsToImport);
            }
        }
        return new UpdateResult(updateResult, getCoreSession().getModel(), symbolService, getLogger());
    }

    /**
     * Run the Regenerate Repository immediately
     *
     * @param aMonitor
     *            a progress monitor
     */
    public void runRegenerateRepository(final IProgressMonitor aMonitor) {
        // Same element set as when the repository was populated: the root and every non-RAMC
        // child. Errors are only logged.
        final IModelElement root = this.cnx.getRoot();

        // compute elements list
        final Collection<IElement> elements = CmsNodeUtils.getAllFilteredChildren(root, new IObListFilter() {
            @Override
            public boolean select(final IElement e) {
                if (e.getElementStatus().isRamcObject()) {
                    return false;
                }
                return true;
            }
        });
        elements.add(root);
        try {
            regenerateRepository(elements, aMonitor);
        } catch (final CmsDriverException e) {
            this.log.error(e);
        } catch (final IOException e) {
            this.log.error(e);
        } catch (final CmsUnlockException e) {
            this.log.error(e);
        }
    }

    /**
     * Selects elements a lock must be requested for: managed, still flagged CmsLocked in the model
     * (so not held by the user), and not RAMC objects.
     */
    private class CanBeLockedFilter implements IObListFilter {

        @Override
        public boolean select(final IElement e) {
            final IElementStatus elementStatus = e.getElementStatus();
            if (elementStatus.isCmsManaged() && elementStatus.isCmsLocked() && !elementStatus.isRamcObject()) {
                return true;
            }
            return false;
        }
    }

    public File getProjectSpacePath() {
        return getCoreSession().getProjectSpacePath();

    }

    public void cleanUpWorkingCopy() throws CmsDriverException {
        this.cmsDriver.cleanUpWorkingCopy();
    }

    public IModelingSession getMdaSession() {
        return this.mdaSession;
    }

    /**
     * @return the accessManager
     */
    public IAccessManager getAccessManager() {
        return this.accessManager;
    }

    /**
     * @return the log
     */
    public LogService getLogger() {
        return this.log;
    }

    /**
     * Deletes the "connection" and "change keeper" local notes of the connection root. The repository files are not
     * deleted in this operation.
     *
     * @param repositoryConnection
     *            the connection whose notes are deleted
     */
    public static void cmsDeleteConnection(final RepositoryConnection repositoryConnection) {
        final IModelElement root = repositoryConnection.getRoot();

        ILocalNote n;
        // Loops until no note of the type is left, so duplicates are removed too. Opens no
        // transaction.
        do {
            n = ModelUtils.getFirstLocalNote(root, RepositoryConnection.NOTE_TYPE);
            if (n != null) {
                n.delete();
            }
        } while (n != null);
        do {
            n = ModelUtils.getFirstLocalNote(root, CHANGEKEEPER_NOTE_TYPE);
            if (n != null) {
                n.delete();
            }
        } while (n != null);
    }
}
