// Stand-in for the host modeler: model files (exml) of the working copy.
package com.garvato.modelio.core.app.exml;

import com.garvato.modelio.api.model.uml.infrastructure.IElement;
import com.garvato.modelio.core.model.impl.Element;
import com.garvato.modelio.core.model.impl.Metamodel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a CMS node to its exml file (layout in {@link ExmlFormat}). The folder of the file must
 * exist.
 */
public class ExmlExporter {

	public ExmlExporter() {
	}

	/** Writes element (with its parts) into file, in the given format version. */
	public void export(IElement element, File file, int version) throws IOException {
		Element node = (Element) element;
		Document doc;
		try {
			doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		} catch (ParserConfigurationException e) {
			throw new IOException(e);
		}
		org.w3c.dom.Element ext = doc.createElement(ExmlFormat.EXT);
		ext.setAttribute(ExmlFormat.VERSION, String.valueOf(version));
		doc.appendChild(ext);

		ModelDependencies deps = new ModelDependencies(node);
		org.w3c.dom.Element depsXml = ExmlFormat.append(ext, ExmlFormat.DEPS);
		ExmlFormat.appendRef(depsXml, ExmlFormat.ID, node);
		if (deps.getParentNode() != null) {
			ExmlFormat.appendRef(depsXml, ExmlFormat.PID, (Element) deps.getParentNode());
		}
		for (IElement comp : deps.getCompNodes()) {
			ExmlFormat.appendRef(depsXml, ExmlFormat.COMPID, (Element) comp);
		}
		for (IElement ref : deps.getReferencedNodes()) {
			ExmlFormat.appendRef(depsXml, ExmlFormat.EXTID, (Element) ref);
		}

		writeObject(ext, node, true);

		try (OutputStream out = new FileOutputStream(file)) {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			t.setOutputProperty(OutputKeys.INDENT, "yes");
			t.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "1");
			t.transform(new DOMSource(doc), new StreamResult(out));
		} catch (TransformerException e) {
			throw new IOException("Cannot write '" + file.getPath() + "': " + e.getMessage(), e);
		}
	}

	/**
	 * Writes e as an OBJECT: its own PID only for the top one, parts grouped by relation (CMS nodes
	 * as COMPID, other parts as nested OBJECTs, local parts left out) and its references as LINKs.
	 */
	private static void writeObject(org.w3c.dom.Element parent, Element e, boolean top) {
		org.w3c.dom.Element object = ExmlFormat.append(parent, ExmlFormat.OBJECT);
		ExmlFormat.appendRef(object, ExmlFormat.ID, e);
		Element owner = e.getCompositionOwner();
		if (top && owner != null) {
			ExmlFormat.appendRef(object, ExmlFormat.PID, owner).setAttribute(ExmlFormat.RELATION,
					e.getCompositionRelation());
		}

		org.w3c.dom.Element atts = ExmlFormat.append(object, ExmlFormat.ATTRIBUTES);
		for (Map.Entry<String, String> a : e.getAttributes().entrySet()) {
			org.w3c.dom.Element att = ExmlFormat.append(atts, ExmlFormat.ATT);
			att.setAttribute(ExmlFormat.NAME, a.getKey());
			att.setTextContent(a.getValue());
		}

		org.w3c.dom.Element dependencies = ExmlFormat.append(object, ExmlFormat.DEPENDENCIES);
		Map<String, List<Element>> byRelation = new LinkedHashMap<>();
		for (Element part : e.getParts()) {
			if (Metamodel.isLocal(part.getCompositionRelation())) {
				continue;
			}
			byRelation.computeIfAbsent(part.getCompositionRelation(), r -> new ArrayList<>()).add(part);
		}
		for (Map.Entry<String, List<Element>> r : byRelation.entrySet()) {
			org.w3c.dom.Element comp = ExmlFormat.append(dependencies, ExmlFormat.COMP);
			comp.setAttribute(ExmlFormat.RELATION, r.getKey());
			for (Element part : r.getValue()) {
				if (Metamodel.isCmsNode(part.getMetaclassName())) {
					ExmlFormat.appendRef(comp, ExmlFormat.COMPID, part);
				} else {
					writeObject(comp, part, false);
				}
			}
		}
		for (Map.Entry<String, Element> l : e.getReferences().entrySet()) {
			if (l.getValue().isValid()) {
				org.w3c.dom.Element link = ExmlFormat.append(dependencies, ExmlFormat.LINK);
				link.setAttribute(ExmlFormat.RELATION, l.getKey());
				ExmlFormat.appendRef(link, ExmlFormat.REFID, l.getValue());
			}
		}
	}
}
