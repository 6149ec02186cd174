/*
 * Parses a Blue Prism HTML listing page into ProcessOrObjectInfo entries, with processes and
 * objects read from separate sections of the same page. The page has its "<br>" tags removed so
 * that it parses as XML, and then its body element is taken. Reading starts after the first h2 for
 * processes or after the second h2 for objects. It continues through the following body children
 * until one whose text is "None" or the next h2. Each entry is built from its b child, its a child
 * and its own remaining text.
 */
package com.torneno.connectedsystems.templates.blueprism.objecthandling;

import com.torneno.connectedsystems.templates.blueprism.ProcessOrObjectInfo;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

public class BluePrismHtmlParser {

    public List<ProcessOrObjectInfo> processInfo(String html)
            throws JDOMException, IOException, HtmlParseException {
        return getBluePrismInfo(html, false);
    }

    public List<ProcessOrObjectInfo> objectInfo(String html)
            throws JDOMException, IOException, HtmlParseException {
        return getBluePrismInfo(html, true);
    }

    private List<ProcessOrObjectInfo> getBluePrismInfo(String html, boolean useObjects)
            throws JDOMException, IOException, HtmlParseException {
        Element body = getBody(html);
        List<ProcessOrObjectInfo> infoList = new ArrayList<>();
        List<Element> children = body.getChildren();
        int startIndex = getStartIndex(useObjects, body);
        for (int i = startIndex; i < children.size(); i++) {
            Element currentElement = children.get(i);
            // Stopping at "None" handles an empty section, and stopping at the next h2 keeps the
            // process section from running into the object section.
            if (emptyOrNext(currentElement)) {
                break;
            }
            // Each entry must have direct b and a children: getChild returns null otherwise, and
            // the getText call then throws NullPointerException.
            String processName = currentElement.getChild("b").getText();
            String processLink = currentElement.getChild("a").getText();
            // getTextTrim reads only the element's own text, not that of its b and a children, and
            // the first character is dropped as a separator; for example, own text "- Runs X"
            // gives "Runs X". An entry with no own text throws StringIndexOutOfBoundsException.
            String description = currentElement.getTextTrim().substring(1).trim();
            ProcessOrObjectInfo processOrObjectInfo =
                    new ProcessOrObjectInfo(processName, processLink, description);
            infoList.add(processOrObjectInfo);
        }
        return infoList;
    }

    /** returns the index we want to start searching through blueprism html page */
    private int getStartIndex(boolean useObjects, Element body) throws HtmlParseException {
        // seen records whether the first h2 has been passed, so for body children [h2, p, p, h2,
        // p] processes start at index 1 and objects start at index 4.
        boolean seen = false;
        List<Element> children = body.getChildren();
        for (int i = 0; i < children.size(); i++) {
            Element e = children.get(i);
            if ("h2".equals(e.getName())) {
                if (!useObjects || seen) {
                    return i + 1;
                }
                seen = true;
            }
        }
        // Reached when the needed h2 is missing, for example when objects are requested but the
        // body has only one h2.
        throw new HtmlParseException("Objects and Processes are not listed as expected");
    }

    private Element getBody(String html) throws JDOMException, IOException {
        // Blue Prism HTML is very loose , so have to get rid of the the <br> tags.
        // If you remove the tags, the html becomes a hierarchical structure.
        html = removeLooseHtmlTags(html);
        SAXBuilder saxBuilder = new SAXBuilder();
        // Whitespace-only text between elements is dropped, so it does not end up in the parsed
        // tree.
        saxBuilder.setIgnoringBoundaryWhitespace(true);
        // The page comes from a remote server, so external entities and DTDs are not loaded.
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document document =
                saxBuilder.build(
                        new ByteArrayInputStream(html.getBytes(StandardCharsets.UTF_8)));
        Element rootElement = document.getRootElement();
        // getChild returns null if the root has no direct body child.
        return rootElement.getChild("body");
    }

    private String removeLooseHtmlTags(String originalHtml) {
        // The pattern has no regex metacharacters, so only the exact lowercase "<br>" is removed;
        // forms such as "<br/>" or "<BR>" remain.
        return originalHtml.replaceAll("<br>", "");
    }

    private boolean emptyOrNext(Element e) {
        // The element's own text must equal "None" exactly, with no surrounding whitespace.
        return "None".equals(e.getText()) || isObjectHeader(e);
    }

    private boolean isObjectHeader(Element e) {
        return "h2".equals(e.getName());
    }
}
