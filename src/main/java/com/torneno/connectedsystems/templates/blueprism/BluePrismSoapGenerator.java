/*
 * Builds the full SOAP 1.1 envelope for a request: an Envelope in the soapenv namespace with an
 * empty Header and a Body whose content comes from BluePrismSoapBodyGenerator.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.PropertyState;

import java.util.Map;
import java.util.Optional;

import org.jdom2.Element;
import org.jdom2.Namespace;

public class BluePrismSoapGenerator {
    public static final String ENVELOPE_ELEMENT_NAME = "Envelope";
    public static final String HEADER_ELEMENT_NAME = "Header";
    public static final String BODY_ELEMENT_NAME = "Body";
    public static final String FAULT_ELEMENT_NAME = "Fault";

    private final BluePrismSoapBodyGenerator soapBodyGenerator;

    static final Namespace SOAP_NS = Namespace.getNamespace("soapenv", "http://schemas.xmlsoap.org/soap/envelope/");
    static final Namespace XSD_NS = Namespace.getNamespace("xsd", "http://www.w3.org/2001/XMLSchema");
    /**
     * Declared on the envelope in createSoapEnvelope, and used by the body generator for xsi:type
     * on base64 document elements.
     */
    static final Namespace XSI_NS = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

    public BluePrismSoapGenerator() {
        this.soapBodyGenerator = new BluePrismSoapBodyGenerator();
    }

    /**
     * Accepts a body generator so a different one can be supplied in place of the default.
     */
    public BluePrismSoapGenerator(BluePrismSoapBodyGenerator soapBodyGenerator) {
        this.soapBodyGenerator = soapBodyGenerator;
    }

    public Element createSoapEnvelope(Map<String, PropertyState> parts, String processName) {
        Element envelope = new Element(ENVELOPE_ELEMENT_NAME, SOAP_NS);
        // Declaring xsd and xsi on the root lets descendant attributes such as xsi:type with the
        // value xsd:base64Binary use these prefixes.
        envelope.addNamespaceDeclaration(XSD_NS);
        envelope.addNamespaceDeclaration(XSI_NS);

        Element header = new Element(HEADER_ELEMENT_NAME, SOAP_NS);
        Element body = constructBodyElement(parts, processName);

        envelope.addContent(header);
        envelope.addContent(body);

        return envelope;
    }

    private Element constructBodyElement(Map<String, PropertyState> parts, String processName) {
        Element body = new Element(BODY_ELEMENT_NAME, SOAP_NS);
        Optional<Element> bodyContent = soapBodyGenerator.createSoapBody(parts, processName);
        // An empty Optional leaves the Body element with no children.
        bodyContent.ifPresent(body::addContent);
        return body;
    }

}
