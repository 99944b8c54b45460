// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.model.impl;

import com.garvato.modelio.api.model.change.IElementDeletedEvent;
import com.garvato.modelio.api.model.change.IElementMovedEvent;
import com.garvato.modelio.api.model.change.IModelChangeEvent;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What a transaction changed, computed from its log: the elements created (and still alive),
 * updated, moved (first former owner to current owner, when they differ) and deleted (with their
 * owner before the transaction moved them), leaving out the elements created in the transaction
 * from the other three.
 */
class ModelChangeEvent implements IModelChangeEvent {

	private final List<IElement> created = new ArrayList<>();

	private final List<IElement> updated = new ArrayList<>();

	private final List<IElementMovedEvent> moved = new ArrayList<>();

	private final List<IElementDeletedEvent> deleted = new ArrayList<>();

	ModelChangeEvent(List<Model.Change> log) {
		Set<Element> createdSet = new LinkedHashSet<>();
		Set<Element> updatedSet = new LinkedHashSet<>();
		Map<Element, Element> firstOwners = new LinkedHashMap<>();
		Map<Element, Element> deletedOwners = new LinkedHashMap<>();
		for (Model.Change c : log) {
			switch (c.kind) {
			case Model.Change.CREATED:
				createdSet.add(c.element);
				break;
			case Model.Change.UPDATED:
				updatedSet.add(c.element);
				break;
			case Model.Change.MOVED:
				firstOwners.putIfAbsent(c.element, c.oldOwner);
				break;
			case Model.Change.DELETED:
				deletedOwners.putIfAbsent(c.element, c.oldOwner);
				break;
			default:
				break;
			}
		}
		for (Element e : createdSet) {
			if (e.valid) {
				this.created.add(e);
			}
		}
		for (Element e : updatedSet) {
			if (e.valid && !createdSet.contains(e)) {
				this.updated.add(e);
			}
		}
		for (Map.Entry<Element, Element> m : firstOwners.entrySet()) {
			Element e = m.getKey();
			if (e.valid && !createdSet.contains(e) && m.getValue() != null && m.getValue() != e.owner) {
				this.moved.add(new Moved(e, m.getValue(), e.owner));
			}
		}
		for (Map.Entry<Element, Element> d : deletedOwners.entrySet()) {
			Element e = d.getKey();
			if (!e.valid && !createdSet.contains(e)) {
				Element oldParent = firstOwners.containsKey(e) ? firstOwners.get(e) : d.getValue();
				this.deleted.add(new Deleted(e, oldParent));
			}
		}
	}

	boolean isEmpty() {
		return this.created.isEmpty() && this.updated.isEmpty() && this.moved.isEmpty() && this.deleted.isEmpty();
	}

	@Override
	public List<IElement> getCreationEvents() {
		return this.created;
	}

	@Override
	public List<IElement> getUpdateEvents() {
		return this.updated;
	}

	@Override
	public IElementMovedEvent[] getMoveEvents() {
		return this.moved.toArray(new IElementMovedEvent[0]);
	}

	@Override
	public IElementDeletedEvent[] getDeleteEvents() {
		return this.deleted.toArray(new IElementDeletedEvent[0]);
	}

	private static class Moved implements IElementMovedEvent {

		private final IElement element;

		private final IElement oldParent;

		private final IElement newParent;

		Moved(IElement element, IElement oldParent, IElement newParent) {
			this.element = element;
			this.oldParent = oldParent;
			this.newParent = newParent;
		}

		@Override
		public IElement getMovedElement() {
			return this.element;
		}

		@Override
		public IElement getOldParent() {
			return this.oldParent;
		}

		@Override
		public IElement getNewParent() {
			return this.newParent;
		}

	}

	private static class Deleted implements IElementDeletedEvent {

		private final IElement element;

		private final IElement oldParent;

		Deleted(IElement element, IElement oldParent) {
			this.element = element;
			this.oldParent = oldParent;
		}

		@Override
		public IElement getDeletedElement() {
			return this.element;
		}

		@Override
		public IElement getOldParent() {
			return this.oldParent;
		}

	}

}
