// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.model.impl;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IElementStatus;
import com.garvato.modelio.api.model.uml.infrastructure.ILocalNote;
import com.garvato.modelio.api.model.uml.infrastructure.ILocalTaggedValue;
import com.garvato.modelio.api.model.uml.infrastructure.IMetaclassReference;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.model.uml.infrastructure.INote;
import com.garvato.modelio.api.model.uml.infrastructure.ITaggedValue;
import com.garvato.modelio.api.utils.DefaultMetamodelVisitor;
import com.garvato.modelio.api.utils.ObList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The base of every element of the in-memory model: metaclass name, identifier, attributes
 * (Name, Content, Value ...), single-valued references to other elements, composition owner with
 * the relation name, ordered composition parts and CMS status flags. Every change goes through the
 * model, which logs it for rollback and change events. The metaclass classes are in
 * {@link Metamodel}.
 */
public class Element implements IElement {

	static final int MANAGED = 1;

	static final int LOCKED = 2;

	static final int ADDED = 4;

	static final int RAMC = 8;

	final Model model;

	final String metaclass;

	String identifier;

	Element owner;

	String relation;

	final List<Element> parts = new ArrayList<>();

	final Map<String, String> attributes = new LinkedHashMap<>();

	final Map<String, Element> references = new LinkedHashMap<>();

	int flags;

	boolean valid = true;

	protected Element(Model model, String metaclass, String identifier) {
		this.model = model;
		this.metaclass = metaclass;
		this.identifier = identifier;
	}

	@Override
	public String getMetaclassName() {
		return this.metaclass;
	}

	@Override
	public String getIdentifier() {
		return this.identifier;
	}

	@Override
	public String getName() {
		String name = this.attributes.get(Metamodel.NAME);
		return name == null ? "" : name;
	}

	/** Sets the Name attribute (IModelElement.setName). */
	public void setName(String name) {
		setAttribute(Metamodel.NAME, name);
	}

	@Override
	public Element getCompositionOwner() {
		return this.owner;
	}

	/** @return the name of the composition relation from the owner to this element, or null */
	public String getCompositionRelation() {
		return this.relation;
	}

	/** @return the composition parts, in order, whatever their relation */
	public List<Element> getParts() {
		return Collections.unmodifiableList(this.parts);
	}

	/** @return the attributes (name to value), in the order they were first set */
	public Map<String, String> getAttributes() {
		return Collections.unmodifiableMap(this.attributes);
	}

	public String getAttribute(String name) {
		return this.attributes.get(name);
	}

	/** Sets an attribute (null removes it); logged as an update of this element. */
	public void setAttribute(String name, String value) {
		this.model.setAttribute(this, name, value);
	}

	/** @return the references to other elements that are not composition (relation to target) */
	public Map<String, Element> getReferences() {
		return Collections.unmodifiableMap(this.references);
	}

	public Element getReference(String relation) {
		return this.references.get(relation);
	}

	/** Sets a reference (null removes it); logged as an update of this element. */
	public void setReference(String relation, IElement target) {
		this.model.setReference(this, relation, (Element) target);
	}

	@Override
	public IElementStatus getElementStatus() {
		return new ElementStatus(Metamodel.isCmsNode(this.metaclass), this.flags);
	}

	@Override
	public boolean isValid() {
		return this.valid;
	}

	@Override
	public void delete() {
		this.model.delete(this);
	}

	@Override
	public Object accept(DefaultMetamodelVisitor visitor) {
		if (this instanceof IMetaclassReference) {
			return visitor.visitMetaclassReference((IMetaclassReference) this);
		}
		if (this instanceof IModelElement) {
			return visitor.visitModelElement((IModelElement) this);
		}
		return visitor.visitElement(this);
	}

	// IModelElement, for the metaclasses that are model elements

	public ObList<INote> getDescriptor() {
		return parts(Metamodel.DESCRIPTOR, INote.class);
	}

	public ObList<ILocalNote> getLocalDescriptor() {
		return parts(Metamodel.LOCAL_DESCRIPTOR, ILocalNote.class);
	}

	public ObList<ITaggedValue> getTag() {
		return parts(Metamodel.TAG, ITaggedValue.class);
	}

	public ObList<ILocalTaggedValue> getLocalTag() {
		return parts(Metamodel.LOCAL_TAG, ILocalTaggedValue.class);
	}

	public void addLocalTag(ILocalTaggedValue tag) {
		this.model.place((Element) tag, this, Metamodel.LOCAL_TAG);
	}

	/** @return the first part in this relation, or null */
	protected Element part(String partRelation) {
		for (Element e : this.parts) {
			if (partRelation.equals(e.relation)) {
				return e;
			}
		}
		return null;
	}

	/** @return the parts in this relation, in order */
	protected <T> ObList<T> parts(String partRelation, Class<T> type) {
		ObList<T> ret = new ObList<>();
		for (Element e : this.parts) {
			if (partRelation.equals(e.relation)) {
				ret.add(type.cast(e));
			}
		}
		return ret;
	}

	@Override
	public String toString() {
		return this.metaclass + " '" + getName() + "' {" + this.identifier + "}";
	}

}
