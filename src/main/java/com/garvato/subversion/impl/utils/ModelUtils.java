package com.garvato.subversion.impl.utils;

import com.garvato.modelio.api.model.IModelingSession;
import com.garvato.modelio.api.model.IUmlModel;
import com.garvato.modelio.api.model.uml.infrastructure.IElement;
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
import com.garvato.modelio.api.modelio.Modelio;
import com.garvato.modelio.api.utils.DefaultMetamodelVisitor;
import com.garvato.modelio.api.utils.NoteTypeNotFoundException;
import com.garvato.modelio.api.utils.ObList;
import com.garvato.modelio.api.utils.TagTypeNotFoundException;

import java.util.ArrayList;
import java.util.List;

public class ModelUtils {

	/**
	 * Get the first Note (Descriptors) attached to a model element
	 * 
	 * @param element
	 * @param noteName
	 * @return the first note with a specific name (the note type)
	 */
	public static INote getFirstNote(IModelElement element, String noteName) {
		INote note = null;
		ObList<INote> notes = element.getDescriptor();
		// The loop ends at the first match because note becomes non-null.
		for (int i = 0; (i < notes.size()) && (note == null); i++) {
			INote localnote = notes.get(i);
			// a note may have no (null) note type
			if ((localnote.getModel() != null) && (localnote.getModel().getName().contentEquals(noteName))) {
				note = localnote;
			}
		}
		return note;
	}

	/**
	 * Local-note version of getFirstNote: notes without a type are skipped, and null is returned
	 * when none matches.
	 */
	public static ILocalNote getFirstLocalNote(IModelElement element, String noteName) {
		ILocalNote note = null;
		ObList<ILocalNote> notes = element.getLocalDescriptor();
		for (int i = 0; (i < notes.size()) && (note == null); i++) {
			ILocalNote localnote = notes.get(i);
			INoteType noteType = localnote.getLocalModel();
			if (noteType != null && noteType.getName().equals(noteName)) {
				note = localnote;
			}
		}
		return note;
	}

	/**
	 * Tags without a definition are skipped. Returns null when no tag type is named tagName.
	 */
	public static ITaggedValue getFirstTaggedValue(IModelElement element, String tagName) {
		ITaggedValue tag = null;
		ObList<ITaggedValue> tags = element.getTag();
		for (int i = 0; (i < tags.size()) && (tag == null); i++) {
			ITaggedValue localTag = tags.get(i);
			if ((localTag.getDefinition() != null) && (localTag.getDefinition().getName().contentEquals(tagName))) {
				tag = localTag;
			}
		}
		return tag;
	}

	/**
	 * Get the parameters of the last TaggedValue matching tagName.
	 * 
	 * @param element
	 * @param tagName
	 * @return an array of parameters or null if no TaggedValue matches.
	 */
	public static ArrayList<String> getParametersOfTag(IModelElement element, String tagName) {
		ObList<ITaggedValue> tags = element.getTag();
		ArrayList<String> parameters = null;
		// Every match replaces the list, so the last matching tag wins, unlike
		// getFirstTaggedValue.
		for (ITaggedValue tag : tags) {
			if ((tag.getDefinition() != null) && (tag.getDefinition().getName().contentEquals(tagName))) {
				parameters = new ArrayList<String>(tag.getActual().size());
				for (ITagParameter parameter : tag.getActual()) {
					parameters.add(parameter.getValue());
				}
			}
		}
		return parameters;
	}

	/**
	 * Get the first parameter (TagParameter) of first TaggedValue matching Tag named tagName . If no parameter returns ""
	 * If no TaggedValue matching tag return ""
	 * 
	 * @param element
	 * @param tagName
	 * @return parameter of tag or ""
	 */
	public static String getProperty(IModelElement element, String tagName) {
		// An empty result does not tell a missing tag from a tag without parameters; use
		// hasProperty to tell them apart.
		ITaggedValue tag = getFirstTaggedValue(element, tagName);
		String value = "";
		if (tag != null) {
			if (tag.getActual().size() > 0) {
				value = tag.getActual().get(0).getValue();
			} else {
				value = "";
			}
		} else {
			value = "";
		}
		return value;
	}

	/**
	 * Checks if element has a property associated with tagName
	 * 
	 * @param element
	 * @param tagName
	 * @return true if element has a property tagName, otherwise false.
	 */
	public static boolean hasProperty(IModelElement element, String tagName) {
		if (getFirstTaggedValue(element, tagName) != null) {
			return true;
		}
		return false;
	}

	/**
	 * Remove the first property associated with tagName on element
	 * 
	 * @param element
	 * @param tagName
	 */
	public static void removeProperty(IModelElement element, String tagName) {
		// Only the first matching tag is deleted; other tags with the same name remain.
		IModelingSession session = Modelio.getInstance().getModelingSession();
		IUmlModel model = session.getModel();
		ITaggedValue tag = getFirstTaggedValue(element, tagName);
		if (tag != null) {
			model.deleteElement(tag);
		}
	}

	/**
	 * set the first parameter of a property, create the property if need.
	 * 
	 * @param element
	 * @param tagName
	 * @param value
	 * @return the property created or modified
	 * @throws TagTypeNotFoundException
	 */
	public static ITaggedValue setProperty(IModelElement element, String tagName, String value)
			throws TagTypeNotFoundException {
		IModelingSession session = Modelio.getInstance().getModelingSession();
		IUmlModel model = session.getModel();
		// first, look for the property
		ITaggedValue tag = getFirstTaggedValue(element, tagName);

		// property value is empty, we have to remove the tag
		if (!value.contentEquals("")) {
			// Create the TaggedValue if not found
			if (tag == null) {
				tag = model.createTaggedValue(tagName, element);
			}
			// The TaggedValue exist, if there is at least one parameter then it is replaced
			if (tag.getActual().size() == 0) {
				model.createTagParameter(value, tag);
			} else {
				tag.getActual().get(0).setValue(value);
			}
			// Deleting eventual other parameters.
			int nb = tag.getActual().size();
			// Keeps only parameter 0. With 3 parameters, index 2 is deleted and then index 1.
			// Going from the end keeps the lower indexes valid even if each deletion shrinks the
			// list.
			for (int i = nb - 1; i > 0; i--) {
				model.deleteElement(tag.getActual().get(i));
			}
			return tag;

		} else {
			// the value is empty then we must removeProperty it
			if (tag != null) {
				model.deleteElement(tag);
			}
		}
		// In the empty-value branch this returns the deleted tag, or null when none existed. value
		// must not be null, since contentEquals is called on it.
		return tag;
	}

	/**
	 *
	 * Get all TaggedValues matching tagName
	 * 
	 * @param element
	 * @param tagName
	 * @return List of ITaggedValue matching tagName
	 */
	public static List<ITaggedValue> getAllTaggedValues(IModelElement element, String tagName) {
		// Returns every match in list order, or an empty list.
		List<ITaggedValue> retTags = new ArrayList<ITaggedValue>();
		ObList<ITaggedValue> tags = element.getTag();
		for (int i = 0; i < tags.size(); i++) {
			ITaggedValue localTag = tags.get(i);
			ITagType type = localTag.getDefinition();
			if ((type != null) && (type.getName().contentEquals(tagName))) {
				retTags.add(localTag);
			}
		}
		return retTags;
	}

	/**
	 * Get the notes in element matching notetype noteName; stops at the first match
	 * 
	 * @param element
	 * @param noteName
	 * @return a list holding at most the first matching note
	 */
	public static List<INote> getAllNotes(IModelElement element, String noteName) {
		ArrayList<INote> retNotes = new ArrayList<INote>();
		ObList<INote> notes = element.getDescriptor();
		for (int i = 0; i < notes.size(); i++) {
			INote localNote = notes.get(i);
			// a note may have no (null) note type
			if ((localNote.getModel() != null) && (localNote.getModel().getName().contentEquals(noteName))) {
				retNotes.add(localNote);
				break;
			}
		}
		return retNotes;
	}

	/**
	 * Returns "" when no note of that type exists.
	 */
	public static String getFirstNoteContent(IModelElement element, String noteName) {
		String result = "";
		INote note = getFirstNote(element, noteName);
		if (note != null) {
			result = note.getContent();
		}
		return result;
	}

	/**
	 * Get the first LocalTaggedValue matching tagName
	 * 
	 * @param element
	 * @param tagName
	 * @return the first LocalTaggedValue or null.
	 */
	public static ILocalTaggedValue getFirstLocalTaggedValue(IModelElement element, String tagName) {
		ILocalTaggedValue tag = null;
		ObList<ILocalTaggedValue> tags = element.getLocalTag();
		for (int i = 0; (i < tags.size()) && (tag == null); i++) {
			ILocalTaggedValue localTag = tags.get(i);
			if ((localTag.getLocalDefinition() != null)
					&& (localTag.getLocalDefinition().getName().contentEquals(tagName))) {
				tag = localTag;
			}
		}
		return tag;
	}

	/**
	 * Local-tag counterpart of getProperty, with the same "" results.
	 */
	public static String getLocalProperty(IModelElement element, String tagName) {
		ILocalTaggedValue tag = getFirstLocalTaggedValue(element, tagName);
		String value = "";
		if (tag != null) {
			if (tag.getLocalActual().size() > 0) {
				value = tag.getLocalActual().get(0).getValue();
			} else {
				value = "";
			}
		} else {
			value = "";
		}
		return value;
	}

	/**
	 * Local-tag counterpart of setProperty: an empty value deletes the tag, and otherwise only one
	 * parameter, holding value, is left. value must not be null.
	 */
	public static void setLocalProperty(IModelingSession session, IModelElement element, String tagName, String value)
			throws TagTypeNotFoundException {
		IUmlModel model = session.getModel();
		ILocalTaggedValue tag = getFirstLocalTaggedValue(element, tagName);
		// property value is empty, we have to remove the tag
		if (!value.contentEquals("")) {
			if (tag == null) {
				tag = model.createLocalTaggedValue();
				// The tag type is looked up for the element's runtime class.
				ITagType type = session.getMetamodelExtensions().getTagType(element.getClass(), tagName);
				tag.setLocalDefinition(type);
				element.addLocalTag(tag);
			}
			if (tag.getLocalActual().size() == 0) {
				ITagParameter tagParameter = model.createTagParameter();
				tagParameter.setValue(value);
				tag.addLocalActual(tagParameter);
			} else {
				tag.getLocalActual().get(0).setValue(value);
			}
			// Deleting eventual other parameters.
			int nb = tag.getLocalActual().size();
			for (int i = nb - 1; i > 0; i--) {
				model.deleteElement(tag.getLocalActual().get(i));
			}
		} else {
			if (tag != null) {
				model.deleteElement(tag);
			}
		}
	}

	/**
	 * Builds a dotted path from the outermost owner down to element, e.g. "Root.Pkg.Cls". A
	 * metaclass reference shows its referenced class, or the stored class name when unresolved. If
	 * reading an owner throws, "<!message!>." stands in for the owner chain. A null element gives
	 * "<null>".
	 */
	public static String getSymbol(IElement element) {
		class V extends DefaultMetamodelVisitor {

			private StringBuilder s = new StringBuilder();

			public String get(IElement anElement) {
				if (anElement == null) {
					return "<null>";
				}

				step(anElement);
				return s.toString();
			}

			private void step(IElement anElement) {
				try {
					IElement parent = anElement.getCompositionOwner();
					if (parent != null) {
						// Owners are appended first, so the path reads from the outermost owner
						// down to element.
						step(parent);
						s.append('.');
					}
				} catch (RuntimeException ex) {
					s.append("<!");
					s.append(ex.getMessage());
					s.append("!>.");
				}

				s.append(anElement.accept(this).toString());
			}

			@Override
			public Object visitModelElement(IModelElement theModelElement) {
				return theModelElement.getName();
			}

			@Override
			public Object visitMetaclassReference(IMetaclassReference theMetaclassReference) {
				IClass ref = theMetaclassReference.getReferenced();
				if (ref != null) {
					return ref.accept(this);
				} else {
					return theMetaclassReference.getReferencedClassName();
				}
			}
		}

		// A fresh visitor is needed for each call because its builder accumulates text.
		return new V().get(element);
	}

	/**
	 * The note is created only when none of that type exists yet. A missing note type is rethrown
	 * unchecked.
	 */
	public static ILocalNote getOrCreateLocalNote(IModelingSession session, IModelElement root, String noteType) {
		try {
			ILocalNote note = getFirstLocalNote(root, noteType);
			if (note == null) {
				note = session.getModel().createLocalNote();
				INoteType noteTypeObj = session.getMetamodelExtensions().getNoteType(root.getClass(), noteType);
				note.setLocalModel(noteTypeObj);
				note.setLocalSubject(root);
			}
			return note;
		} catch (NoteTypeNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

}
