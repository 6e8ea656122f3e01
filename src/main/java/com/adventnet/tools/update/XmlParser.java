/*
 * Parses a patch's inf.xml with the platform DOM parser into an XmlData. Either constructor parses
 * at once, so a parser object only holds the result. The stream constructor reads what it is
 * given, and the path constructor hands the file's URI to the parser as its source. parse maps
 * each context element's name to an UpdateData built by getClasses, and checked parse and I/O
 * errors leave as IllegalArgumentException.
 */
package com.adventnet.tools.update;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a patch's inf.xml:
 *
 * <pre>
 * &lt;patch version="..."&gt;
 *   &lt;context name="..."&gt;
 *     &lt;preinstall class="..."/&gt;
 *     &lt;postinstall class="..."/&gt;
 *   &lt;/context&gt;
 * &lt;/patch&gt;
 * </pre>
 *
 * A file that cannot be read or parsed throws IllegalArgumentException.
 */
public class XmlParser {
    private final XmlData xmlData;

    public XmlParser(InputStream in) {
        xmlData = parse(new InputSource(in));
    }

    public XmlParser(String path) {
        xmlData = parse(new InputSource(new File(path).toURI().toString()));
    }

    public XmlData getXmlData() {
        return xmlData;
    }

    private static XmlData parse(InputSource source) {
        try {
            Element patch = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source).getDocumentElement();
            Hashtable<String, UpdateData> contextTable = new Hashtable<>();
            // getElementsByTagName matches context elements at any depth, and a later context with
            // the same name replaces the earlier one in the table.
            NodeList contexts = patch.getElementsByTagName("context");
            for (int i = 0; i < contexts.getLength(); i++) {
                Element context = (Element) contexts.item(i);
                contextTable.put(context.getAttribute("name"), new UpdateData(getClasses(context, "preinstall"), getClasses(context, "postinstall")));
            }
            return new XmlData(patch.getAttribute("version"), contextTable);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Object[] getClasses(Element context, String tagName) {
        NodeList entries = context.getElementsByTagName(tagName);
        // There are four slots per entry and only the first is filled: two preinstall entries give
        // length 8 with the names at 0 and 4, and a context with none gives an empty array.
        Object[] classes = new Object[entries.getLength() * 4];
        for (int i = 0; i < entries.getLength(); i++) {
            classes[i * 4] = ((Element) entries.item(i)).getAttribute("class");
        }
        return classes;
    }
}
