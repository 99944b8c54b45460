// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.model.impl;

import com.garvato.modelio.api.model.ITransaction;
import com.garvato.modelio.api.model.IUmlModel;
import com.garvato.modelio.api.model.InvalidTransactionException;
import com.garvato.modelio.api.model.change.IModelChangeHandler;
import com.garvato.modelio.api.model.change.IModelChangeListener;
import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.ILocalNote;
import com.garvato.modelio.api.model.uml.infrastructure.ILocalTaggedValue;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.model.uml.infrastructure.ITagParameter;
import com.garvato.modelio.api.model.uml.infrastructure.ITagType;
import com.garvato.modelio.api.model.uml.infrastructure.ITaggedValue;
import com.garvato.modelio.api.model.uml.statik.IPackage;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.api.utils.TagTypeNotFoundException;
import com.garvato.modelio.core.ModelingSession;
import com.garvato.modelio.core.model.IModel;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The in-memory model of one core session; both the core model (IModel) and the api model
 * (IUmlModel). It indexes the elements by identifier, performs every change, logs it in the open
 * transaction (an undo closure and what changed), and at the outermost commit tells the handlers
 * and then the listeners what the transaction created, updated, moved and deleted. Changes made
 * while no transaction is open are applied and neither logged nor reported.
 */
public class Model implements IModel, IUmlModel {

	private final ModelingSession session;

	private final Map<String, Element> elements = new LinkedHashMap<>();

	private Element project;

	private final Deque<Transaction> transactions = new ArrayDeque<>();

	private boolean undoing;

	final List<IModelChangeHandler> handlers = new CopyOnWriteArrayList<>();

	final List<IModelChangeListener> listeners = new CopyOnWriteArrayList<>();

	public Model(ModelingSession session) {
		this.session = session;
	}

	// Factory and low-level editing (the project builder and the model-file importer use these)

	/**
	 * Creates an element of this metaclass and places it last among the owner's parts in this
	 * composition relation.
	 *
	 * @param metaclass a metaclass name, e.g. "Package"
	 * @param identifier the identifier, or null for a new UUID
	 * @param owner the composition owner, or null (the project, or an element attached later)
	 * @param relation the composition relation from the owner, e.g. "OwnedElement"
	 * @throws IllegalArgumentException for an unknown metaclass or an identifier already used
	 */
	public Element createElement(String metaclass, String identifier, IElement owner, String relation) {
		String id = identifier == null ? UUID.randomUUID().toString() : identifier;
		if (this.elements.containsKey(id)) {
			throw new IllegalArgumentException("Identifier already used: " + id);
		}
		Element e = Metamodel.create(this, metaclass, id);
		this.elements.put(id, e);
		if (this.project == null && e instanceof IProject) {
			this.project = e;
		}
		if (owner != null) {
			attach(e, (Element) owner, relation, ((Element) owner).parts.size());
		}
		record(Change.CREATED, e, null, () -> {
			if (e.owner != null) {
				detach(e);
			}
			e.valid = false;
			this.elements.remove(e.identifier);
			if (this.project == e) {
				this.project = null;
			}
		});
		return e;
	}

	/**
	 * Gives the element a new identifier. An element that already had this identifier gets the
	 * old one of the element (the two identifiers are swapped).
	 */
	public void swapIdentifier(IElement element, String newIdentifier) {
		Element e = (Element) element;
		String oldIdentifier = e.identifier;
		if (oldIdentifier.equals(newIdentifier)) {
			return;
		}
		Element other = this.elements.get(newIdentifier);
		setIdentifiers(e, newIdentifier, other, oldIdentifier);
		if (other != null) {
			record(Change.UPDATED, other, null, () -> setIdentifiers(e, oldIdentifier, other, newIdentifier));
		}
		record(Change.UPDATED, e, null, () -> setIdentifiers(e, oldIdentifier, other, newIdentifier));
	}

	private void setIdentifiers(Element e, String id, Element other, String otherId) {
		this.elements.remove(e.identifier);
		if (other != null) {
			this.elements.remove(other.identifier);
			other.identifier = otherId;
			this.elements.put(otherId, other);
		}
		e.identifier = id;
		this.elements.put(id, e);
	}

	/**
	 * Moves the element under a new owner, last among its parts in this relation.
	 */
	public void move(IElement element, IElement newOwner, String relation) {
		place((Element) element, (Element) newOwner, relation);
	}

	/** @return the element with this identifier, or null */
	public Element findById(String identifier) {
		return this.elements.get(identifier);
	}

	void place(Element e, Element newOwner, String relation) {
		Element oldOwner = e.owner;
		String oldRelation = e.relation;
		if (oldOwner == newOwner && Objects.equals(oldRelation, relation)) {
			return;
		}
		int oldIndex = oldOwner == null ? -1 : detach(e);
		attach(e, newOwner, relation, newOwner.parts.size());
		record(Change.MOVED, e, oldOwner, () -> {
			detach(e);
			if (oldOwner != null) {
				attach(e, oldOwner, oldRelation, oldIndex);
			}
		});
	}

	void setAttribute(Element e, String name, String value) {
		String old = e.attributes.get(name);
		if (Objects.equals(old, value)) {
			return;
		}
		putAttribute(e, name, value);
		record(Change.UPDATED, e, null, () -> putAttribute(e, name, old));
	}

	private static void putAttribute(Element e, String name, String value) {
		if (value == null) {
			e.attributes.remove(name);
		} else {
			e.attributes.put(name, value);
		}
	}

	void setReference(Element e, String relation, Element target) {
		Element old = e.references.get(relation);
		if (old == target) {
			return;
		}
		putReference(e, relation, target);
		record(Change.UPDATED, e, null, () -> putReference(e, relation, old));
	}

	private static void putReference(Element e, String relation, Element target) {
		if (target == null) {
			e.references.remove(relation);
		} else {
			e.references.put(relation, target);
		}
	}

	void setFlag(Element e, int flag, boolean value) {
		int old = e.flags;
		e.flags = value ? old | flag : old & ~flag;
		if (e.flags != old) {
			record(Change.FLAGS, e, null, () -> e.flags = old);
		}
	}

	/**
	 * Deletes the element and all its parts (each reported as deleted, with its owner).
	 */
	void delete(Element e) {
		if (!e.valid) {
			return;
		}
		for (Element part : new ArrayList<>(e.parts)) {
			delete(part);
		}
		Element oldOwner = e.owner;
		String oldRelation = e.relation;
		int oldIndex = oldOwner == null ? -1 : detach(e);
		e.valid = false;
		this.elements.remove(e.identifier);
		record(Change.DELETED, e, oldOwner, () -> {
			e.valid = true;
			this.elements.put(e.identifier, e);
			if (oldOwner != null) {
				attach(e, oldOwner, oldRelation, oldIndex);
			}
		});
	}

	private static void attach(Element e, Element owner, String relation, int index) {
		owner.parts.add(index, e);
		e.owner = owner;
		e.relation = relation;
	}

	private static int detach(Element e) {
		int index = e.owner.parts.indexOf(e);
		e.owner.parts.remove(index);
		e.owner = null;
		e.relation = null;
		return index;
	}

	/** Stand-in own: forgets every element, which is no longer valid, as a closed project does. */
	public void clear() {
		for (Element e : this.elements.values()) {
			e.valid = false;
		}
		this.elements.clear();
		this.project = null;
	}

	// Transactions

	private void record(int kind, Element e, Element oldOwner, Runnable undo) {
		Transaction t = this.transactions.peek();
		if (t != null && !this.undoing) {
			t.log.add(new Change(kind, e, oldOwner, undo));
		}
	}

	/** @return true while a transaction is open */
	public boolean isInTransaction() {
		return !this.transactions.isEmpty();
	}

	ITransaction createTransaction(String name) {
		Transaction t = new Transaction(name);
		this.transactions.push(t);
		return t;
	}

	/**
	 * Commits the innermost transaction. An inner transaction hands its changes to the enclosing
	 * one; the outermost calls the handlers (while still open, so that they may change the model)
	 * and then, once closed, the listeners.
	 */
	void commit(ITransaction transaction) {
		Transaction t = (Transaction) transaction;
		if (this.transactions.peek() != t) {
			throw new InvalidTransactionException("Transaction '" + t.name + "' is not the innermost open transaction.");
		}
		if (this.transactions.size() > 1) {
			this.transactions.pop();
			this.transactions.peek().log.addAll(t.log);
			return;
		}
		ModelChangeEvent event = new ModelChangeEvent(t.log);
		if (!event.isEmpty()) {
			try {
				for (IModelChangeHandler handler : this.handlers) {
					handler.handleModelChange(this.session.getApiSession(), event);
				}
			} catch (RuntimeException e) {
				rollback(t);
				throw e;
			}
		}
		while (this.transactions.pop() != t) {
			// inner transactions a handler left open are closed with it
		}
		if (!event.isEmpty()) {
			for (IModelChangeListener listener : this.listeners) {
				listener.modelChanged(this.session.getApiSession(), event);
			}
		}
	}

	/**
	 * Undoes the transaction and the transactions opened inside it. Does nothing for a closed
	 * transaction.
	 */
	void rollback(ITransaction transaction) {
		Transaction t = (Transaction) transaction;
		if (!this.transactions.contains(t)) {
			return;
		}
		this.undoing = true;
		try {
			Transaction top;
			do {
				top = this.transactions.pop();
				for (int i = top.log.size() - 1; i >= 0; i--) {
					top.log.get(i).undo.run();
				}
			} while (top != t);
		} finally {
			this.undoing = false;
		}
	}

	// IModel

	@Override
	public IProject getProject() {
		return (IProject) this.project;
	}

	@Override
	public IElement findByRef(ObRef ref) {
		Element e = this.elements.get(ref.uuid);
		return e != null && e.metaclass.equals(ref.mc) ? e : null;
	}

	@Override
	public List<IElement> findByClass(Class<? extends IElement> metaclass) {
		List<IElement> ret = new ArrayList<>();
		for (Element e : this.elements.values()) {
			if (metaclass.isInstance(e)) {
				ret.add(e);
			}
		}
		return ret;
	}

	@Override
	public List<IElement> findByAtt(Class<? extends IElement> metaclass, String attribute, String value) {
		List<IElement> ret = new ArrayList<>();
		for (Element e : this.elements.values()) {
			if (metaclass.isInstance(e) && Objects.equals(value, e.attributes.get(attribute))) {
				ret.add(e);
			}
		}
		return ret;
	}

	// IUmlModel

	@Override
	public IProject getUmlProject() {
		return getProject();
	}

	@Override
	public IPackage getRoot() {
		IProject p = getProject();
		return p == null ? null : p.getModel();
	}

	@Override
	public ILocalNote createLocalNote() {
		return (ILocalNote) createElement("LocalNote", null, null, null);
	}

	@Override
	public ILocalTaggedValue createLocalTaggedValue() {
		return (ILocalTaggedValue) createElement("LocalTaggedValue", null, null, null);
	}

	@Override
	public ITagParameter createTagParameter() {
		return (ITagParameter) createElement("TagParameter", null, null, null);
	}

	@Override
	public ITagParameter createTagParameter(String value, ITaggedValue tag) {
		Element p = createElement("TagParameter", null, tag, Metamodel.ACTUAL);
		p.setAttribute(Metamodel.VALUE, value);
		return (ITagParameter) p;
	}

	@Override
	public ITaggedValue createTaggedValue(String tagName, IModelElement element) throws TagTypeNotFoundException {
		ITagType type = MetamodelExtensions.find(this, ITagType.class, tagName);
		if (type == null) {
			throw new TagTypeNotFoundException(tagName);
		}
		Element tag = createElement("TaggedValue", null, element, Metamodel.TAG);
		tag.setReference(Metamodel.DEFINITION, type);
		return (ITaggedValue) tag;
	}

	@Override
	public void deleteElement(IElement element) {
		delete((Element) element);
	}

	/** A transaction and the log of what changed in it. */
	static class Transaction implements ITransaction {

		final String name;

		final List<Change> log = new ArrayList<>();

		Transaction(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return "Transaction '" + this.name + "'";
		}

	}

	/** One logged change: its kind, the element, its former owner and how to undo it. */
	static class Change {

		static final int CREATED = 0;

		static final int UPDATED = 1;

		static final int MOVED = 2;

		static final int DELETED = 3;

		static final int FLAGS = 4;

		final int kind;

		final Element element;

		final Element oldOwner;

		final Runnable undo;

		Change(int kind, Element element, Element oldOwner, Runnable undo) {
			this.kind = kind;
			this.element = element;
			this.oldOwner = oldOwner;
			this.undo = undo;
		}

	}

}
