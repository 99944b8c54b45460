/*
 * Reacts to model change events for the Subversion layer. New CMS nodes go to the add engine,
 * moves across CMS nodes are classified through a state table, and deletions and re-creations are
 * recorded in the current ModelChangeKeeper, which is saved when anything moved or was deleted.
 * handleModelChange does this work and sets a flag, and the next modelChanged call only clears
 * that flag; at other times modelChanged just checks the keeper's save note. In both methods, a
 * save note that is invalid or was itself updated makes the factory unload the keeper and stops
 * processing.
 */
package com.garvato.subversion.impl.engine;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.change.IElementDeletedEvent;
import com.garvato.modelio.api.model.change.IElementMovedEvent;
import com.garvato.modelio.api.model.change.IModelChangeEvent;
import com.garvato.modelio.api.model.change.IModelChangeHandler;
import com.garvato.modelio.api.model.change.IModelChangeListener;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.core.jni.IAccessManager;
import com.garvato.subversion.api.ConfigurationUpdateNeededException;
import com.garvato.subversion.api.ISymbolService;
import com.garvato.subversion.api.SubversionException;
import com.garvato.subversion.api.SubversionModuleUpdatedException;
import com.garvato.subversion.api.UpdateConfigFailedException;
import com.garvato.subversion.impl.LogService;
import com.garvato.subversion.impl.utils.CmsNodeUtils;
import com.garvato.subversion.impl.utils.SubversionUtils;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Class in charge of the handling of model changes to Auto-add, Auto-Delete
 * etc, action on top level elements and to maintain integrity of change
 * information
 * 
 * 
 */
public class ModelHandler  implements IModelChangeListener, IModelChangeHandler {

	private IModelChangeKeeperFactory changesKeeperFactory;
	private ISymbolService symb;
	/**
	 * Set by handleModelChange so that the following modelChanged call is skipped once.
	 */
	private boolean handleModelChangeCalled = false;
	private IAccessManager accessManager;

	public ModelHandler(IModelChangeKeeperFactory changesKeeperFactory, IAddEngine addEngine, IAccessManager accessManager) {
		this.changesKeeperFactory = changesKeeperFactory;
		this.addEngine = addEngine;
		this.accessManager = accessManager;
	}

	public final static boolean TRACE = false;
	// Current model status (according to the modification done on model)
	private static enum State {
		NON_VERSIONED, CMS_ADDED, CHECKIN, CHECKOUT, CMS_DELETED;
	}

	private static enum Action {
		Nothing, CmsAdd, CancelCmsAdd, Record,
	}

	private LogService getLogger() {
		return addEngine.getLogger();
	}


	/**
	 * Rows give the state of the moved element, or of its old CMS parent when it is not a CMS
	 * node; columns give the state of the new CMS parent. Example: a CMS_ADDED element moved under
	 * a NON_VERSIONED node gives CancelCmsAdd, and a CHECKOUT element moved under a CHECKIN node
	 * gives Nothing.
	 */
	private static Action[][] moveActionsTable = {
		/*heldState\currentstate NON_VERSIONED  CMS_ADDED  CHECKIN  CHECKOUT  CMS_DELETED*/
		/*NON_VERSIONED*/  {	Action.Nothing,Action.CmsAdd ,Action.Nothing, Action.CmsAdd, Action.Nothing},
		/*CMS_ADDED*/      {	Action.CancelCmsAdd,Action.Nothing, Action.CancelCmsAdd , Action.Nothing , Action.CancelCmsAdd},
		/*CHECKIN*/        {	Action.Nothing,Action.Nothing, Action.Nothing , Action.Nothing , Action.Nothing},
		/*CHECKOUT*/       {	Action.Record,Action.Record, Action.Nothing , Action.Record, Action.Record},
		/*CMS_DELETED*/    {	Action.Nothing,Action.Record, Action.Nothing , Action.Record , Action.Record}

	};

	@Override
	public void handleModelChange(IModelingSession session, IModelChangeEvent event) {
		this.handleModelChangeCalled = true;
		// Creations are handled before the save note checks, so auto-add runs even when the keeper
		// is then unloaded.
		handleCreations(event.getCreationEvents());
		ModelChangeKeeper changeKeeper = changesKeeperFactory.getModelChangeKeeper();
		IElement saveLocation = changeKeeper.getSaveLocation();
		// Created before any move is handled, because handleMove uses it to name elements in
		// warnings.
		this.symb = changesKeeperFactory.createSymbolService();
		if(! saveLocation.isValid()) {
			changesKeeperFactory.unloadChangeKeeper();
			return;
		}
		// the save location itself changed: unload the change keeper
		for(IElement el : event.getUpdateEvents()) {
			if(el.equals(saveLocation)) {
				changesKeeperFactory.unloadChangeKeeper();
				return;
			}
		}

		for (IElementMovedEvent ev : event.getMoveEvents()) {
			this.handleMove(session, changeKeeper, ev);
		}
		// handle deletions
		for (IElementDeletedEvent ev : event.getDeleteEvents()) {
			IElement deleted = ev.getDeletedElement();

			// The deletion is filed under the CMS node holding the old parent, not under the old
			// parent itself.
			changeKeeper.recordDeleted(deleted, CmsNodeUtils.getCmsNode(ev.getOldParent()));
		}
		// a re-created CMS node is no longer recorded as deleted
		for (IElement createdEl : event.getCreationEvents()) {
			if (SubversionUtils.isCmsNode(createdEl)) {
				changeKeeper.removeDeleted(createdEl);
			}
		}
		// Only moves and deletions trigger a save.
		if (event.getMoveEvents().length > 0 || event.getDeleteEvents().length > 0) {
			changeKeeper.save();
		}
	}

	private IAddEngine addEngine;

	/**
	 * A new CMS node is auto-added when its parent CMS node is managed and not locked, or not
	 * managed but marked CMS-added; a node with no parent CMS node is never added. The set is
	 * passed to doAdd even when empty.
	 */
	private void handleCreations(List<IElement> creationEvents) {
		Set<IElement> elementsToAdd = new HashSet<IElement>();
		for (IElement newEl : creationEvents) {
			if (SubversionUtils.isCmsNode(newEl)) {
				IElement parent = CmsNodeUtils.getParentCmsNode(newEl);
				if (parent != null) {
					IElementStatus parentStatus = parent.getElementStatus();

					if (parentStatus.isCmsManaged()) {
						if (!parentStatus.isCmsLocked()) {
							// if unlocked, then we can apply the addition
							elementsToAdd.add(newEl);
						}
					} else {
						if (parentStatus.isCmsAdded()) {
							elementsToAdd.add(newEl);
						}
					}

				}
			}
		}
		try {
			addEngine.doAdd(elementsToAdd, null);
		} catch (IllegalStateException e) {
		} catch (SubversionModuleUpdatedException e) {
		} catch (ConfigurationUpdateNeededException e) {
		} catch (UpdateConfigFailedException e) {
			getLogger().warn(e);
		} catch (SubversionException e) {
			getLogger().warn(e);
		}
	}

	private void handleMove(IModelingSession session, ModelChangeKeeper changeKeeper, IElementMovedEvent ev) {
		IElement moved = ev.getMovedElement();
		IElement oldCmsParent = CmsNodeUtils.getCmsNode(ev.getOldParent());
		IElement newCmsParent = CmsNodeUtils.getCmsNode(ev.getNewParent());

		boolean isMovedCmsNode = moved.getElementStatus().isCmsNode();

		// A non-CMS element takes its CMS state from the node that contained it.
		IElement oldStateHolder = isMovedCmsNode ? moved : oldCmsParent;
		
		// With no CMS node at the destination, the move is only logged.
		if(newCmsParent == null) {
			getLogger().warn("warn: Suspicious element move detected:");
			getLogger().warn("warn:  moved : " + symb.getFullName(moved) + " " + moved.getMetaclassName());
			getLogger().warn("warn:  from : " + symb.getFullName(ev.getOldParent()) + " " + ev.getOldParent().getMetaclassName() + " (" + symb.getFullName(oldCmsParent) + ")");
			getLogger().warn("warn:  to : " + symb.getFullName(ev.getNewParent()) + " " + ev.getNewParent().getMetaclassName() + " (owned by no CMS node)");
		} else {
			// A move that stays within the same CMS node has nothing to act on.
			if(oldCmsParent == null || ! oldCmsParent.equals(newCmsParent)) {

				// According to the currently handled change
				State newParentState = getState(newCmsParent);
				// According to the element status
				State movedState = getState(oldStateHolder);

				Action action = moveActionsTable[movedState.ordinal()][newParentState.ordinal()];

				switch (action) {
				case Nothing:
					break;
				case CmsAdd:
					if(isMovedCmsNode) {
						accessManager.setCmsAdded(moved, true);
					}
					break;
				case CancelCmsAdd:
					if(isMovedCmsNode) {
						accessManager.setCmsAdded(moved, false);
					}
					break;
				case Record:
					changeKeeper.recordMove(moved, oldCmsParent, newCmsParent);
					break;
				}
			}
		}
	}

	/**
	 * Update listener
	 */
	@Override
	public void modelChanged(IModelingSession session, IModelChangeEvent event) {
		if(handleModelChangeCalled) {
			handleModelChangeCalled = false;
			return;
		}
		ModelChangeKeeper changeKeeper = changesKeeperFactory.getModelChangeKeeper();
		IElement saveLocation = changeKeeper.getSaveLocation();
		if(! saveLocation.isValid()) {
			changesKeeperFactory.unloadChangeKeeper();
			return;
		}
		// the save location itself changed: unload the change keeper
		for(IElement el : event.getUpdateEvents()) {
			if(el.equals(saveLocation)) {
				changesKeeperFactory.unloadChangeKeeper();
				return;
			}
		}
	}

	/**
	 * Returns the CMS state of an element
	 */
	private State getState(IElement element) {
		// CMS-added is tested first, so an added element is CMS_ADDED whatever its managed flag;
		// otherwise a managed element is CHECKIN when locked and CHECKOUT when not.
		IElementStatus status = element.getElementStatus();
		if (status.isCmsAdded()) {
			return State.CMS_ADDED;
		} else if (!status.isCmsManaged()) {
			return State.NON_VERSIONED;
		} else if (status.isCmsLocked()) {
			return State.CHECKIN;
		} else {
			return State.CHECKOUT;
		}
	}
	

}
