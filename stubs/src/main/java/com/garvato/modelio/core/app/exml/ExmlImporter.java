// Stand-in for the host modeler: model files (exml) of the working copy.
package com.garvato.modelio.core.app.exml;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.jni.INativeModelingSession;
import com.garvato.modelio.core.model.impl.Element;
import com.garvato.modelio.core.model.impl.Metamodel;
import com.garvato.modelio.core.model.impl.Model;
import com.garvato.modelio.core.model.impl.NativeModelingSession;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loads queued exml files into a session's model. execute() first creates or updates the element
 * of every file with its attributes and nested parts (matched by identifier), then places the CMS
 * nodes under the owners that list them (or, for a node no imported file lists, under its PID), then
 * sets the references, and last deletes the parts that the files no longer have (RAMC objects
 * and the project's local parts excepted). Components, parents and referenced elements found
 * neither in the model nor in the files are reported to the problem reporter; when its
 * displayReport() answers false, execute() stops with an IOException before deleting anything (the
 * caller's transaction is to be rolled back).
 */
public class ExmlImporter {

	private final Model model;

	private IProblemReporter reporter;

	private final Set<File> files = new LinkedHashSet<>();

	public ExmlImporter(INativeModelingSession session) {
		this.model = ((NativeModelingSession) session).getSession().getModel();
	}

	public void setProblemReporter(IProblemReporter reporter) {
		this.reporter = reporter;
	}

	/** Queues a file for the next execute(). */
	public void addFile(File file) {
		this.files.add(file.getAbsoluteFile());
	}

	/** Creates or updates the elements of the queued files. */
	public void execute() throws IOException {
		List<File> queued = new ArrayList<>(this.files);
		this.files.clear();
		new Run().execute(queued);
	}

	/** Gives element the identifier id. */
	public void swapTo(IElement element, String id) {
		this.model.swapIdentifier(element, id);
	}

	/** A reference read from a file, still to resolve: owner's relation to (mc, uid, name). */
	private static class Pending {

		final Element owner;

		final String relation;

		final org.w3c.dom.Element ref;

		Pending(Element owner, String relation, org.w3c.dom.Element ref) {
			this.owner = owner;
			this.relation = relation;
			this.ref = ref;
		}

	}

	/** One execute(): what the files asked for, resolved once every element exists. */
	private class Run {

		/** The CMS node of each file, with the PID of its top OBJECT (or null). */
		private final Map<Element, org.w3c.dom.Element> nodes = new LinkedHashMap<>();

		/** Every element read from a file, with the parts its file gives it. */
		private final Map<Element, Set<Element>> kept = new LinkedHashMap<>();

		private final List<Pending> comps = new ArrayList<>();

		private final List<Pending> links = new ArrayList<>();

		private boolean reported;

		void execute(List<File> queued) throws IOException {
			for (File f : queued) {
				org.w3c.dom.Element object = ExmlFormat.child(ExmlFormat.read(f), ExmlFormat.OBJECT);
				if (object == null) {
					throw new IOException("No " + ExmlFormat.OBJECT + " in '" + f.getPath() + "'");
				}
				Element node = load(object, null, null);
				this.nodes.put(node, ExmlFormat.child(object, ExmlFormat.PID));
			}

			// CMS nodes under the owners listing them
			Set<Element> placed = new HashSet<>();
			for (Pending c : this.comps) {
				Element child = resolve(c);
				if (child != null) {
					place(child, c.owner, c.relation);
					this.kept.get(c.owner).add(child);
					placed.add(child);
				}
			}
			// the other nodes under their PID
			for (Map.Entry<Element, org.w3c.dom.Element> n : this.nodes.entrySet()) {
				org.w3c.dom.Element pid = n.getValue();
				if (pid != null && !placed.contains(n.getKey())) {
					Element parent = resolve(new Pending(n.getKey(), pid.getAttribute(ExmlFormat.RELATION), pid));
					if (parent != null) {
						place(n.getKey(), parent, pid.getAttribute(ExmlFormat.RELATION));
					}
				}
			}

			for (Pending l : this.links) {
				l.owner.setReference(l.relation, resolve(l));
			}

			if (this.reported && !ExmlImporter.this.reporter.displayReport()) {
				throw new IOException("Import stopped: elements needed by the imported files are missing.");
			}

			for (Map.Entry<Element, Set<Element>> k : this.kept.entrySet()) {
				for (Element part : new ArrayList<>(k.getKey().getParts())) {
					if (!k.getValue().contains(part) && !part.getElementStatus().isRamcObject()
							&& !Metamodel.isLocal(part.getCompositionRelation())) {
						part.delete();
					}
				}
			}
		}

		/**
		 * Creates or updates the element an OBJECT describes, with its attributes and nested parts;
		 * a new element is created under owner (null for a file's node, placed later).
		 */
		private Element load(org.w3c.dom.Element object, Element owner, String relation) {
			ObRef ref = ExmlFormat.readRef(ExmlFormat.child(object, ExmlFormat.ID));
			Element e = ExmlImporter.this.model.findById(ref.uuid);
			if (e != null && !e.getMetaclassName().equals(ref.mc)) {
				e.delete();
				e = null;
			}
			if (e == null) {
				e = ExmlImporter.this.model.createElement(ref.mc, ref.uuid, owner, relation);
			} else if (owner != null) {
				place(e, owner, relation);
			}

			Map<String, String> atts = new LinkedHashMap<>();
			for (org.w3c.dom.Element att : ExmlFormat.children(ExmlFormat.child(object, ExmlFormat.ATTRIBUTES),
					ExmlFormat.ATT)) {
				atts.put(att.getAttribute(ExmlFormat.NAME), att.getTextContent());
			}
			for (String name : new ArrayList<>(e.getAttributes().keySet())) {
				if (!atts.containsKey(name)) {
					e.setAttribute(name, null);
				}
			}
			for (Map.Entry<String, String> a : atts.entrySet()) {
				e.setAttribute(a.getKey(), a.getValue());
			}

			Set<Element> parts = new HashSet<>();
			this.kept.put(e, parts);
			Set<String> linked = new HashSet<>();
			org.w3c.dom.Element dependencies = ExmlFormat.child(object, ExmlFormat.DEPENDENCIES);
			for (org.w3c.dom.Element comp : ExmlFormat.children(dependencies, ExmlFormat.COMP)) {
				String r = comp.getAttribute(ExmlFormat.RELATION);
				for (org.w3c.dom.Element part : ExmlFormat.children(comp, null)) {
					if (ExmlFormat.OBJECT.equals(part.getNodeName())) {
						parts.add(load(part, e, r));
					} else if (ExmlFormat.COMPID.equals(part.getNodeName())) {
						this.comps.add(new Pending(e, r, part));
					}
				}
			}
			for (org.w3c.dom.Element link : ExmlFormat.children(dependencies, ExmlFormat.LINK)) {
				org.w3c.dom.Element target = ExmlFormat.child(link, ExmlFormat.REFID);
				if (target != null) {
					String r = link.getAttribute(ExmlFormat.RELATION);
					this.links.add(new Pending(e, r, target));
					linked.add(r);
				}
			}
			for (String r : new ArrayList<>(e.getReferences().keySet())) {
				if (!linked.contains(r)) {
					e.setReference(r, null);
				}
			}
			return e;
		}

		/** @return the element p refers to, or null once reported missing */
		private Element resolve(Pending p) {
			ObRef ref = ExmlFormat.readRef(p.ref);
			Element e = (Element) ExmlImporter.this.model.findByRef(ref);
			if (e == null && ExmlImporter.this.reporter != null) {
				ExmlImporter.this.reporter.reportMissingDep(ref.uuid.getBytes(),
						p.ref.getAttribute(ExmlFormat.NAME).getBytes(), ref.mc.getBytes(), p.owner);
				this.reported = true;
			}
			return e;
		}

		private void place(Element e, Element owner, String relation) {
			if (e.getCompositionOwner() != owner || !relation.equals(e.getCompositionRelation())) {
				ExmlImporter.this.model.move(e, owner, relation);
			}
		}

	}
}
