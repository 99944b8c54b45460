// Stand-in for the host modeler: a plain, in-memory replacement of the host API.
package com.garvato.modelio.core.model.impl;

import com.garvato.modelio.api.model.analyst.IAnalystProject;
import com.garvato.modelio.api.model.analyst.IBusinessRuleContainer;
import com.garvato.modelio.api.model.analyst.IDictionary;
import com.garvato.modelio.api.model.analyst.IGoalContainer;
import com.garvato.modelio.api.model.analyst.IPropertyContainer;
import com.garvato.modelio.api.model.analyst.IRequirementContainer;
import com.garvato.modelio.api.model.diagrams.IDiagramSet;
import com.garvato.modelio.api.model.extension.IModule;
import com.garvato.modelio.api.model.extension.IProject;
import com.garvato.modelio.api.model.uml.behavior.common.IBehavior;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.model.uml.infrastructure.IExternDocument;
import com.garvato.modelio.api.model.uml.infrastructure.ILocalNote;
import com.garvato.modelio.api.model.uml.infrastructure.ILocalTaggedValue;
import com.garvato.modelio.api.model.uml.infrastructure.IMetaclassReference;
import com.garvato.modelio.api.model.uml.infrastructure.IModelElement;
import com.garvato.modelio.api.model.uml.infrastructure.INote;
import com.garvato.modelio.api.model.uml.infrastructure.INoteType;
import com.garvato.modelio.api.model.uml.infrastructure.ITagParameter;
import com.garvato.modelio.api.model.uml.infrastructure.ITagType;
import com.garvato.modelio.api.model.uml.infrastructure.ITaggedValue;
import com.garvato.modelio.api.model.uml.statik.IClass;
import com.garvato.modelio.api.model.uml.statik.IEnumeration;
import com.garvato.modelio.api.model.uml.statik.IPackage;
import com.garvato.modelio.api.utils.ObList;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * The metaclasses of the stand-in: one small class per metaclass interface, all sharing
 * {@link Element}. The metaclass name is the interface name without its leading I. Also holds the
 * names of the relations and attributes.
 */
public final class Metamodel {

	// Composition relations (owner to part)

	public static final String MODEL = "Model";

	public static final String DIAGRAM_ROOT = "DiagramRoot";

	public static final String ROOT_REQUIREMENT = "RootRequirement";

	public static final String INSTALLED = "Installed";

	public static final String DICTIONARY_ROOT = "DictionaryRoot";

	public static final String REQUIREMENT_ROOT = "RequirementRoot";

	public static final String GOAL_ROOT = "GoalRoot";

	public static final String BUSINESS_RULE_ROOT = "BusinessRuleRoot";

	public static final String PROPERTY_ROOT = "PropertyRoot";

	public static final String OWNED_ELEMENT = "OwnedElement";

	public static final String NOTE_TYPE = "NoteType";

	public static final String TAG_TYPE = "TagType";

	public static final String DESCRIPTOR = "Descriptor";

	public static final String LOCAL_DESCRIPTOR = "LocalDescriptor";

	public static final String TAG = "Tag";

	public static final String LOCAL_TAG = "LocalTag";

	public static final String ACTUAL = "Actual";

	public static final String LOCAL_ACTUAL = "LocalActual";

	// References (not composition)

	public static final String NOTE_MODEL = "Model";

	public static final String LOCAL_MODEL = "LocalModel";

	public static final String DEFINITION = "Definition";

	public static final String LOCAL_DEFINITION = "LocalDefinition";

	public static final String REFERENCED = "Referenced";

	// Attributes

	public static final String NAME = "Name";

	public static final String CONTENT = "Content";

	public static final String VALUE = "Value";

	public static final String REFERENCED_CLASS_NAME = "ReferencedClassName";

	public static final String PATH = "Path";

	private interface Factory {
		Element create(Model model, String metaclass, String identifier);
	}

	private static final Map<String, Class<? extends IElement>> TYPES = new HashMap<>();

	private static final Map<String, Factory> FACTORIES = new HashMap<>();

	/** Metaclasses stored in a file of their own. */
	private static final Set<String> CMS_NODES = Set.of("Project", "Package", "Class", "Enumeration", "Behavior",
			"DiagramSet", "AnalystProject", "Dictionary", "RequirementContainer", "GoalContainer",
			"BusinessRuleContainer", "PropertyContainer", "Module");

	static {
		register(IProject.class, ProjectElement::new);
		register(IPackage.class, PackageElement::new);
		register(IClass.class, ClassElement::new);
		register(IEnumeration.class, EnumerationElement::new);
		register(IBehavior.class, BehaviorElement::new);
		register(IDiagramSet.class, DiagramSetElement::new);
		register(IAnalystProject.class, AnalystProjectElement::new);
		register(IDictionary.class, DictionaryElement::new);
		register(IRequirementContainer.class, RequirementContainerElement::new);
		register(IGoalContainer.class, GoalContainerElement::new);
		register(IBusinessRuleContainer.class, BusinessRuleContainerElement::new);
		register(IPropertyContainer.class, PropertyContainerElement::new);
		register(IModule.class, ModuleElement::new);
		register(INoteType.class, NoteTypeElement::new);
		register(ITagType.class, TagTypeElement::new);
		register(INote.class, NoteElement::new);
		register(ILocalNote.class, LocalNoteElement::new);
		register(ITaggedValue.class, TaggedValueElement::new);
		register(ILocalTaggedValue.class, LocalTaggedValueElement::new);
		register(ITagParameter.class, TagParameterElement::new);
		register(IExternDocument.class, ExternDocumentElement::new);
		register(IMetaclassReference.class, MetaclassReferenceElement::new);
	}

	private Metamodel() {
	}

	private static void register(Class<? extends IElement> type, Factory factory) {
		String name = type.getSimpleName().substring(1);
		TYPES.put(name, type);
		FACTORIES.put(name, factory);
	}

	/**
	 * @throws IllegalArgumentException for an unknown metaclass name
	 */
	public static Class<? extends IElement> getMetaclass(String name) {
		Class<? extends IElement> type = TYPES.get(name);
		if (type == null) {
			throw new IllegalArgumentException("Unknown metaclass: " + name);
		}
		return type;
	}

	public static boolean isCmsNode(String metaclass) {
		return CMS_NODES.contains(metaclass);
	}

	/** @return whether parts in that relation are local: they belong to one project, not to its files */
	public static boolean isLocal(String relation) {
		return LOCAL_DESCRIPTOR.equals(relation) || LOCAL_TAG.equals(relation);
	}

	static Element create(Model model, String metaclass, String identifier) {
		Factory factory = FACTORIES.get(metaclass);
		if (factory == null) {
			throw new IllegalArgumentException("Unknown metaclass: " + metaclass);
		}
		return factory.create(model, metaclass, identifier);
	}

	static class ProjectElement extends Element implements IProject {
		ProjectElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}

		@Override
		public IPackage getModel() {
			return (IPackage) part(MODEL);
		}

		@Override
		public IDiagramSet getDiagramRoot() {
			return (IDiagramSet) part(DIAGRAM_ROOT);
		}

		@Override
		public IAnalystProject getRootRequirement() {
			return (IAnalystProject) part(ROOT_REQUIREMENT);
		}

		@Override
		public ObList<IModule> getInstalled() {
			return parts(INSTALLED, IModule.class);
		}
	}

	static class PackageElement extends Element implements IPackage {
		PackageElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class ClassElement extends Element implements IClass {
		ClassElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class EnumerationElement extends Element implements IEnumeration {
		EnumerationElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class BehaviorElement extends Element implements IBehavior {
		BehaviorElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class DiagramSetElement extends Element implements IDiagramSet {
		DiagramSetElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class AnalystProjectElement extends Element implements IAnalystProject {
		AnalystProjectElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}

		@Override
		public IDictionary getDictionaryRoot() {
			return (IDictionary) part(DICTIONARY_ROOT);
		}

		@Override
		public IRequirementContainer getRequirementRoot() {
			return (IRequirementContainer) part(REQUIREMENT_ROOT);
		}

		@Override
		public IGoalContainer getGoalRoot() {
			return (IGoalContainer) part(GOAL_ROOT);
		}

		@Override
		public IBusinessRuleContainer getBusinessRuleRoot() {
			return (IBusinessRuleContainer) part(BUSINESS_RULE_ROOT);
		}

		@Override
		public IPropertyContainer getProperties() {
			return (IPropertyContainer) part(PROPERTY_ROOT);
		}
	}

	static class DictionaryElement extends Element implements IDictionary {
		DictionaryElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class RequirementContainerElement extends Element implements IRequirementContainer {
		RequirementContainerElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class GoalContainerElement extends Element implements IGoalContainer {
		GoalContainerElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class BusinessRuleContainerElement extends Element implements IBusinessRuleContainer {
		BusinessRuleContainerElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class PropertyContainerElement extends Element implements IPropertyContainer {
		PropertyContainerElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class ModuleElement extends Element implements IModule {
		ModuleElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class NoteTypeElement extends Element implements INoteType {
		NoteTypeElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class TagTypeElement extends Element implements ITagType {
		TagTypeElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}
	}

	static class NoteElement extends Element implements INote {
		NoteElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}

		@Override
		public String getContent() {
			String content = getAttribute(CONTENT);
			return content == null ? "" : content;
		}

		@Override
		public INoteType getModel() {
			return (INoteType) getReference(NOTE_MODEL);
		}
	}

	static class LocalNoteElement extends Element implements ILocalNote {
		LocalNoteElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}

		@Override
		public String getContent() {
			String content = getAttribute(CONTENT);
			return content == null ? "" : content;
		}

		@Override
		public void setContent(String content) {
			setAttribute(CONTENT, content);
		}

		@Override
		public INoteType getLocalModel() {
			return (INoteType) getReference(LOCAL_MODEL);
		}

		@Override
		public void setLocalModel(INoteType type) {
			setReference(LOCAL_MODEL, type);
		}

		@Override
		public void setLocalSubject(IModelElement subject) {
			this.model.place(this, (Element) subject, LOCAL_DESCRIPTOR);
		}
	}

	static class TaggedValueElement extends Element implements ITaggedValue {
		TaggedValueElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}

		@Override
		public ObList<ITagParameter> getActual() {
			return parts(ACTUAL, ITagParameter.class);
		}

		@Override
		public ITagType getDefinition() {
			return (ITagType) getReference(DEFINITION);
		}
	}

	static class LocalTaggedValueElement extends Element implements ILocalTaggedValue {
		LocalTaggedValueElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}

		@Override
		public ObList<ITagParameter> getLocalActual() {
			return parts(LOCAL_ACTUAL, ITagParameter.class);
		}

		@Override
		public void addLocalActual(ITagParameter parameter) {
			this.model.place((Element) parameter, this, LOCAL_ACTUAL);
		}

		@Override
		public ITagType getLocalDefinition() {
			return (ITagType) getReference(LOCAL_DEFINITION);
		}

		@Override
		public void setLocalDefinition(ITagType type) {
			setReference(LOCAL_DEFINITION, type);
		}
	}

	static class TagParameterElement extends Element implements ITagParameter {
		TagParameterElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}

		@Override
		public String getValue() {
			String value = getAttribute(VALUE);
			return value == null ? "" : value;
		}

		@Override
		public void setValue(String value) {
			setAttribute(VALUE, value);
		}
	}

	static class ExternDocumentElement extends Element implements IExternDocument {
		ExternDocumentElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}

		@Override
		public File getFile() {
			String path = getAttribute(PATH);
			return new File(path == null ? "" : path);
		}
	}

	static class MetaclassReferenceElement extends Element implements IMetaclassReference {
		MetaclassReferenceElement(Model model, String metaclass, String identifier) {
			super(model, metaclass, identifier);
		}

		@Override
		public IClass getReferenced() {
			return (IClass) getReference(REFERENCED);
		}

		@Override
		public String getReferencedClassName() {
			return getAttribute(REFERENCED_CLASS_NAME);
		}
	}

}
