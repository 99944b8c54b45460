/*
 * Works out everything a check-in must carry. execute can first expand the selection into its
 * modifiable sub-elements, then walks each element's parent, added composition children,
 * references and recorded moves. It sorts what it reaches into created, modified, deleted, moved
 * and needed-but-unversioned entries of a fresh CommitDetails. Code reversal runs on each visited
 * element inside one reverse session, which execute opens and closes even when the walk fails. The
 * walk shares a visited set per computeDependencies call, a per-instance cache of direct
 * dependencies, and the change keeper, whose deletions and moves are popped as elements are
 * reached.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.model.uml.statik.IPackage;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.IModelingSession;
import com.garvato.modelio.core.app.exml.ModelDependencies;
import com.garvato.subversion.api.ICodeReverser;
import com.garvato.subversion.api.IElementMove;
import com.garvato.subversion.api.ReverseFailedException;
import com.garvato.subversion.impl.utils.CmsNodeUtils;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Analyse the set of model elements to be commited, to get in addition model elements to commit
 */
public final class CheckInDependenciesAnalyser {

    /**
     * Set once an execute completes; every later execute then calls unloadChangeKeeper before its
     * walk.
     */
    private boolean changeKeeperModified = false;

    private IModelChangeKeeperFactory changesKeeperFactory;

    /**
     * Null until execute replaces it on each call; every add call made during the walk writes into
     * it, so the walk runs only from execute.
     */
    private CommitDetails commitDetail = null;

    private SymbolService symbolService;

    private IElement predefinedTypesRootPackage = null;

    private ICodeReverser codeReversers;

    private IModelingSession coreSession;

    /**
     * Keyed by element and never cleared, so ModelDependencies built in one execute are reused by
     * later ones on the same analyser.
     */
    private Map<IElement, ModelDependencies> directDepsCache = new HashMap<IElement, ModelDependencies>();

    /**
     * Walks the composition owners up from the node and answers true when it reaches the
     * predefined types package, including when the node is that package itself. If no such package
     * exists the target is null, the walk runs to the root and the answer is false.
     */
    private boolean isPredefinedType(final IElement cmsNode) {
        IElement predefinedPackage = getPredefinedTypesRootPackage();
        IElement el = cmsNode;
        while (el != null && !el.equals(predefinedPackage)) {
            el = el.getCompositionOwner();
        }
        if (el != null) {
            return true;
        }
        return false;
    }

    /**
     * Keeps the last package named _predefinedTypes that the lookup returns; when none is found
     * the field stays null and the lookup repeats on the next call.
     */
    private IElement getPredefinedTypesRootPackage() {
        if (predefinedTypesRootPackage == null) {

            final List<IElement> list = coreSession.getModel().findByAtt(IPackage.class, "Name", "_predefinedTypes");

            for (final IElement element : list) {
                predefinedTypesRootPackage = element;
            }
        }
        return predefinedTypesRootPackage;
    }

    private ModelDependencies getDirectDeps(IElement el) {
        ModelDependencies ret = directDepsCache.get(el);
        if (ret == null) {
            ret = new ModelDependencies(el);
            directDepsCache.put(el, ret);
        }
        return ret;
    }

    CheckInDependenciesAnalyser(IModelingSession session, IModelChangeKeeperFactory changesKeeperFactory, SymbolService symbolService,
            ICodeReverser codeReversers) {
        this.coreSession = session;
        this.changesKeeperFactory = changesKeeperFactory;
        this.symbolService = symbolService;
        this.codeReversers = codeReversers;
    }

    /**
     * Depth-first walk that records cmsNode in commitDetail and recurses into what it needs;
     * neededBy is the element that led here and is used only to report unversioned needs. Returns
     * false when the node was already visited, which also ends cycles, or when it lies under the
     * predefined types, where it still stays in the visited set. Returns true otherwise; the
     * results of recursive calls are ignored.
     */
    private boolean addDependencies(IElement cmsNode, IElement neededBy, final Set<IElement> neededNodes)
            throws ReverseFailedException {

        if (!neededNodes.add(cmsNode)) {
            return false;
        }

        if (isPredefinedType(cmsNode)) {
            return false;
        }

        // Code reversal runs on every newly visited node, before its dependencies are looked up.
        codeReversers.reverseCode(cmsNode);

        // get Direct dependencies of the node
        ModelDependencies directDeps = getDirectDeps(cmsNode);
        IElementStatus status = cmsNode.getElementStatus();
        if (status.isCmsAdded()) {
            commitDetail.addCreatedElement(cmsNode);

            IElement parentNode = directDeps.getParentNode();

            // An added element needs its parent in the same commit; a parent that is managed and
            // locked, or a Ramc object, fails isToCommit and aborts the whole execute.
            if (parentNode != null) {
                if (!isToCommit(parentNode)) {
                    throw new ReverseFailedException ("The parent element of '" + symbolService.getFullName(cmsNode) + "' to be added is in a wrong state.\nIt should be locked by yourself or to be added to version.");
                }
                addDependencies(parentNode, cmsNode, neededNodes);
            }
        } else if (status.isCmsManaged()) {
            commitDetail.addModifiedElement(cmsNode);
        }
        else if (!status.isRamcObject()) {
            commitDetail.addNeededNonVersionedElement(cmsNode, neededBy);
        }

        addDependenciesByMove(cmsNode, neededNodes);

        // Only composition children still in the added state are pulled in, and projects are
        // skipped.
        for (IElement child : directDeps.getCompNodes()) {
            if (!(child instanceof IProject)) {
                IElementStatus childStatus = child.getElementStatus();
                if (childStatus.isCmsAdded()) {
                    addDependencies(child, cmsNode, neededNodes);
                }
            }
        }

        // References are followed only to elements isToCommit accepts, so a managed element that
        // is locked stops the walk there.
        for (IElement neededNode : directDeps.getReferencedNodes()) {
            if (!(neededNode instanceof IProject)) {
                if (isToCommit(neededNode)) {
                    addDependencies(neededNode, cmsNode, neededNodes);
                }
            }
        }

        return true;
    }

    /**
     * Managed elements qualify only when not locked and Ramc objects never do; anything else, such
     * as added or unversioned elements, always qualifies.
     */
    private boolean isToCommit(IElement el) {
        IElementStatus status = el.getElementStatus();
        if (status.isCmsManaged()) {
            return !status.isCmsLocked();
        } else if (status.isRamcObject()) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Capacity assumes about ten components per selected node. The result keeps the depth-first
     * order and can hold the same element twice if the selected nodes overlap.
     */
    public Collection<IElement> computeComponents(Collection<IElement> cmsNodes) throws ReverseFailedException
    {
        final ArrayList<IElement> components = new ArrayList<>(cmsNodes.size() * 10);

        for (IElement elem : cmsNodes)
        {
            computeComponents(elem, components);
        }
        return components;
    }

    /**
     * Adds the element when it is added, or managed and not locked, then descends into its
     * children unless it is a Ramc object. A Ramc object can itself be added if its status
     * qualifies.
     */
    private void computeComponents(IElement in, Collection<IElement> out) throws ReverseFailedException
    {
        codeReversers.reverseCode(in);

        final IElementStatus elementStatus = in.getElementStatus();
        if (!elementStatus.isCmsLocked() && (elementStatus.isCmsManaged() || elementStatus.isCmsAdded()))
        {
            // The element is modifiable, i.e. managed in te cms and not locked by another user or added element.
            out.add(in);
        }
        if (elementStatus.isRamcObject()) {
            return;
        }

        for (IElement elem : CmsNodeUtils.getChildren(in))
        {
            computeComponents(elem, out);
        }
    }

    /**
     * One visited set is shared across all selected elements, so a node reached from two
     * selections is recorded once; each root is its own neededBy.
     */
    private void computeDependencies(Collection<IElement> selectedElements) throws ReverseFailedException
    {
        final HashSet<IElement> dependencies = new HashSet<>();
        for (IElement e : selectedElements)
        {
            addDependencies(e, e, dependencies);
        }
    }

    /**
     * isHierarchic chooses whether the selection is first expanded into its modifiable
     * sub-elements or walked as given. Progress has 20 units, ten of them spent on expansion or
     * skipped. A ReverseFailedException from the walk propagates after the reverse session is
     * closed and leaves changeKeeperModified unchanged.
     */
    public CommitDetails execute(Collection<IElement> cmsNodes, boolean isHierarchic, final IProgressMonitor iMonitor) throws ReverseFailedException
    {
        final SubMonitor monitor = SubMonitor.convert(iMonitor, 20);
        if (changeKeeperModified) {
            changesKeeperFactory.unloadChangeKeeper();
        }
        commitDetail = new CommitDetails(symbolService);

        // Opened outside the try, so a failure to open skips endReverseSession.
        beginReverseSession();

        try
        {
            Collection<IElement> components;
            if(isHierarchic)
            {
                monitor.subTask("Computing components");
                components = computeComponents(cmsNodes);
                monitor.worked(10);
                monitor.subTask("Computing dependencies");
                computeDependencies(components);
            }
            else
            {
                components = new ArrayList<>(0);
                monitor.worked(10);
                monitor.subTask("Computing dependencies");
                computeDependencies(cmsNodes);
            }
        } finally {
            monitor.done();
            endReverseSession();
        }


        changeKeeperModified = true;
        return commitDetail;
    }

    /**
     * Compute the elements to add tho the commitDetail according to the moves in the model history
     * 
     * @param aNode
     * @param neededNodes
     * @throws ReverseFailedException
     */
    private void addDependenciesByMove(IElement aNode, final Set<IElement> neededNodes) throws ReverseFailedException {
        // Deletions and moves popped from the keeper for this node go straight into commitDetail.
        // The moves from popMovesFrom, popMovesTo and popMoves are merged into one set.
        ModelChangeKeeper changesKeeper = changesKeeperFactory.getModelChangeKeeper();
        // Elements to delete
        Set<ObRef> deletedNodes = new HashSet<ObRef>();
        changesKeeper.popAllDeleted(new ObRef(aNode), deletedNodes);
        for (ObRef e : deletedNodes) {
            commitDetail.addDeletedElement(e);
        }

        // Elements moved
        Set<IElementMove> elementMoves = new HashSet<IElementMove>();
        changesKeeper.popMovesFrom(aNode, elementMoves);
        changesKeeper.popMovesTo(aNode, elementMoves);
        changesKeeper.popMoves(aNode, elementMoves);
        commitDetail.addMoves(elementMoves);

        // Each move pulls its valid new and old parents and the moved element into the commit when
        // isToCommit accepts them, with aNode reported as the element needing them.
        for (IElementMove move : elementMoves) {
            IElement newParent = move.getNewParent();
            IElement oldParent = move.getOldParent();
            IElement movedNode = move.getMoved();
            if (newParent != null && newParent.isValid() && isToCommit(newParent)) {
                addDependencies(newParent, aNode, neededNodes);
            }
            if (oldParent != null && oldParent.isValid() && isToCommit(oldParent)) {
                addDependencies(oldParent, aNode, neededNodes);
            }
            if (SubversionUtils.isCmsNode(movedNode) && isToCommit(movedNode)) {
                addDependencies(movedNode, aNode, neededNodes);
            }
        }
    }


    private void endReverseSession()
    {
        codeReversers.endReverseSession();
    }

    /**
     * Runtime failures while opening the session are rethrown as ReverseFailedException, so
     * callers of execute deal with a single checked type.
     */
    private void beginReverseSession() throws ReverseFailedException
    {
        try
        {
            codeReversers.beginReverseSession();
        }
        catch (final RuntimeException e)
        {
            throw new ReverseFailedException(e);
        }
    }

}
