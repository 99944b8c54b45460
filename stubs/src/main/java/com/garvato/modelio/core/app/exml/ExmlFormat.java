// Stand-in for the host modeler: model files (exml) of the working copy.
package com.garvato.modelio.core.app.exml;

import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.core.model.impl.Element;
import com.garvato.modelio.core.model.impl.Metamodel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Stand-in own: the layout of a model file, shared by its writer and readers.
 *
 * <pre>
 * &lt;EXT version="1"&gt;
 *   &lt;DEPS&gt;&lt;ID/&gt; &lt;PID/&gt; &lt;COMPID/&gt;... &lt;EXTID/&gt;...&lt;/DEPS&gt;
 *   &lt;OBJECT&gt;&lt;ID/&gt; &lt;PID relation="..."/&gt; &lt;ATTRIBUTES&gt;&lt;ATT name="..."&gt;value&lt;/ATT&gt;...&lt;/ATTRIBUTES&gt;
 *     &lt;DEPENDENCIES&gt;
 *       &lt;COMP relation="..."&gt;&lt;COMPID/&gt; or a nested OBJECT (without PID)...&lt;/COMP&gt;...
 *       &lt;LINK relation="..."&gt;&lt;REFID/&gt;&lt;/LINK&gt;...
 *     &lt;/DEPENDENCIES&gt;
 *   &lt;/OBJECT&gt;
 * &lt;/EXT&gt;
 * </pre>
 *
 * Every reference (ID, PID, COMPID, EXTID, REFID) carries mc, uid and name. In DEPS, ID is the node,
 * PID its parent node, COMPID the CMS nodes it owns (each in its own file) and EXTID the CMS nodes
 * holding the elements it references. The only PID outside DEPS is the top OBJECT's one (its owner
 * and the relation it is in), so that a reader stopping at the first PID outside DEPS finds it.
 */
public final class ExmlFormat {

	static final String EXT = "EXT";

	static final String DEPS = "DEPS";

	static final String OBJECT = "OBJECT";

	static final String ID = "ID";

	static final String PID = "PID";

	static final String COMPID = "COMPID";

	static final String EXTID = "EXTID";

	static final String ATTRIBUTES = "ATTRIBUTES";

	static final String ATT = "ATT";

	static final String DEPENDENCIES = "DEPENDENCIES";

	static final String COMP = "COMP";

	static final String LINK = "LINK";

	static final String REFID = "REFID";

	static final String MC = "mc";

	static final String UID = "uid";

	static final String NAME = "name";

	static final String RELATION = "relation";

	static final String VERSION = "version";

	private ExmlFormat() {
	}

	/** @return the nearest CMS node among e and its composition owners, or null */
	static Element nodeOf(Element e) {
		Element n = e;
		while (n != null && !Metamodel.isCmsNode(n.getMetaclassName())) {
			n = n.getCompositionOwner();
		}
		return n;
	}

	/** Appends a reference to e as a child tag of parent. */
	static org.w3c.dom.Element appendRef(org.w3c.dom.Element parent, String tag, Element e) {
		org.w3c.dom.Element ref = append(parent, tag);
		ref.setAttribute(MC, e.getMetaclassName());
		ref.setAttribute(UID, e.getIdentifier());
		ref.setAttribute(NAME, e.getName());
		return ref;
	}

	static org.w3c.dom.Element append(org.w3c.dom.Element parent, String tag) {
		org.w3c.dom.Element child = parent.getOwnerDocument().createElement(tag);
		parent.appendChild(child);
		return child;
	}

	static ObRef readRef(org.w3c.dom.Element ref) {
		return new ObRef(ref.getAttribute(MC), ref.getAttribute(UID));
	}

	/** @return the document element (EXT) of the file */
	static org.w3c.dom.Element read(File file) throws IOException {
		try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			Document doc = dbf.newDocumentBuilder().parse(in);
			return doc.getDocumentElement();
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException("Cannot read '" + file.getPath() + "': " + e.getMessage(), e);
		}
	}

	/** @return the child elements of e with this tag, in order */
	static List<org.w3c.dom.Element> children(org.w3c.dom.Element e, String tag) {
		List<org.w3c.dom.Element> ret = new ArrayList<>();
		if (e != null) {
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
				if (n instanceof org.w3c.dom.Element && (tag == null || tag.equals(n.getNodeName()))) {
					ret.add((org.w3c.dom.Element) n);
				}
			}
		}
		return ret;
	}

	/** @return the first child element of e with this tag, or null */
	static org.w3c.dom.Element child(org.w3c.dom.Element e, String tag) {
		List<org.w3c.dom.Element> l = children(e, tag);
		return l.isEmpty() ? null : l.get(0);
	}

	/**
	 * For the repository driver's readers: the CMS nodes a file lists as components (DEPS/COMPID).
	 */
	public static List<ObRef> readComponents(File file) throws IOException {
		List<ObRef> ret = new ArrayList<>();
		for (org.w3c.dom.Element ref : children(child(read(file), DEPS), COMPID)) {
			ret.add(readRef(ref));
		}
		return ret;
	}

}
