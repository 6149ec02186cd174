/*
 * Turns a map of named property values into the XML element placed inside a SOAP Body.
 * createSoapBody sends every entry through createXml, which recurses: maps become one element
 * holding their children, lists become repeated siblings sharing one name, null values produce
 * nothing, documents become base64 text and other values their string form. The resulting elements
 * are then gathered under one element named after the process or action.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.jdom2.Attribute;
import org.jdom2.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BluePrismSoapBodyGenerator {

    /**
     * Equals 20 × 1024 × 1024 and is compared with the base64-encoded size of a document, not its
     * raw byte count.
     */
    public static final Integer IMAGE_SIZE_LIMIT_20MB = 20971520;
    public static final String XSD_BASE64BINARY_ATTR_VALUE = "xsd:base64Binary";
    public static final String XSI_TYPE_ATTR_NAME = "type";
    private static final Logger logger = LoggerFactory.getLogger(BluePrismSoapBodyGenerator.class);

    /**
     * Always returns a present Optional, and an empty parts map yields an empty wrapper element.
     * Child order follows the iteration order of the parts map.
     */
    Optional<Element> createSoapBody(Map<String, PropertyState> parts, String processOrActionName) {
        List<Element> partsElements = parts.entrySet().stream()
                .flatMap(entry -> createXml(entry.getKey(), entry.getValue()).stream())
                .collect(Collectors.toList());

        if (partsElements.size() > 1) {
            Element bodyElement = new Element(processOrActionName);
            bodyElement.addContent(partsElements);
            return Optional.of(bodyElement);
        } else if (partsElements.isEmpty()) {
            Element bodyElement = new Element(processOrActionName);
            return Optional.of(bodyElement);
        }

        // With exactly one element, if it already carries the process or action name, such as a
        // single map part keyed by that name, it becomes the body itself instead of being nested
        // in a same-named wrapper.
        Element single = partsElements.get(0);
        if(single.getName().equals(processOrActionName)) {
            return Optional.of(single);
        } else {
            Element bodyElement = new Element(processOrActionName);
            bodyElement.addContent(single);
            return Optional.of(bodyElement);
        }
    }

    private List<Element> createXml(String topLevelName, PropertyState state) {
        //Base case end
        Object value = state.getValue();

        // Null values are dropped, so an unset field adds no empty element to the request.
        if(value == null) {
            return Collections.emptyList();
        }

        //Recursive cases
        if (value instanceof Map) {
            Element mapElement = handleMapElement(topLevelName, (Map<String, PropertyState>) value);
            return Collections.singletonList(mapElement);
        }

        if (value instanceof List) {
            // Each list item is emitted under the same name, so three strings under "item" give
            // three sibling item elements with no enclosing element.
            return handleListElements(topLevelName, (List<PropertyState>) value);
        }

        return handleSystemTypeElement(topLevelName, value);
    }

    private Element handleMapElement(String name, Map<String,PropertyState> map) {
        Element element = new Element(name);
        List<Element> childElements = new ArrayList<>();
        for(Map.Entry<String, PropertyState> entry : map.entrySet()) {
            String typeName = entry.getKey();
            PropertyState state = entry.getValue();

            List<Element> childElement = createXml(typeName, state);
            childElements.addAll(childElement);
        }
        element.addContent(childElements);
        return element;
    }

    private List<Element> handleListElements(String topLevelName, List<PropertyState> list) {
        List<Element> elements = new ArrayList<>();
        for(PropertyState p : list) {
            List<Element> element = createXml(topLevelName, p);
            elements.addAll(element);
        }
        return elements;
    }

    private List<Element> handleSystemTypeElement(String name, Object value) {
        final Element element = new Element(name);
        if (value instanceof Document) {
            Document document = (Document) value;
            // The size check runs before the stream is read, so an oversized document fails
            // without being loaded into memory.
            long fileSizeAsBase64 = getFileSizeAsBase64(document.getFileSize());
            if (fileSizeAsBase64 > IMAGE_SIZE_LIMIT_20MB) {
                throw new IllegalArgumentException("This document is too big: " + fileSizeAsBase64);
            }
            try (InputStream inputStream = document.getInputStream()) {
                final byte[] src = IOUtils.toByteArray(inputStream);
                final String docInBase64 = Base64.getEncoder().encodeToString(src);
                element.setText(docInBase64); // Add the encoded data to the base64Binary element
                // The xsi prefix resolves because BluePrismSoapGenerator declares that namespace
                // on the envelope.
                Attribute attribute = new Attribute(XSI_TYPE_ATTR_NAME, XSD_BASE64BINARY_ATTR_VALUE, BluePrismSoapGenerator.XSI_NS);
                element.setAttribute(attribute);
            } catch (IOException e) {
                logger.error(e.getMessage());
                throw new UncheckedIOException(e);
            }
        } else {
            element.setText(String.valueOf(value));
        }
        return Collections.singletonList(element);
    }

    private long getFileSizeAsBase64(int unencodedLength) {
        // Base64 emits 4 characters per started 3-byte group: 10 bytes gives ceil(10 / 3) = 4
        // groups, so 16 characters.
        return (long) (Math.ceil((double) unencodedLength / 3) * 4);
    }
}
