/*
 * Gathers repository status for a set of selected elements and their descendants, sorts them into
 * an InformationDetail and shows it in an InformationDialog. execute takes a status snapshot from
 * the CMS driver, classifies each element by its element status and CMS status, and adds deletions
 * and moves from the engine's change keeper. It then opens the dialog on the UI thread, with a
 * listener that breaks locks through the engine and opens a report dialog.
 */
package com.garvato.subversion.impl.engine.information;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.utils.IObListFilter;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.modelio.internal.cms.ICmsStatus;
import com.garvato.modelio.internal.cms.IStatusSnapshot;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.i18n.Messages;
import com.garvato.subversion.impl.engine.ModelChangeKeeper;
import com.garvato.subversion.impl.engine.SubversionEngine;
import com.garvato.subversion.impl.gui.BreakLockReportDialog;
import com.garvato.subversion.impl.gui.MessageDialogManager;
import com.garvato.subversion.impl.utils.CmsNodeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class InformationEngine {

    private SubversionEngine engine;
    private IModelingSession mdaSession;
    private ICmsDriver driver;

    public InformationEngine(SubversionEngine engine) {
        this.engine = engine;
        this.mdaSession = engine.getMdaSession();
        this.driver = engine.getDriver();
    }

    /**
     * Does the repository work on the calling thread and switches to the UI thread only to open
     * the dialog; a CMS driver failure is logged and shown as an error message, and no dialog is
     * opened.
     */
    public void execute(Collection<IElement> selectedElements, IProgressMonitor aMonitor) {
        // Excludes elements whose status marks them as ramc objects from the descendant walk; the
        // selected elements themselves are always kept.
        IObListFilter filter = new IObListFilter() {

            @Override
            public boolean select(IElement e) {
                return !e.getElementStatus().isRamcObject();
            }
        };

        List<IElement> all = new ArrayList<>(selectedElements);
        for (IElement el : selectedElements) {
            all.addAll(CmsNodeUtils.getAllFilteredChildren(el, filter));
        }

        // Half of the 100 units go to the snapshot and half to classification, where the remaining
        // work is reset to one unit per element; for example, with 200 elements each one advances
        // the whole bar by 50/200 = 0.25 units.
        SubMonitor monitor = SubMonitor.convert(aMonitor, "", 100);
        try {
            monitor.subTask(Messages.getString("Monitor.Information.GetSnapShot"));
            IStatusSnapshot snap = driver.getStatusSnapShot(monitor.newChild(50), true);

            monitor = monitor.newChild(50);
            monitor.setWorkRemaining(all.size());
            monitor.subTask(Messages.getString("Monitor.Information.Sorting", all.size()));

            // Compared with the lock owner below, to tell the user's own locks from other users'
            // locks.
            String login = engine.getConnection().getLogin();

            final InformationDetail detail = new InformationDetail();
            for (IElement el : all) {
                IElementStatus status = el.getElementStatus();
                ICmsStatus cmsStatus = snap.get(new ObRef(el));
                // Elements with no repository status, or not CMS-managed, are either pending
                // addition or unversioned, and skip the lock and update checks.
                if ( (cmsStatus==null) || !status.isCmsManaged()) {
                        if (status.isCmsAdded()) {
                            detail.cmsAddedElements.add(el);
                        } else {
                            detail.notVersionedElements.add(el);
                        }
                        
                } else {
                    if (!cmsStatus.isLocked()) {
                        detail.notLockedElements.add(el);
                    } else if (cmsStatus.getLock().isLocal() && login.equals(cmsStatus.getLock().getOwner())) {
                        detail.lockedBySelfElements.put(el, cmsStatus.getLock());
                    } else {
                        detail.lockedByOtherElements.put(el, cmsStatus.getLock());
                    } 
                    // Checked independently of the lock state, so an element can be in a lock
                    // group and in the update list at once.
                    if (cmsStatus.needsUpdate()) {
                        detail.elementsToUpdate.add(el);
                    }
                }
                // Runs for every element, whether versioned or not.
                addRefactoring(el, detail);
                monitor.worked(1);
            }
            // Called only once every element's deletions and moves have been read from the change
            // keeper.
            engine.unloadChangeKeeper();
            
            Display display = Display.getDefault();
            // syncExec blocks until run returns; because the dialog does not block on open, that
            // happens soon after it appears.
            display.syncExec(new Runnable() {

                @Override
                public void run() {
                    final ISymbolService symbolService = engine.createSymbolService();
                    final Shell parentShell = MessageDialogManager.getTopShell();
                    BreakLockListener breakLockListener =  new BreakLockListener() {

                        @Override
                        public void breakLock(ArrayList<ObRef> refs) {
                            BreakLockReportDialog report = new BreakLockReportDialog(parentShell, mdaSession, symbolService);
                            engine.doBreakLock(refs, report);
                            report.open();
                        }
                    };
                    new InformationDialog(parentShell, mdaSession, detail, symbolService, engine.getResources(), breakLockListener).open();
                }

            });
            
        } catch (CmsDriverException e) {
            engine.getLogger().error(e);
            MessageDialogManager.openError(Messages.getString("Error"), e.getLocalizedMessage()); //$NON-NLS-1$
        }
    }

    /**
     * Collects the deleted refs recorded for aNode into a set, then appends them to the detail;
     * moves from, to and of aNode go into the shared moves set, where equal moves are kept once.
     */
    private void addRefactoring(IElement aNode, InformationDetail detail) {
        ModelChangeKeeper changesKeeper = engine.getModelChangeKeeper();
        
        Set<ObRef> deletedNodes = new HashSet<> ();
        changesKeeper.popAllDeleted(new ObRef(aNode), deletedNodes);
        
        for (ObRef e : deletedNodes) {
                detail.deletedInModelElements.add(e);
        }

        changesKeeper.popMovesFrom(aNode, detail.elementMoves);
        changesKeeper.popMovesTo(aNode, detail.elementMoves);
        changesKeeper.popMoves(aNode, detail.elementMoves);
    }
}
