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
import com.garvato.subversion.api.InvalidModelStateException;
import com.garvato.subversion.api.ReverseFailedException;
import com.garvato.subversion.i18n.Messages;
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
 * Computes, from the selected elements, the closure of elements to commit, delete and move. One
 * instance is reused across runs; its dependency cache and predefined-package lookup last as long
 * as the instance.
 */
public final class CommitDependenciesAnalyser {
	/**
	 * Set after the first successful run, so every later run unloads the change keeper before
	 * analysing. A failed first run leaves it false.
	 */
	private boolean changeKeeperModified = false;

	private IModelChangeKeeperFactory changesKeeperFactory;

	private CommitDetails commitDetail = null;
	private SymbolService symbolService;

	private IElement predefinedTypesRootPackage = null;

	private ICodeReverser codeReversers;
	private IModelingSession coreSession;

	// true if the element is the predefined types package or one of its descendants
	private boolean isPredefinedType(IElement cmsNode) {
		IElement predefinedPackage = getPredefinedTypesRootPackage();
		IElement el = cmsNode;
		// Walks the composition owners up to the root. If the predefined package was not found,
		// the walk ends at null and the result is false.
		while (el != null && !el.equals(predefinedPackage)) {
			el = el.getCompositionOwner();
		}
		if (el != null)
			return true;
		return false;
	}

	private IElement getPredefinedTypesRootPackage() {
		// The lookup is repeated on each call while no package named "_predefinedTypes" exists. If
		// several exist, the last one in the list is used.
		if (predefinedTypesRootPackage == null) {
			List<IElement> list = coreSession.getModel().findByAtt(IPackage.class, "Name", "_predefinedTypes");
			for (IElement element : list) {
				predefinedTypesRootPackage = element;
			}
		}

		return predefinedTypesRootPackage;
	}

	// cache of direct dependencies per element
	private Map<IElement, ModelDependencies> directDepsCache = new HashMap<IElement, ModelDependencies>();

	/**
	 * Dependencies are computed once per element and reused by all later runs of this instance.
	 */
	private ModelDependencies getDirectDeps(IElement el) {
		ModelDependencies ret = directDepsCache.get(el);
		if (ret == null) {
			ret = new ModelDependencies(el);
			directDepsCache.put(el, ret);
		}
		return ret;
	}

	CommitDependenciesAnalyser(IModelingSession coreSession, IModelChangeKeeperFactory changesKeeperFactory,
			SymbolService symbolService, ICodeReverser codeReversers) {
		this.coreSession = coreSession;
		this.changesKeeperFactory = changesKeeperFactory;
		this.symbolService = symbolService;
		this.codeReversers = codeReversers;
	}

	// called for all selected elements and their dependencies, and their
	// dependencies, and their dependencies ...
	//
	// Returns false if this node was already in the closure or is a
	// predefined type.
	//
	// TODO redo this algo: review all "return false" statements.
	/**
	 * Check, if any, closure of currents depencies to add to commit if good and not in predefined codes
	 *
	 * @param cmsNode The current procesed element
	 * @param neededBy The daddy of current processed element
	 * @param neededNodes The current set of deps to commit
	 * @return true if element was added
	 * @throws ReverseFailedException
	 * @throws InvalidModelStateException
	 */
	private boolean addDependencies(IElement cmsNode, IElement neededBy, Set<IElement> neededNodes)
			throws ReverseFailedException, InvalidModelStateException {
		// Dependency closure
		if (neededNodes.add(cmsNode) == false)
			return false;

		// Its a predefined type and not dependencies needed
		if (isPredefinedType(cmsNode)) {
			// The node stays in neededNodes, so it is skipped on later visits, but it is never
			// reversed or recorded.
			return false;
		}

		// Reversers run before the dependencies below are read.
		codeReversers.reverseCode(cmsNode);

		ModelDependencies directDeps = getDirectDeps(cmsNode);

		// Determine current element status
		IElementStatus status = cmsNode.getElementStatus();

		if (status.isCmsAdded()) {
			commitDetail.addCreatedElement(cmsNode);

			// Add deps for parent
			IElement parentNode = directDeps.getParentNode();
			if (parentNode != null) {
				// A locked or RAMC parent cannot be committed with its new child, so the whole
				// analysis aborts.
				if (!isToCommit(parentNode))
					throw new InvalidModelStateException(
						Messages.getString("CheckInDependenciesAnalyser.WrongState.1",
							symbolService.getFullName(parentNode),
							symbolService.getFullName(cmsNode)));
				addDependencies(parentNode, cmsNode, neededNodes);
			}
		} else if (status.isCmsManaged()) {
			commitDetail.addModifiedElement(cmsNode);
		} else if (!status.isRamcObject()) {
			commitDetail.addNeededNonVersionedElement(cmsNode, neededBy);
		}

		// Recursion through moves shares neededNodes, so the closure guard also covers move
		// cycles.
		addDependenciesByMove(cmsNode, neededNodes);

		// Added composition children
		IElement[] compNodes = directDeps.getCompNodes();
		for (IElement child : compNodes) {
			if (child instanceof IProject)
				continue; // automatically committed

			IElementStatus childStatus = child.getElementStatus();
			// Only newly added children are pulled in. Modified children are committed only when
			// selected or reached another way.
			if (childStatus.isCmsAdded()) {
				addDependencies(child, cmsNode, neededNodes);
			}
		}

		IElement[] referencedNodes = directDeps.getReferencedNodes();
		for (IElement neededNode : referencedNodes) {
			if (neededNode instanceof IProject)
				continue; // automatically committed

			if (isToCommit(neededNode)) {
				addDependencies(neededNode, cmsNode, neededNodes);
			}
		}

		// The automatic children of RAMC objects are never followed.
		if (status.isRamcObject())
			return true;

		for (IElement elem : CmsNodeUtils.getAutomaticChildren(cmsNode)) {
			if (isToCommit(elem)) {
				addDependencies(elem, cmsNode, neededNodes);
			}
		}

		return true; // added
	}

	// true if the element has to be committed: unlocked managed elements
	// and elements not in CMS, but not RAMC objects
	private boolean isToCommit(IElement el) {
		IElementStatus status = el.getElementStatus();
		if (status.isCmsManaged())
			return !status.isCmsLocked(); // changed or not

		if (status.isRamcObject()) {
			return false;
		}
		return true; // not in CMS
	}

	// collect the unlocked managed or added CMS nodes of the selected
	// elements and of all their descendants
	private Collection<IElement> computeComponents(Collection<IElement> cmsNodes)
			throws ReverseFailedException {
		// Relies heavily on CmsNodeUtils.getChildren(selected CMS node)
		Collection<IElement> components = new ArrayList<IElement>(cmsNodes.size()*10);
		for (IElement elem : cmsNodes) {
			computeComponents(elem, components);
		}
		return components;
	}

	private void computeComponents(IElement in, Collection<IElement> out)
			throws ReverseFailedException
	{
		IElementStatus elementStatus = in.getElementStatus();
		if (! elementStatus.isCmsLocked() && (elementStatus.isCmsManaged() || elementStatus.isCmsAdded())) {
			// codeReversers here because these could weren't in initial selection
			codeReversers.reverseCode(in);
			out.add(in);
		}
		// The content of a RAMC object is not descended into, although the object itself may have
		// been added above.
		if (elementStatus.isRamcObject())
			return;
		for (IElement elem : CmsNodeUtils.getChildren(in)) {
			computeComponents(elem, out);
		}
	}

	/**
	 * Used in non-recursive mode. Only the automatic children of the selected elements are added.
	 * Duplicates in out are harmless because the closure set removes them.
	 */
	private void computeAutomaticComponents(Collection<IElement> ins, Collection<IElement> out){
		for(IElement in: ins){
			IElementStatus elementStatus = in.getElementStatus();
			if (elementStatus.isRamcObject())
				continue;

			for (IElement elem : CmsNodeUtils.getAutomaticChildren(in)) {
				if (isToCommit(elem)) {
					out.add(elem);
				}
			}
		}
	}

	// main method getting the dependencies closure
	private void computeDependencies(Collection<IElement> selectedElements)
		throws ReverseFailedException, InvalidModelStateException
	{
		// One set is shared by all roots, so a dependency common to several roots is visited once.
		Set<IElement> dependencies = new HashSet<IElement>();
		for(IElement e: selectedElements){
			addDependencies(e, e, dependencies);
		}
	}

	/**
	 * Do the commit step : compute which dependencies of selected elements should be commited built the model Elements
	 * to Commit and elements to commit as non versionned elements
	 * 
	 * @param cmsNodes
	 * @param isHierarchic
	 * @param iMonitor
	 * @throws ReverseFailedException
	 * @throws InvalidModelStateException
	 */
	public CommitDetails execute(Collection<IElement> cmsNodes, boolean isHierarchic, IProgressMonitor iMonitor)
			throws ReverseFailedException, InvalidModelStateException
	{
		// ProgressMonitor
		SubMonitor monitor = SubMonitor.convert(iMonitor, 20);
		
		// Refresh if needed
		if (changeKeeperModified) {
			changesKeeperFactory.unloadChangeKeeper();
		}

		// The recursive helpers write into this field, so a run must not overlap another run on
		// the same instance.
		commitDetail = new CommitDetails(symbolService);	
		
		beginReverseSession();
		// Sessions are ended in finally even if the analysis fails. If beginning the session
		// fails, the end is never reached.
		try {
			if (isHierarchic) {
				monitor.subTask(Messages.getString("CheckInDependenciesAnalyser.ComputingComponents"));
				Collection<IElement> components = computeComponents(cmsNodes);
				monitor.worked(10);
				monitor.subTask(Messages.getString("CheckInDependenciesAnalyser.ComputingDependencies"));
				computeDependencies(components);
			} else {
				// Bind automatic dependent children only for selected elements
				Collection<IElement> components = new ArrayList<IElement>(cmsNodes);
				computeAutomaticComponents(cmsNodes, components);
				monitor.worked(10);
				monitor.subTask(Messages.getString("CheckInDependenciesAnalyser.ComputingDependencies"));
				computeDependencies(components);
			}
		} finally {
			monitor.done();
			endReverseSession();
		}	
		changeKeeperModified = true;
		return commitDetail;
	}

	// Adds the deletions and moves recorded for the node to the commit, and the
	// dependencies of the parents and moved elements involved.
	private void addDependenciesByMove(IElement aNode, Set<IElement> neededNodes)
			throws ReverseFailedException, InvalidModelStateException {
		ModelChangeKeeper changesKeeper = changesKeeperFactory.getModelChangeKeeper();
		Set<ObRef> deletedNodes = new HashSet<>();
		// Popping consumes the recorded deletions and moves, so each is reported at most once per
		// loaded change keeper.
		changesKeeper.popAllDeleted(new ObRef(aNode), deletedNodes);
		for (ObRef e : deletedNodes) {
			// add deleted elements to commit component
			commitDetail.addDeletedElement(e);
		}

		Set<IElementMove> elementMoves = new HashSet<>();
		changesKeeper.popMovesFrom(aNode, elementMoves);
		changesKeeper.popMovesTo(aNode, elementMoves);
		// TODO -- Must improve detection, until includes recursive commit differences
		changesKeeper.popMoves(aNode, elementMoves);
		commitDetail.addMoves(elementMoves);

		for (IElementMove move : elementMoves) {
			IElement newParent = move.getNewParent();
			IElement oldParent = move.getOldParent();
			IElement movedNode = move.getMoved();

			// Invalid parents are skipped. Both the old and the new parent are committed so that
			// both containers match the move.
			if (newParent != null && newParent.isValid() && isToCommit(newParent))
				addDependencies(newParent, aNode, neededNodes);
			if (oldParent != null && oldParent.isValid() && isToCommit(oldParent))
				// synch oldParent and newParent
				addDependencies(oldParent, aNode, neededNodes);
			if (SubversionUtils.isCmsNode(movedNode) && isToCommit(movedNode)) {
				addDependencies(movedNode, aNode, neededNodes);
			}
		}
	}

	private void endReverseSession(){
		codeReversers.endReverseSession();
	}
	
	private void beginReverseSession() throws ReverseFailedException {
		try {
			codeReversers.beginReverseSession();
		} catch (RuntimeException e) {
			// Wrapped so callers see only the checked exception. No failure location is set here.
			throw new ReverseFailedException(e);
		}
	}
}
