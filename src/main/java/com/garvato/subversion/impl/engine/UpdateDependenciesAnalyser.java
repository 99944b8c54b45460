/*
 * Computes the set of ObRefs an update must fetch, starting from a selection of model elements and
 * following the links recorded in the working copy's exml files. get keeps only versioned selected
 * elements. In SMART_AND_SELECTION mode it adds each of them and follows references and components
 * absent from the model. In SMART_AND_SELECTION_HIERARCHICAL mode it also takes CMS-locked
 * children, collects every component recursively, then follows missing references from everything
 * collected. Any other import depth returns an empty set. The dependencies set is both the result
 * and the visited set: recursion goes on only when add returns true, which keeps cycles from
 * looping.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.utils.IObListFilter;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.IModelingSession;
import com.garvato.modelio.internal.cms.CmsDriverException;
import com.garvato.modelio.internal.cms.ICmsDriver;
import com.garvato.modelio.internal.cms.ICmsStatus;
import com.garvato.modelio.internal.cms.IStatusSnapshot;
import com.garvato.subversion.api.UpdateParameters;
import com.garvato.subversion.impl.LogService;
import com.garvato.subversion.impl.engine.driver.CmsNodeStruct;
import com.garvato.subversion.impl.engine.driver.ObNamedRef;
import com.garvato.subversion.impl.utils.CmsNodeUtils;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

class UpdateDependenciesAnalyser {

    /**
     * Recreated on each get call; the recursive helpers add to it directly.
     */
    private Set<ObRef> dependencies ;
    private ICmsDriver cmsDriver;
    private IModelingSession coreSession;
    /**
     * Null until initStatusSnapShot runs; while null, isVersioned checks only for the exml file.
     * Nothing resets it, so a later get on the same instance keeps the earlier snapshot.
     */
    private IStatusSnapshot snapshot;
    private LogService logger;

    public UpdateDependenciesAnalyser (IModelingSession coreSession, ICmsDriver cmsDriver, LogService logger) {
        this.coreSession = coreSession;
        this.cmsDriver = cmsDriver;
	    this.logger = logger ;
	}

    public Set<ObRef> get(UpdateParameters params, IProgressMonitor iMonitor) throws IOException {

        // On a first call the snapshot is still null here, so the selection is filtered by file
        // presence alone.
        Set<IElement> cleanedSelection = cleanSelection (params.getElements());
        // Sets initial capacity only; the set grows as needed.
        dependencies = new HashSet<> (cleanedSelection.size() * 10);

        if (params.getImportDepth() == UpdateParameters.ImportDepth.SMART_AND_SELECTION) {
            // Half of the 100 ticks go to taking the snapshot.
            SubMonitor monitor = SubMonitor.convert(iMonitor, 100);
            initStatusSnapShot(monitor.newChild(50));

            for (IElement el : cleanedSelection) {
                ObRef ref = new ObRef(el);
                dependencies.add(ref);
                // Follows the links only for refs that are absent from the model or CMS-locked;
                // see the early return in that method.
                addMissingReferencesFromRepository(ref);
            }
        }
        else if (params.getImportDepth() == UpdateParameters.ImportDepth.SMART_AND_SELECTION_HIERARCHICAL) {
            // 160 ticks: 50 for the snapshot, then 10, 50 and 50 for the three steps below.
            SubMonitor monitor = SubMonitor.convert(iMonitor, 160);
            initStatusSnapShot(monitor.newChild(50));

            // Add all children
            Collection<IElement> elements = cleanSelection(CmsNodeUtils.getAllFilteredChildren (cleanedSelection, new IsToImportFilter ()));
            // Both sets come from cleanSelection, so each holds only versioned elements, and a
            // selected element that is also a child is kept once.
            elements.addAll (cleanedSelection);

            monitor.worked(10);
            for (IElement el : elements) {
                ObRef ref = new ObRef(el);
                if (dependencies.add(ref))
                    addAllComponentsFromRepository (ref);
            }
            monitor.worked(50);
            // Iterates over a copy because addMissingReferencesFromRepository adds to
            // dependencies; iterating the set itself would throw ConcurrentModificationException.
            for (ObRef ref : dependencies.toArray(new ObRef[dependencies.size()]))
                addMissingReferencesFromRepository (ref);
            monitor.worked(50);
        }
        return dependencies ;
    }

    /**
     * Walks component refs in exml files depth first. A component present in the model and not
     * CMS-locked is skipped along with its subtree; every other component is added and followed
     * once.
     */
    private void addAllComponentsFromRepository(ObRef ref) throws IOException {

        if (isVersioned(ref)) {
            File f = cmsDriver.getExmlFile(ref);
            CmsNodeStruct localDeps = new CmsNodeStruct(f);
            for (ObNamedRef component : localDeps.getComponents()) {
                ObRef obRef = component.toObRef() ;
                IElement el = coreSession.getModel ().findByRef (obRef) ;
                if (el != null && ! el.getElementStatus().isCmsLocked())
                    continue ;

                if (dependencies.add(obRef))
                    addAllComponentsFromRepository(obRef);
            }
        }
    }


    /**
     * Stops at an element that is present and not CMS-locked. Otherwise it adds referenced and
     * component refs that the model cannot find and recurses into each newly added one.
     */
    private void addMissingReferencesFromRepository(ObRef ref) throws IOException {
        
        IElement el = coreSession.getModel().findByRef(ref);
        if ((el != null) && (! el.getElementStatus().isCmsLocked ()))
            return ;

        if (isVersioned(ref)) {
            File f = cmsDriver.getExmlFile(ref);
            CmsNodeStruct localDeps = new CmsNodeStruct(f);
            for (ObNamedRef reference : localDeps.getReferences()) {
                ObRef obRef = reference.toObRef() ;
                // should check if it must be imported or not
                IElement refEl = coreSession.getModel().findByRef(obRef);
                // References already in the model are not fetched and their own links are not
                // followed.
                if (refEl != null)
                    continue;

                if (dependencies.add(obRef))
                    addMissingReferencesFromRepository(obRef);
            }
            for (ObNamedRef component : localDeps.getComponents()) {
                ObRef obRef = component.toObRef();
                // Components already collected, for example by addAllComponentsFromRepository, are
                // skipped before the model lookup.
                if (dependencies.contains(obRef))
                    continue ;

                // should check if it must be imported or not
                IElement refEl = coreSession.getModel().findByRef(obRef);
                if (refEl != null)
                    continue;

                if (dependencies.add(obRef))
                    addMissingReferencesFromRepository(obRef);
            }
        }
    }


    private Set<IElement> cleanSelection (Set<IElement> elements) {
        Set<IElement> ret = new HashSet<> (elements.size()) ;
        for (IElement el : elements) {
            if (isVersioned (el))
                ret.add (el) ;
            // else ignore non versionnee elements
        }
        return ret ;
    }

    private boolean isVersioned(IElement el) {
        return isVersioned(new ObRef(el));
    }

    /**
     * A null file or a path that is not a regular file both count as absent.
     */
    private boolean isInWorkingCopy (ObRef ref) {
        File f = cmsDriver.getExmlFile(ref);
        if ( (f == null) || (! f.isFile ()))
            return false ;
        else 
            return true ;
    }

    /**
     * Without a snapshot, versioned means the exml file exists. With one, the snapshot decides,
     * and a versioned ref whose file is missing is logged and not taken as versioned.
     */
    private boolean isVersioned(ObRef ref) {

        if (snapshot == null) {
            return isInWorkingCopy (ref) ;
        }
        
        ICmsStatus status = snapshot.get(ref);

        if ((status != null) && status.isVersioned()) {
            if (! isInWorkingCopy (ref)) {
                logger.warn (new IllegalStateException(ref + " is versioned but not in working copy.")) ;
                return false ;
            }
            return true ;
        }
        else
            return false ;
    }

    private void initStatusSnapShot(IProgressMonitor monitor) throws IOException {

        try {
            snapshot = cmsDriver.getStatusSnapShot(monitor, true);
        } catch (CmsDriverException e) {
            // Callers see a single IOException type; the driver exception is kept as the cause.
            throw new IOException (e.getLocalizedMessage(), e) ;
        }
    }


    private class IsToImportFilter implements IObListFilter {

        public IsToImportFilter() {
        }

        @Override
        public boolean select(IElement e) {
            // For example, a CMS-locked element that is a RAMC object is rejected, so its children
            // are not imported in hierarchical mode.
            IElementStatus elementStatus = e.getElementStatus();

            // Only CMS locked elements that are not RAMC objects are selected
            if ((! elementStatus.isRamcObject()) && elementStatus.isCmsLocked())
                return true;
            else
                return false;
        }

    }
}
