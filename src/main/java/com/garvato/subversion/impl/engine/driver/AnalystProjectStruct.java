/*
 * Parses an EXML file with a DOM parser and extracts the references of four root containers:
 * dictionary, requirements, business rules and goals. The constructor reads at once. Reader parses
 * with external entities and DTD loading turned off, and readDoc walks the document root, OBJECT
 * and DEPENDENCIES down to a COMP child picked by its relation attribute and that COMP's COMPID.
 * readRef then builds an ObRef from the COMPID's mc and uid attributes. Any missing element or
 * empty attribute raises BadFileException, which is an IOException, so failures reach the caller
 * as IOException.
 */
package com.garvato.subversion.impl.engine.driver;

import com.garvato.modelio.api.utils.ObRef;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class AnalystProjectStruct {
    /**
     * A constructed instance has all four set, because the constructor fails unless every lookup
     * in readDoc succeeds.
     */
    private ObRef rootDictionary;
    private ObRef rootRequirementContainer;
    private ObRef rootGoalContainer;
    private ObRef rootRuleContainer;

    public ObRef getRootDictionary() {
        return rootDictionary;
    }

    public ObRef getRootRequirementContainer() {
        return rootRequirementContainer;
    }

    public ObRef getRootGoalContainer() {
        return rootGoalContainer;
    }

    public ObRef getRootRuleContainer() {
        return rootRuleContainer;
    }

    public AnalystProjectStruct(File exmlFile) throws IOException,
            FileNotFoundException {
        readFrom(exmlFile);
    }

    /**
     * Can be called again on the same instance; the fields are assigned one by one, so if a later
     * lookup fails, the references read before it already hold values from the new file while the
     * rest keep their old ones.
     */
    public void readFrom(File exmlFile) throws IOException,
            FileNotFoundException {
        Reader r = new Reader();
        r.read(exmlFile);
    }

    private class Reader {

        public Reader() {

        }

        public void read(File file) throws IOException, FileNotFoundException {
            BufferedInputStream is = null;

            try {
                DocumentBuilderFactory dbf =
                        DocumentBuilderFactory.newInstance();
                // Do not resolve external entities or DTDs
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                // If the parser factory does not support one of these features, setFeature throws
                // ParserConfigurationException, which is rethrown as IOException below.
                dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                DocumentBuilder db = dbf.newDocumentBuilder();

                is = new BufferedInputStream(new FileInputStream(file));

                // I/O errors from parse pass straight through; only parser errors are wrapped.
                Document doc = db.parse(is);
                readDoc(doc);
            } catch (ParserConfigurationException e) {
                throw new IOException(e);
            } catch (SAXParseException e) {
                throw new IOException(e);
            } catch (SAXException e) {
                throw new IOException(e);
            } finally {
                // Runs after both success and failure, so the stream is closed once it was opened.
                if (is != null)
                    is.close();
            }

        }

        private void readDoc(Document doc) throws BadFileException {
            DomElement docNode = new DomElement(doc.getDocumentElement());

            DomElement objectNode = docNode.getFirstChild("OBJECT");
            DomElement depsNode = objectNode.getFirstChild("DEPENDENCIES");

            DomElement node;
            // First COMP child whose relation attribute equals DictionaryRoot, then the first
            // COMPID inside it; the other three roots are found the same way with their own
            // relation values.
            node =
                    depsNode.getFirstChild("COMP", "relation", "DictionaryRoot")
                            .getFirstChild("COMPID");
            rootDictionary = readRef(node);

            node =
                    depsNode.getFirstChild("COMP", "relation",
                            "RequirementRoot").getFirstChild("COMPID");
            rootRequirementContainer = readRef(node);

            node =
                    depsNode.getFirstChild("COMP", "relation",
                            "BusinessRuleRoot").getFirstChild("COMPID");
            rootRuleContainer = readRef(node);

            node =
                    depsNode.getFirstChild("COMP", "relation", "GoalRoot")
                            .getFirstChild("COMPID");
            rootGoalContainer = readRef(node);

        }

        private ObRef readRef(DomElement node) throws BadFileException {

            Element element = node.getElement();

            // DOM getAttribute returns an empty string for an absent attribute, so the isEmpty
            // checks below catch both absent and empty values.
            String mc = element.getAttribute("mc");
            String uuid = element.getAttribute("uid");

            if (mc.isEmpty())
                throw new BadFileException("No 'mc' attribute on '"
                        + element.getLocalName() + "'");

            if (uuid.isEmpty())
                throw new BadFileException("No 'uuid' attribute on '"
                        + element.getLocalName() + "'");

            return new ObRef(mc, uuid);
        }

    }

    private static class DomElement {

        private Element element;

        public DomElement(Element e) {
            element = e;
        }

        public Element getElement() {
            return element;
        }

        /**
         * Looks only at direct children, not deeper descendants, and returns the first element
         * whose node name matches; text and comment nodes fail the instanceof test. It throws
         * rather than returning null, so callers can chain lookups.
         */
        public DomElement getFirstChild(String name) throws BadFileException {
            NodeList childList = element.getChildNodes();
            final int nb = childList.getLength();

            for (int i = 0; i < nb; i++) {
                Node child = childList.item(i);
                if (name.equals(child.getNodeName())
                        && child instanceof Element) {
                    return new DomElement((Element) child);
                }
            }

            throw new BadFileException("Missing '" + name + "' element in '"
                    + element.getLocalName() + "'");
        }

        /**
         * Like the one-argument form, but a child with the right name is skipped unless its
         * attribute also equals attValue; the first child meeting both wins and later duplicates
         * are ignored.
         */
        public DomElement getFirstChild(String name, String attName,
                String attValue) throws BadFileException {
            NodeList childList = element.getChildNodes();
            final int nb = childList.getLength();

            for (int i = 0; i < nb; i++) {
                Node child = childList.item(i);
                if ((child.getNodeName().equals(name))
                        && child instanceof Element) {
                    Element childElement = (Element) child;
                    if (childElement.getAttribute(attName).equals(attValue)) {
                        return new DomElement(childElement);
                    }
                }
            }

            throw new BadFileException("Missing '" + name
                    + "' element whose '" + attName + "' attribute is '"
                    + attValue + "'");
        }
    }

    /**
     * Extends IOException so it passes through the IOException clauses of read and readFrom
     * without wrapping.
     */
    public static class BadFileException extends IOException {

        private static final long serialVersionUID = 1L;

        public BadFileException(String message) {
            super(message);
        }

    }
}
