/*
 * Marks model elements as pending addition to version control, and can clear that mark again.
 * doAdd first drops selected elements that are already managed or are ramc objects. It then
 * gathers their unversioned descendants and records in a DepGraph which managed, locked parent
 * nodes each one sits under. Those parents are checked out non-recursively, then a single
 * transaction marks each element whose parents all ended up unlocked and managed or added. add
 * wraps doAdd for the UI, refusing to run while a core transaction is open and passing the
 * AddResult to the hook; cancelAdd clears the mark on a selection and its marked descendants.
 */
package com.garvato.subversion.impl.engine.add;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.ITransaction;
import com.garvato.modelio.api.model.InvalidTransactionException;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.utils.IObListFilter;
import com.garvato.subversion.api.ConfigurationUpdateNeededException;
import com.garvato.subversion.api.GetLockParameters;
import com.garvato.subversion.api.IAddResult;
import com.garvato.subversion.api.IGetLockDetails;
import com.garvato.subversion.api.IProcessAddExtension;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.api.IUpdateDetails;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.api.SubversionModuleUpdatedException;
import com.garvato.subversion.api.TransactionStillOpenException;
import com.garvato.subversion.api.UpdateConfigFailedException;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.LogService;
import com.garvato.subversion.impl.engine.IAddEngine;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.utils.CmsNodeUtils;
import com.garvato.subversion.impl.utils.SubversionUtils;
import com.garvato.subversion.impl.utils.TransactionChecker;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

public class AddEngine implements IAddEngine {
    
    /**
     * Dependency graph: relate each element to the parent nodes it depends on
     */
    private static class DepGraph {
        /**
         * Maps each element to the parent nodes it depends on; a parent is appended once per add
         * call, so the same parent can appear more than once for one element.
         */
        private HashMap<IElement, ArrayList<IElement>> map = new HashMap<IElement, ArrayList<IElement>> ();
        public DepGraph() {
            
        }
        public void add(IElement node, IElement dep) {
            ArrayList<IElement> deps = map.get(node);
            if (deps == null) {
                deps = new ArrayList<IElement>();
                map.put(node, deps);
            }
            deps.add(dep);
        }
        
        /**
         * An element with no recorded parents gets an empty list, which doAdd treats as addable
         * without any further check.
         */
        public List<IElement> get(IElement node) {
            ArrayList<IElement> deps = map.get(node);
            if (deps == null) {
                return Collections.emptyList();
            }
            return deps;
        }
    }
    
    /**
     * Holds doAdd's outcome; added and notAdded are filled directly by doAdd, and lockResult stays
     * null when no parent needed locking.
     */
    private static class AddResult implements IAddResult {
        List<IElement> added = new ArrayList<IElement>();
        List<IElement> notAdded = new ArrayList<IElement>();
        private IGetLockDetails lockResult = null;
        private ISymbolService symbolService;
        
        public AddResult(ISymbolService symbolService){
            this.symbolService = symbolService;
        }

        @Override
        public IGetLockDetails getLockResult() {
            return lockResult ;
        }

        /**
         * Needs a non-null lock result; the symbol service created by the engine is replaced by
         * the one carried in the checkout's update result, so callers get the service that matches
         * the model after locking.
         */
        public void setLockResult(IGetLockDetails lockResult) {
            this.lockResult = lockResult;
            symbolService = lockResult.getUpdateResult().getSymbolService();
        }

        @Override
        public List<IElement> getAddedElements() {
            return added;
        }

        @Override
        public List<IElement> getNotAddedElements() {
            return notAdded;
        }

        @Override
        public ISymbolService getSymbolService() {
            return symbolService;
        }
    }

    private SubversionEngine engine;
    private IModelingSession mdaSession;

    public AddEngine(SubversionEngine engine) {
        super();
        this.engine = engine;
        mdaSession = engine.getMdaSession();
    }

    /**
     * Runs doAdd, then reports to the hook: an IProcessAddExtension hook always receives the full
     * result, while any other hook gets postGetLock only when locking happened and changed
     * something. The listed checked exceptions are handled here by logging, a dialog or both, so
     * callers only see unchecked ones such as the IllegalStateException from checkConnected.
     */
    @Override
    public void add(Collection<IElement> selectedElements, IProgressMonitor iMonitor)
            throws IllegalStateException {
        try {
            checkTransactionStack();
            final IAddResult result = doAdd(selectedElements, iMonitor);
            // postAdd is called whether elements were added or not
            if (engine.getHook() instanceof IProcessAddExtension) {
                ((IProcessAddExtension) engine.getHook()).postAdd(result);
            } else {    // evaluate if we have to postGetLock
                IGetLockDetails lockResult = result.getLockResult();
                if (lockResult != null) {
                    IUpdateDetails updateResult = lockResult.getUpdateResult();
                    // For example 0 updated, 0 created, 0 deleted and 1 lock failure sums to 1, so
                    // postGetLock is called; all zeros means the checkout changed nothing and the
                    // hook is skipped.
                    if(updateResult.getUpdatedElements().size() + 
                            updateResult.getCreatedElements().size() + 
                            updateResult.getDeletedElements().size() + 
                            lockResult.getLockFailures().size() > 0) {
                        // something changed while locking, call the hook
                        engine.getHook().postGetLock(lockResult);
                    }
                }
            }
        } catch (SubversionException e) {
            engine.getLogger().error(e);
            MessageDialogManager.openError(Messages.getString("Error"),
                    SubversionUtils.getLocalizedMessage(e));
        } catch (ConfigurationUpdateNeededException e) {
            engine.getLogger().error(e.toString());
        } catch (UpdateConfigFailedException e) {
            engine.getLogger().error(SubversionUtils.getLocalizedMessage(e));
            MessageDialogManager.openError(Messages.getString("UpdateConf.ConfigError"),
                    SubversionUtils.getLocalizedMessage(e));
        } catch (SubversionModuleUpdatedException e) {
            // A module update is reported as information, not as an error, and nothing is logged.
            MessageDialogManager.openInformation((Messages
                            .getString("UpdateConf.ConfigError")),
                    (Messages
                            .getString("UpdateConf.SubversionUpdated")));
        }
    }

    /**
     * Cancel the pending addition of elements to version control
     * 
     * @param selectedElements
     *            The list of elements into user selection.
     * @param iMonitor
     *            The monitor used to follow action advance.
     */
    public void cancelAdd(Collection<IElement> selectedElements, IProgressMonitor iMonitor) {
        // Unlike add, the connection is checked here before the transaction stack, and its
        // IllegalStateException is not caught.
        checkConnected();
        try {
            checkTransactionStack();
        } catch (SubversionException e1) {
            MessageDialogManager.openError(Messages
                            .getString("Error.TransactionStillOpenException.title"),
                    Messages.getString("Error.TransactionStillOpenException.detail"));
            return;
        } // show compact error

        // Only descendants currently marked as added are collected; the selected elements
        // themselves go into the list unfiltered, so each gets its mark cleared whatever its
        // status.
        IObListFilter filter = new IObListFilter() {

            @Override
            public boolean select(IElement e) {
                return e.getElementStatus().isCmsAdded();
            }
        };

        List<IElement> all = new ArrayList<IElement>(selectedElements);
        for (IElement element : selectedElements) {
            all.addAll(CmsNodeUtils.getAllFilteredChildren(element, filter));
        }

        // All marks are cleared in one transaction, committed before the monitor is marked done.
        ITransaction t =
                mdaSession.createTransaction("Cancel add element to version");
        for (IElement element : all) {
            engine.getAccessManager().setCmsAdded(element, false);
        }
        mdaSession.commit(t);
        iMonitor.done();
    }

    /**
     * Check that a connection is established
     */
    private void checkConnected() throws IllegalStateException {
        if (!engine.isConnected())
            throw new IllegalStateException(
                    "You must connect to a repository first.");
    }

    /**
     * Check that the action is valid at transaction stack level
     */
    private void checkTransactionStack() throws SubversionException {
        // Throwing here stops the operation before any model change while the core session still
        // has an active transaction.
        if (TransactionChecker.isActiveTransaction(engine.getCoreSession()))
             throw new SubversionException(
                    Messages.getString("Error.TransactionStillOpenException.detail"),
                    new TransactionStillOpenException());        
    }
    
    
    @Override
    public IAddResult doAdd(Collection<IElement> elementsToAdd,
                    final IProgressMonitor iMonitor)
                    throws SubversionModuleUpdatedException, SubversionException,
                    ConfigurationUpdateNeededException, IllegalStateException,
                    UpdateConfigFailedException {

        checkConnected();

        /**
         * filter returns true if element itself is not a ramc object and is not
         * managed by SVN
         */
        IObListFilter nonVersionedFilter = new IObListFilter() {

            @Override
            public boolean select(IElement e) {
                IElementStatus elementStatus = e.getElementStatus();
                return !elementStatus.isRamcObject()
                        && !elementStatus.isCmsManaged();
            }
        };

        // Filter the element selected by user
        Collection<IElement> selectedElements = new HashSet<IElement>(
                elementsToAdd);
        // Iterates over an array copy of the input while removing from the HashSet copy; the set
        // also collapses duplicate entries of the input.
        for (IElement elementToAdd : elementsToAdd
                .toArray(new IElement[0])) {
            IElementStatus elementStatus = elementToAdd.getElementStatus();
            if (elementStatus.isRamcObject() || elementStatus.isCmsManaged()) {
                selectedElements.remove(elementToAdd);
            }
        }
        
        // Prepare elements to be locked and elements to be added
        List<IElement> parentsToLock = new ArrayList<IElement>(selectedElements.size());
        List<IElement> toAdd = new ArrayList<IElement>(selectedElements.size());
        DepGraph depGraph = new DepGraph();
        
        // A selected element depends on its nearest CMS parent node only when that node is managed
        // and locked. Every unversioned descendant inherits that dependency and gets the same test
        // against its own parent node.
        for (IElement src : selectedElements) {
            toAdd.add(src);
            IElement rootNode = CmsNodeUtils.getParentCmsNode(src);
            IElementStatus rootStatus = rootNode.getElementStatus();
            boolean isRootToLock = rootStatus.isCmsManaged() && 
                            rootStatus.isCmsLocked();                // true if the owner must be locked
            if (isRootToLock) {
                parentsToLock.add(rootNode);
                depGraph.add(src, rootNode);
            }
            
            // Fill with the selection childs node
            for (IElement child : CmsNodeUtils
                    .getAllFilteredChildren(src, nonVersionedFilter)) {
                toAdd.add(child);
                if (isRootToLock) {
                    depGraph.add(child, rootNode);
                }
                IElement parentNode = CmsNodeUtils.getParentCmsNode(child);
                IElementStatus parentStatus = parentNode.getElementStatus();
                if (parentStatus.isCmsManaged() && parentStatus.isCmsLocked()) {
                    parentsToLock.add(parentNode);
                    depGraph.add(child, parentNode);
                }
            }
        }

        ITransaction t = null;
        try {
            AddResult result = new AddResult(engine.createSymbolService());
            // Parents are checked out without recursion, so only the parent nodes themselves
            // change lock state; with no parent to lock, no checkout happens and the result
            // carries no lock result.
            if (! parentsToLock.isEmpty()) {
                GetLockParameters params = new GetLockParameters(parentsToLock);
                params.setRecursive(false);
                result.setLockResult(engine.checkOut(params, iMonitor));
            }
            t = mdaSession.createTransaction("Add elements to version");
            
            for (IElement elementToAdd : toAdd) {
                // Elements no longer valid at this point, for example after the update done while
                // locking, are skipped and appear in neither list.
                if (! elementToAdd.isValid())
                    continue;
                boolean addable = true;
                // An element is added only if every parent it depends on is now unlocked and
                // either managed or added. For example, if the checkout could not lock parent P, P
                // still reports locked, so each element depending on P goes to notAdded.
                for (IElement dep : depGraph.get(elementToAdd)) {
                    IElementStatus depStatus = dep.getElementStatus();
                    if (depStatus.isCmsLocked() || ! (depStatus.isCmsManaged() ||
                            depStatus.isCmsAdded())) {
                        addable = false;
                        break;
                    }
                }
                if (addable) {
                    engine.getAccessManager().setCmsAdded(elementToAdd, true);
                    result.added.add(elementToAdd);
                } else {
                    result.notAdded.add(elementToAdd);
                }
            }
            // Clearing t after commit keeps the finally block from rolling back a committed
            // transaction; any other exception after the transaction opened leaves t set and
            // causes a rollback.
            mdaSession.commit(t);
            t = null;
            
            return result;
        } catch (InvalidTransactionException e) {
            t = null;
            throw new SubversionException(e);
        } finally {
            if (t != null)
                mdaSession.rollback(t);
        }
   }
    
    /**
     * Delegates to the engine's logger.
     */
    @Override
    public LogService getLogger() {
        return engine.getLogger();
    }

}
