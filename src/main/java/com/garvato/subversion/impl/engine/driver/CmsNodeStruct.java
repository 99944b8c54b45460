/*
 * Streams an EXML node file with SAX and records the node's components (COMPID), external
 * references (EXTID), parent (PID), content file text (CONTENTFILE) and own reference (first ID
 * inside DEPS). Reader switches the XMLReader's content handler: InitialHandler runs until a DEPS
 * element opens, DepsState runs until it closes, then InitialHandler takes over again. The first
 * PID met outside DEPS sets the parent and ends parsing early through ParseFinished, which read
 * treats as a normal finish. For example, a DEPS holding ID x and COMPIDs a and b, followed by PID
 * p, yields myRef x, components [a, b] and parent p, and nothing after p is read.
 */
package com.garvato.subversion.impl.engine.driver;

import com.garvato.modelio.api.utils.ObRef;
import com.garvato.modelio.internal.cms.MuNodeType;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class CmsNodeStruct {
    /**
     * Kept in document order; duplicates are not removed.
     */
    List<ObNamedRef> components = new ArrayList<ObNamedRef>();
    List<ObNamedRef> references = new ArrayList<ObNamedRef>();
    ObNamedRef parent = null;
    /**
     * Starts empty and is appended to, because SAX may deliver one text run through several
     * characters() calls.
     */
    String contentFile = "";
    /**
     * Stays null until an ID is seen inside DEPS.
     */
    ObNamedRef myRef = null;

    public CmsNodeStruct() {
    }

    public CmsNodeStruct(File exmlFile)
            throws IOException, FileNotFoundException {
        readFrom(exmlFile);
    }

    public List<ObNamedRef> getComponents() {
        return components;
    }

    public List<ObNamedRef> getReferences() {
        return references;
    }

    public String getContentFile() {
        return contentFile;
    }

    public ObNamedRef getParent() {
        return parent;
    }

    /**
     * Calling this again on the same instance appends to the lists and contentFile instead of
     * replacing them, and keeps any myRef already set.
     */
    public void readFrom(File exmlFile) throws IOException, FileNotFoundException {
        Reader r = new Reader();
        r.read(exmlFile);
    }

    public String getName() {
        // Requires a read that found an ID inside DEPS; otherwise myRef is null and this throws
        // NullPointerException.
        return myRef.name;
    }

    public ObNamedRef getSelfRef() {
        return myRef;
    }

    private class Reader {

        /**
         * Both handlers are built once and reused each time the parser switches between them.
         */
        DefaultHandler initialState = new InitialHandler();
        DefaultHandler depState = new DepsState();
        /**
         * Held in a field so the handlers can reach its XMLReader and swap the content handler
         * during the parse.
         */
        SAXParser parser = null;

        public Reader() {
        }

        public void read(File file) throws IOException, FileNotFoundException {
            BufferedInputStream is = null;

            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Do not resolve external entities or DTDs
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                parser = factory.newSAXParser();
                is = new BufferedInputStream(new FileInputStream(file));

                parser.parse(is, initialState);
            } catch (ParserConfigurationException e) {
                throw new IOException(e);
            } catch (ParseFinished e) {
                return;
            } catch (SAXParseException e) {
                throw new IOException(e);
            } catch (SAXException e) {
                throw new IOException(e);
            } finally {
                if (is != null)
                    is.close();
            }
        }

        private class ParseFinished extends SAXException {

            private static final long serialVersionUID = 1L;

            public ParseFinished() {
            }
        }

        private class InitialHandler extends DefaultHandler {

            public InitialHandler() {

            }

            @Override
            public void startElement(String uri, String localName,
                    String name, Attributes attributes) throws SAXException {
                if (name.equals("DEPS")) {
                    // SAX allows the handler to be replaced mid-parse and uses the new one from
                    // the next event on, so the children of DEPS go to DepsState.
                    parser.getXMLReader().setContentHandler(depState);
                } else if (name.equals("PID")) {
                    // first PID outside DEPS: the parent, parsing stops here
                    parent = readRef(attributes);
                    throw new ParseFinished();
                }
            }

            private ObNamedRef readRef(Attributes attributes) {
                return new ObNamedRef(attributes.getValue("mc"),
                        attributes.getValue("uid"), attributes.getValue("name"));
            }
        }

        private class DepsState extends DefaultHandler {

            private boolean readingFileContent = false;

            public DepsState() {
            }

            @Override
            public void startElement(String uri, String localName,
                    String name, Attributes attributes) throws SAXException {
                if (name.equals("COMPID")) {
                    components.add(readRef(attributes));
                } else if (name.equals("EXTID")) {
                    references.add(readRef(attributes));
                } else if (name.equals("PID")) {
                    parent = readRef(attributes);
                } else if (name.equals("CONTENTFILE")) {
                    readingFileContent = true;
                } else if (name.equals("ID") && myRef == null) {
                    myRef = readRef(attributes);
                }
            }

            @Override
            public void endElement(String uri, String localName, String name)
                    throws SAXException {
                if (name.equals("DEPS")) {
                    // Handing control back means the next PID outside DEPS ends the parse.
                    parser.getXMLReader().setContentHandler(initialState);
                } else if (name.equals("CONTENTFILE")) {
                    readingFileContent = false;
                }
            }

            private ObNamedRef readRef(Attributes attributes) {
                // SAX getValue returns null for an absent attribute, so any of the three fields
                // may be null.
                return new ObNamedRef(attributes.getValue("mc"),
                        attributes.getValue("uid"),
                        attributes.getValue("name"));
            }

            @Override
            public void characters(char[] ch, int start, int length)
                    throws SAXException {

                // Only text between the CONTENTFILE start and end tags is collected.
                if (readingFileContent) {
                    contentFile += new String(ch, start, length);
                }
            }
        }

        private class RefObjState extends DefaultHandler {

            public RefObjState() {

            }

            public DefaultHandler previousState;
            public ObRef ref;

            @Override
            public void startElement(String uri, String localName,
                    String name, Attributes attributes) throws SAXException {
                if (name.equals("ID")) {
                    String mc = attributes.getValue("mc");
                    if (MuNodeType.isNodeType(mc))
                        ref = new ObRef(mc, attributes.getValue("uid"));
                    else
                        ref = null;
                }
                if (name.equals("PID") && ref == null)
                    ref =
                            new ObRef(attributes.getValue("mc"),
                                    attributes.getValue("uid"));
            }

            @Override
            public void endElement(String uri, String localName, String name)
                    throws SAXException {
                if (name.equals("PID"))
                    parser.getXMLReader().setContentHandler(depState);
            }
        }
    }
}
