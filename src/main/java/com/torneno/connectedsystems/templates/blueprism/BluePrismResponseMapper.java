package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.LocalTypeDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyDescriptor;
import com.talsatra.connectedsystems.templateframework.sdk.configuration.TypeReference;
import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.Namespace;

/**
 * Maps a SOAP response body into nested maps using the operation's local type descriptors. Leaf
 * values are kept as strings.
 */
public class BluePrismResponseMapper {

    private static final Namespace SOAP_NS = Namespace.getNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
    /**
     * Set at the start of every mapResponse call and read by all the helpers below.
     */
    private Map<String, LocalTypeDescriptor> types;

    public Map<String, Object> mapResponse(Element rootElement, Map<String, LocalTypeDescriptor> types) {
        this.types = types;
        // Body is looked up in the SOAP 1.1 envelope namespace only.
        Element body = rootElement.getChild("Body", SOAP_NS);
        List<Element> content = body.getChildren();
        // An empty Body fails here as well, not only one with several children.
        if (content.size() != 1) {
            throw new IllegalStateException("Malformed SOAP response. There were multiple elements in the soap:Body response");
        }
        String topLevelTypeName = content.get(0).getName();
        // The WSDL doesn't directly specify the output type of an action but it returns a element with a name and then a -Response
        // suffix.
        LocalTypeDescriptor localTypeDescriptor = getTopLevelTypeDescriptor(types, topLevelTypeName);
        // An unknown response type yields null rather than an empty map.
        if (localTypeDescriptor == null) {
            return null;
        }
        Object topLevel = mapAnyElement(content.get(0), TypeReference.from(localTypeDescriptor));

        return (Map<String, Object>) topLevel;
    }

    /**
     * The list check must come first, because list wrapper types are also keys in types and would
     * otherwise be mapped as complex types.
     */
    private Object mapAnyElement(Element currentElement, TypeReference typeReference) {
        if (isList(typeReference)) {
            return mapList(currentElement, typeReference);
        } else if (types.containsKey(typeReference.getUnqualifiedTypeName())) {
            return mapXmlComplexType(currentElement, typeReference);
        } else {
            return mapPrimitive(currentElement);
        }
    }

    /**
     * For example, a type whose only property is item of type List<X> is a wrapper, while a single
     * non-list property is mapped as a complex type. Non-local types are never lists.
     */
    private boolean isList(TypeReference typeReference) {
        // If you think about lists in XML as the user has a feel for them, they are elements that get repeated over and over again in
        // the XML with the same element name. Internally, the typeReference type of them is a map with an Element mapped to another map that only contains 1
        // key-value pair where the key is the element name itself and the value is the type descriptor which knows
        // the internal type of the list.
        if (typeReference.isLocalType()) {
            LocalTypeDescriptor localTypeDescriptor = types.get(typeReference.getUnqualifiedTypeName());
            if (localTypeDescriptor.getProperties().size() == 1) {
                PropertyDescriptor firstTypeDescriptor = localTypeDescriptor.getProperties().get(0);
                TypeReference innerPropertyDescriptorTypeRef = firstTypeDescriptor.getTypeRef();
                return innerPropertyDescriptorTypeRef.isListType();
            }
        }
        return false;
    }

    private Map<String, Object> mapList(Element currentElement, TypeReference typeReference) {
        Map<String, Object> mapContainingListOutput = new HashMap<>();
        LocalTypeDescriptor localTypeDescriptor = types.get(typeReference.getUnqualifiedTypeName());
        PropertyDescriptor firstTypeDescriptor = localTypeDescriptor.getProperties().get(0);
        TypeReference innerPropertyDescriptorTypeRef = firstTypeDescriptor.getTypeRef();
        Namespace namespace = currentElement.getNamespace();
        // Repeated children are matched only in the wrapper element's own namespace, with no
        // unqualified fallback.
        List<Element> children = currentElement.getChildren(firstTypeDescriptor.getKey(), namespace);

        List<Object> value = mapListOfElements(children, innerPropertyDescriptorTypeRef.getListItemType());
        // Only add the list to the output if there are matching children; otherwise an empty map is returned.
        if (!children.isEmpty()) {
            mapContainingListOutput.put(firstTypeDescriptor.getKey(), value);
        }
        return mapContainingListOutput;
    }

    private List<Object> mapListOfElements(List<Element> listElement, TypeReference typeName) {
        List<Object> list = new ArrayList<>();
        for (Element e : listElement) {
            Object value = mapAnyElement(e, typeName);
            list.add(value);
        }
        return list;
    }

    /**
     * Every property key appears in the result. Absent or repeated children map to null.
     */
    private Map<String, Object> mapXmlComplexType(Element currentElement, TypeReference typeReference) {
        LocalTypeDescriptor currentLocalTypeDescriptor = types.get(typeReference.getUnqualifiedTypeName());
        Map<String, Object> currentElementMap = new HashMap<>();

        for (PropertyDescriptor propertyDescriptor : currentLocalTypeDescriptor.getProperties()) {
            TypeReference propertyDescriptorTypeRef = propertyDescriptor.getTypeRef();
            List<Element> children = getChildrenElements(currentElement, propertyDescriptor);

            Object value = null;
            int numberOfChildren = children.size();
            if (numberOfChildren == 1) {
                value = mapAnyElement(children.get(0), propertyDescriptorTypeRef);
            }
            //There shouldn't be a case where there are multiple children under an element, but if there is, it is not valid XML,
            //since that would result in more than one key:value pair under an xml element
            currentElementMap.put(propertyDescriptor.getKey(), value);

        }
        return currentElementMap;
    }

    private List<Element> getChildrenElements(Element currentElement, PropertyDescriptor propertyDescriptor) {
        // Unqualified children take precedence over those in the parent's namespace.
        List<Element> children = currentElement.getChildren(propertyDescriptor.getKey());
        //If it had no children with the correct property name, we should look for children with the same property name and namespace.
        if (children.isEmpty()) {
            Namespace namespace = currentElement.getNamespace();
            children = currentElement.getChildren(propertyDescriptor.getKey(), namespace);
        }
        return children;
    }

    private Object mapPrimitive(Element systemElt) {
        // Null or empty text becomes null. Whitespace-only text is returned unchanged.
        if (Strings.isNullOrEmpty(systemElt.getText())) {
            return null;
        }
        return systemElt.getText();
    }

    /**
     * The exact element name is tried first, then the name plus "Response". For example, element X
     * tries X and then XResponse.
     */
    private LocalTypeDescriptor getTopLevelTypeDescriptor(Map<String, LocalTypeDescriptor> types, String topLevelTypeName) {
        LocalTypeDescriptor topLevelTypeDescriptor = types.get(topLevelTypeName);
        if (topLevelTypeDescriptor == null) {
            topLevelTypeDescriptor = types.get(topLevelTypeName + "Response");
        }
        return topLevelTypeDescriptor;
    }
}
