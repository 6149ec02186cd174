/*
 * Reads a parsed WSDL document to list its operations as choices and to build one property
 * descriptor per input part of an operation. Every lookup starts at the root element and goes
 * through the first portType. Each operation's input element names a message, the message's name
 * prefix is stripped, and the matching message element's part children are turned into descriptors
 * by PropertyDescriptorFactory. A process uses the first operation with no action name, while an
 * action is found by operation name.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Choice;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptorBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class BluePrismPartMapper {
    public static final String PORT_TYPE_TAG = "portType";
    public static final String OPERATION_TAG = "operation";
    public static final String INPUT_TAG = "input";
    public static final String MESSAGE_TAG = "message";
    public static final String PART_TAG = "part";
    /**
     * All WSDL lookups match by this namespace URI. Elements in another namespace are not found.
     */
    private static final Namespace WSDL_NAMESPACE = Namespace.getNamespace("wsdl", "http://schemas.xmlsoap.org/wsdl/");
    public  static final String MESSAGE_ATTR = "message";
    public static final String NAME_ATTR = "name";

    private PropertyDescriptorFactory propertyDescriptorFactory;

    public BluePrismPartMapper() {
        this.propertyDescriptorFactory = new PropertyDescriptorFactory();
    }

    /**
     * Each choice uses the operation's name attribute as both its label and its value.
     */
    public List<Choice> getOperationsAsChoices(Document definition) {
        List<Element> operations = getOperations(definition);

        return operations
                .stream()
                .map(e -> Choice.builder().name(e.getAttributeValue(NAME_ATTR)).value(e.getAttributeValue(NAME_ATTR)).build())
                .collect(Collectors.toList());
    }

    private List<Element> getOperations(Document definition) {
        Element rootElement = definition.getRootElement();
        // Only the first portType under the root is read.
        Element portType = rootElement.getChild(PORT_TYPE_TAG, WSDL_NAMESPACE);
        return portType.getChildren(OPERATION_TAG, WSDL_NAMESPACE);
    }

    /**
     * A process is taken to be the first operation. Null is passed as the action to each part's
     * descriptor.
     */
    public List<PropertyDescriptor> getPropertyDescriptorsForProcess(Document definition) {
        Element operation = getOperation(definition);
        return getPropertyDescriptors(definition, operation, null);
    }

    public List<PropertyDescriptor> getPropertyDescriptorsForAction(Document definition, String action) {
        List<Element> operations = getOperations(definition);
        Element operation = operations
                .stream()
                .filter(e -> action.equals(e.getAttributeValue(NAME_ATTR)))
                .findFirst()
                .get();
        return getPropertyDescriptors(definition, operation, action);

    }

    private List<PropertyDescriptor> getPropertyDescriptors(Document definition, Element operation, String action) {
        List<PropertyDescriptor> propertyDescriptors = new ArrayList<>();
        List<Element> parts = getPartsForOperation(definition, operation);

        for (Element part : parts) {
            PropertyDescriptorBuilder propertyDescriptorBuilder = propertyDescriptorFactory.getPropertyDescriptor(part, action);
            propertyDescriptors.add(propertyDescriptorBuilder.build());
        }
        return propertyDescriptors;
    }

    private List<Element> getPartsForOperation(Document definition, Element operation) {
        Element input = operation.getChild(INPUT_TAG, WSDL_NAMESPACE);
        String qualifiedMessageName = input.getAttributeValue(MESSAGE_ATTR);
        // Drops everything up to the first colon: "tns:RunRequest" becomes "RunRequest". With no
        // colon, indexOf gives -1, so the substring starts at 0 and the name is unchanged.
        String messageName = getUnqualifiedName(qualifiedMessageName);
        Element rootElement = definition.getRootElement();
        Element message = getMessage(rootElement, messageName);

        return message.getChildren(PART_TAG, WSDL_NAMESPACE);
    }

    private Element getMessage(Element rootElement, String messageName) {

        List<Element> children = rootElement.getChildren(MESSAGE_TAG, WSDL_NAMESPACE);
        // The first message whose name matches wins. get() throws NoSuchElementException when none
        // matches.
        Optional<Element> message = children.stream().filter(e -> messageName.equals(e.getAttributeValue(NAME_ATTR))).findFirst();
        return message.get();
    }

    private Element getOperation(Document definition) {
        Element rootElement = definition.getRootElement();
        Element portType = rootElement.getChild(PORT_TYPE_TAG, WSDL_NAMESPACE);
        return portType.getChild(OPERATION_TAG, WSDL_NAMESPACE);
    }

    private String getUnqualifiedName(String qualifiedName) {
        return qualifiedName.substring(qualifiedName.indexOf(':')+1);
    }
}
