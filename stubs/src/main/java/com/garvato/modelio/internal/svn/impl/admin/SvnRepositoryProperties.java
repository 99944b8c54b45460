// Stand-in for the host modeler: repository (CMS) driver API used by the module.
package com.garvato.modelio.internal.svn.impl.admin;

import com.garvato.modelio.internal.cms.CmsDriverException;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * The repository properties, admin/properties.xml of the working copy, queried with XPath. A
 * repository without that file has no property: every query answers null.
 */
public class SvnRepositoryProperties {
	private final Document doc;

	public SvnRepositoryProperties(File workingCopy) throws IOException {
		File f = new File(new File(workingCopy, "admin"), "properties.xml");
		if (!f.isFile()) {
			this.doc = null;
			return;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			this.doc = dbf.newDocumentBuilder().parse(f);
		} catch (ParserConfigurationException | SAXException e) {
			throw new IOException(f.getPath() + ": " + e.getLocalizedMessage(), e);
		}
	}

	/** The trimmed value at queryPath, or null. */
	public String getStringProperty(String queryPath) throws CmsDriverException {
		String v = getTextProperty(queryPath);
		return v == null ? null : v.trim();
	}

	/** The text at queryPath, or null. */
	public String getTextProperty(String queryPath) throws CmsDriverException {
		if (this.doc == null) {
			return null;
		}
		try {
			String v = XPathFactory.newInstance().newXPath().evaluate(queryPath, this.doc);
			return v.isEmpty() ? null : v;
		} catch (XPathExpressionException e) {
			throw new CmsDriverException("Invalid repository property '" + queryPath + "'", e);
		}
	}
}
