package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.app.exml.ModelDependencies;
import com.garvato.subversion.api.IElementMove;
import com.garvato.subversion.api.IRevertDetails;
import com.garvato.subversion.impl.LogService;
import com.garvato.subversion.impl.utils.CmsNodeUtils;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Works out what a revert would touch. It first collects the components of the selection, then the
 * elements that must be deleted, modified or restored, and the moves involved. Direct dependencies
 * are cached per element across runs.
 */
public final class RevertDependenciesAnalyser {

    private boolean changeKeeperModified = false;

    private IModelChangeKeeperFactory changesKeeperFactory;

    private RevertDetails result = null;

    private SymbolService symbolService;

    private static final boolean TRACE = false;

    private Map<IElement, ModelDependencies> directDepsCache = new HashMap<>();

    private LogService logger;

    RevertDependenciesAnalyser(final IModelChangeKeeperFactory changesKeeperFactory, final SymbolService symbolService,
            final LogService logger) {
        this.changesKeeperFactory = changesKeeperFactory;
        this.symbolService = symbolService;
        this.logger = logger;
    }

    /**
     * @param processedNodes the set of nodes already computed.
     * @return false if the node was already processed
     */

    private boolean computeDependencies(final IElement cmsNode, final Set<IElement> processedNodes) {
        // The processed set stops the recursion. An element reached again through a parent, child,
        // reference or move is not visited twice, so cycles terminate.
        if (!processedNodes.add(cmsNode)) {
            return false;
        }

        final ModelDependencies directDeps = getDirectDeps(cmsNode);
        final IElementStatus status = cmsNode.getElementStatus();
        // An added element is reverted by deleting it. Its parent is pulled in too, because the
        // parent holds the addition.
        if (status.isCmsAdded()) {
            this.result.addDeletedElement(cmsNode);
            final IElement parentNode = directDeps.getParentNode();
            if (computeDependencies(parentNode, processedNodes)) {
                // the result is not used
            }

        } else {
            this.result.addModifiedElement(cmsNode);
        }

        // Deletions and moves recorded under this node bring in the parents and moved elements
        // they involve.
        addDependenciesByMove(cmsNode, processedNodes);

        // We revert changes in children that were added
        for (final IElement child : directDeps.getCompNodes()) {
            if (!(child instanceof IProject)) {
                final IElementStatus childStatus = child.getElementStatus();

                // Only added children are followed. Children in any other state are left alone.
                if (childStatus.isCmsAdded()) {
                    if (computeDependencies(child, processedNodes)) {
                        // the result is not used
                    }
                }
            }
        }

        // We revert all changes in needed elements
        for (final IElement neededNode : directDeps.getReferencedNodes()) {
            if (!(neededNode instanceof IProject)) {
                // Referenced elements are followed only when isDepToRevert accepts them, so added
                // or locked ones are not.
                if (isDepToRevert(neededNode)) {
                    if (computeDependencies(neededNode, processedNodes)) {
                        // the result is not used
                    }
                }
            }
        }

        return true;
    }

    /**
     * Unlike isCompToRevert, this rejects added elements.
     */
    private boolean isDepToRevert(final IElement el) {
        final IElementStatus status = el.getElementStatus();
        // Ignore added elements
        if (status.isCmsAdded()) {
            return false;
        }
        // Release the elements that are managed and not locked
        if (status.isCmsManaged() && !status.isCmsLocked()) {
            return true;
        }
        return false;
    }

    /**
     * Added elements are selected because reverting them means deleting them.
     */
    private boolean isCompToRevert(final IElement el) {
        final IElementStatus status = el.getElementStatus();
        // Select the elements that are added, they will be deleted.
        if (status.isCmsAdded()) {
            return true;
        }
        // Release the elements that are managed and not locked
        if (status.isCmsManaged() && !status.isCmsLocked()) {
            return true;
        }
        return false;
    }

    /**
     * Computes the components to revert for the given nodes and all their
     * children.
     *
     * @param cmsNodes the selected elements
     * @return all computed elements
     */
    public Collection<IElement> computeComponents(final Collection<IElement> cmsNodes) {
        // The capacity of ten per selected node is only a sizing hint.
        final ArrayList<IElement> components = new ArrayList<>(cmsNodes.size() * 10);
        for (final IElement elem : cmsNodes) {
            computeComponents(elem, components);
        }
        return components;

    }

    /**
     * Depth-first: the element itself, then all of its children recursively, then its automatic
     * children.
     */
    private void computeComponents(final IElement in, final Collection<IElement> out) {

        if (isCompToRevert(in)) {
            out.add(in);
        }

        final Collection<IElement> children = CmsNodeUtils.getChildren(in);
        for (final IElement elem : children) {
            computeComponents(elem, out);
        }

        computeAutomaticComponents(in, out);

    }

    /**
     * One processed set is shared across all selected elements, so shared dependencies are
     * computed once.
     */
    private void computeDependencies(final Collection<IElement> selectedElements) {
        final HashSet<IElement> dependencies = new HashSet<>();
        for (final IElement e : selectedElements) {
            computeDependencies(e, dependencies);
        }

        return;

    }

    /**
     * Compute the dependencies associated to the selected modelio elements.
     */

    public IRevertDetails execute(final Collection<IElement> cmsNodes, final boolean isHierarchic,
            final IProgressMonitor iMonitor) {
        final SubMonitor monitor = SubMonitor.convert(iMonitor, 20);
        // Analysis pops entries from the change keeper. From the second run on, the keeper is
        // unloaded before analysing again.
        if (this.changeKeeperModified) {
            this.changesKeeperFactory.unloadChangeKeeper();
        }
        // Each run builds a new RevertDetails; earlier results are not updated.
        this.result = new RevertDetails(this.symbolService);

        // Non-recursive mode keeps the selected nodes and adds their automatic children, but not
        // their regular children. The monitor has 20 units, and 10 are reported once components
        // are known.
        if (!isHierarchic) {
            // Do not compute children
            final Collection<IElement> components = new ArrayList<>(cmsNodes);
            monitor.worked(10);
            for (final IElement node : cmsNodes) {
                // Add automatic components
                computeAutomaticComponents(node, components);

            }
            monitor.subTask("Computing dependencies");
            computeDependencies(components);
        } else {
            monitor.subTask("Computing components");
            final Collection<IElement> components = computeComponents(cmsNodes);
            monitor.worked(10);
            monitor.subTask("Computing dependencies");
            computeDependencies(components);
        }
        monitor.done();
        this.changeKeeperModified = true;
        return this.result;

    }

    /**
     * Automatic children are collected one level deep and are not recursed into. Elements whose
     * status reports isRamcObject contribute none.
     */
    private void computeAutomaticComponents(final IElement in, final Collection<IElement> out) {
        // Add automatic Components (deployed nodes, internal components,
        // associated elements)
        final IElementStatus elementStatus = in.getElementStatus();
        if (elementStatus.isRamcObject()) {
            return;
        }

        for (final IElement elem : CmsNodeUtils.getAutomaticChildren(in)) {
            if (isCompToRevert(elem)) {
                out.add(elem);
            }
        }

    }

    /**
     * Recursive
     *
     * @param aNode the node whose deletions and moves are taken into account
     * @param neededNodes the set of nodes already computed
     */
    private void addDependenciesByMove(final IElement aNode, final Set<IElement> neededNodes) {
        // The pop calls remove entries from the keeper, so each deletion or move is reported by
        // one node only. This method and computeDependencies call each other.
        final ModelChangeKeeper changesKeeper = this.changesKeeperFactory.getModelChangeKeeper();

        // Get all elements that were deleted under this one.
        final Set<ObRef> deletedNodes = new HashSet<>();
        // Deleted elements are known only by reference, so they go through addUndeletedElement into
        // the undeleted set.
        changesKeeper.popAllDeleted(new ObRef(aNode), deletedNodes);

        for (final ObRef e : deletedNodes) {
            this.result.addUndeletedElement(e);

        }

        // Get the moves from, to and of this node
        final Set<IElementMove> elementMoves = new HashSet<>();
        changesKeeper.popMovesFrom(aNode, elementMoves);
        changesKeeper.popMovesTo(aNode, elementMoves);
        changesKeeper.popMoves(aNode, elementMoves);
        this.result.addMoves(elementMoves);

        for (final IElementMove move : elementMoves) {
            final IElement newParent = move.getNewParent();
            final IElement oldParent = move.getOldParent();
            final IElement movedNode = move.getMoved();
            // Parents that are null or no longer valid are skipped.
            if (newParent != null && newParent.isValid() && isDepToRevert(newParent)) {
                computeDependencies(newParent, neededNodes);
            }
            if (oldParent != null && oldParent.isValid() && isDepToRevert(oldParent)) {
                computeDependencies(oldParent, neededNodes);
            }
            if (SubversionUtils.isCmsNode(movedNode) && isDepToRevert(movedNode)) {
                computeDependencies(movedNode, neededNodes);
            }
        }
    }

    /**
     * Entries are never removed, so an element's dependencies are those computed when it was first
     * seen.
     */
    private ModelDependencies getDirectDeps(final IElement el) {
        ModelDependencies ret = this.directDepsCache.get(el);
        if (ret == null) {
            ret = new ModelDependencies(el);
            this.directDepsCache.put(el, ret);
        }
        return ret;
    }

}
