/*
 * Reads a WSDL document and produces LocalTypeDescriptors describing request types. parseTypes
 * first turns each child of the wsdl:types schema into a descriptor whose properties are the
 * elements of its sequence, then adds one descriptor per wsdl:message that has typed parts. Every
 * element becomes a PropertyDescriptor through PropertyDescriptorFactory, with the action passed
 * along and the element's name used as both key and label.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Identifies all the needed complex multidimensional type elements and converts them to a flattened
 * LocalTypeDescriptor with a list of single type PropertyDescriptors
 */
public class BluePrismTypeParser {

    private static final String TYPES_TAG = "types";
    private static final String SCHEMA_TAG = "schema";
    private static final String COMPLEX_TYPE_TAG = "complexType";
    private static final String SEQUENCE_TAG = "sequence";
    private static final String ELEMENT_TAG = "element";
    private static final String NAME_ATTR = "name";
    private static final String TYPE_ATTR = "type";
    private static final Namespace WSDL_NAMESPACE = Namespace.getNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
    /**
     * JDOM matches child elements by namespace URI, so this prefix need not match the prefix used
     * in the WSDL itself.
     */
    private static final Namespace XML_NAMESPACE = Namespace.getNamespace("s", "http://www.w3.org/2001/XMLSchema");
    private final PropertyDescriptorFactory propertyDescriptorFactory;

    public BluePrismTypeParser() {
        this.propertyDescriptorFactory = new PropertyDescriptorFactory();
    }

    public List<LocalTypeDescriptor> parseTypes(Document requestWsdlDefinition, String action) {
        List<LocalTypeDescriptor> localTypeDescriptors = new ArrayList<>();
        List<Element> typeElements = getTypeNodesFromSchema(requestWsdlDefinition);
        List<Element> messageElements = getMessageElements(requestWsdlDefinition);

        // Schema types are added before message types, so descriptor order follows the schema and
        // then the messages.
        for (Element complexType : typeElements) {
            String localTypeName = getNameAttribute(complexType);
            List<Element> elements = getListOfElements(complexType);
            List<PropertyDescriptor> propertyDescriptors = convertElementsToPropertyDescriptors(elements, action);
            LocalTypeDescriptor localTypeDescriptor = LocalTypeDescriptor.builder()
                    .name(localTypeName)
                    .properties(propertyDescriptors)
                    .build();
            localTypeDescriptors.add(localTypeDescriptor);
        }

        addMessageElementsToLocalTypeDescriptorsList(localTypeDescriptors, messageElements, action);

        return localTypeDescriptors;
    }

    private void addMessageElementsToLocalTypeDescriptorsList(List<LocalTypeDescriptor> localTypeDescriptors, List<Element> messageElements, String action) {
        for (Element messageNode : messageElements) {
            String localTypeName = getNameAttribute(messageNode);
            // Only message children with a type attribute become properties; parts declared
            // through another attribute are left out, and a message left with none adds no
            // descriptor.
            List<Element> parts = messageNode.getChildren().stream().filter(v -> v.getAttributeValue(TYPE_ATTR) != null).collect(Collectors.toList());
            if(!parts.isEmpty()) {
                List<PropertyDescriptor> propertyDescriptors = convertElementsToPropertyDescriptors(parts, action);
                LocalTypeDescriptor localTypeDescriptor = LocalTypeDescriptor.builder()
                        .name(localTypeName)
                        .properties(propertyDescriptors)
                        .build();
                localTypeDescriptors.add(localTypeDescriptor);
            }
        }
    }

    /**
     * A top-level schema element is unwrapped to its inline complexType first; the result must
     * contain a sequence, whose child element tags become the properties.
     */
    private List<Element> getListOfElements(Element complexType) {
        complexType = retrieveComplexTypeElement(complexType);
        Element sequence = complexType.getChild(SEQUENCE_TAG, XML_NAMESPACE);
        return sequence.getChildren(ELEMENT_TAG, XML_NAMESPACE);
    }

    private List<PropertyDescriptor> convertElementsToPropertyDescriptors(List<Element> elements, String action) {
        List<PropertyDescriptor> propertyDescriptors = new ArrayList<>();
        for (Element element : elements) {
            // The factory chooses the builder from the element and action; key and label are then
            // both set to the element's name attribute.
            PropertyDescriptorBuilder propertyDescriptorBuilder = propertyDescriptorFactory.getPropertyDescriptor(element, action);
            String name = getNameAttribute(element);
            PropertyDescriptor propertyDescriptor = propertyDescriptorBuilder.key(name).label(name).build();
            propertyDescriptors.add(propertyDescriptor);
        }
        return propertyDescriptors;
    }

    private Element retrieveComplexTypeElement(Element element) {
        // Element declarations are unwrapped to their inline complexType child; any other node,
        // such as a complexType, is returned unchanged.
        if (ELEMENT_TAG.equals(element.getName())) {
            return element.getChild(COMPLEX_TYPE_TAG, XML_NAMESPACE);
        }
        return element;
    }

    private List<Element> getTypeNodesFromSchema(Document requestWsdlDefinition) {
        Element rootElement = requestWsdlDefinition.getRootElement();
        Element types = rootElement.getChild(TYPES_TAG, WSDL_NAMESPACE);

        if (types != null) {
            // When a types section is present it must contain a schema child; all of that schema's
            // children are returned, whatever their tag.
            Element schema = types.getChild(SCHEMA_TAG, XML_NAMESPACE);
            return schema.getChildren();
        }

        // If not found, return an empty list
        return new ArrayList<>();
    }

    private List<Element> getMessageElements(Document requestWsdlDefinition) {
        Element rootElement = requestWsdlDefinition.getRootElement();
        // Messages are direct children of the WSDL root in the wsdl namespace.
        return rootElement.getChildren("message", WSDL_NAMESPACE);
    }

    private String getNameAttribute(Element complexType) {
        // Returns null when the element has no name attribute.
        return complexType.getAttributeValue(NAME_ATTR);
    }

}
