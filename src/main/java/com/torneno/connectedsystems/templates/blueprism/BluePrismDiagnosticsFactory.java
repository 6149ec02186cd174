/*
 * Builds the ordered maps shown in the request and response diagnostic tabs, with every key
 * localized. The request map holds the user name, a masked password, the host URL, the endpoint
 * and the pretty-printed SOAP envelope, with base64-typed element text replaced by a localized
 * notice. The response map holds the status line and the headers, with repeated names merged. It
 * also holds the body, pretty-printed when it counts as XML and otherwise shown as received.
 */
package com.torneno.connectedsystems.templates.blueprism;

import com.torneno.connectedsystems.templates.blueprism.exceptions.BluePrismSoapFaultException;
import com.google.common.base.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.entity.ContentType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class BluePrismDiagnosticsFactory {
    /**
     * Always shown in place of the password; the password value is never read here.
     */
    public static final String ELIDED_VALUE = "**********";

    private final BluePrismLocalizer bluePrismLocalizer;

    public BluePrismDiagnosticsFactory(
        final Locale targetLocale
    ) {
        this.bluePrismLocalizer = new BluePrismLocalizer(targetLocale);
    }

    public Map<String, Object> createRequestTabDiagnostic(SoapRequestContext executeContext, Element soapRequestEnvelope) {
        // LinkedHashMap keeps insertion order, so the tab lists entries in the order they are put.
        Map<String, Object> requestDiagnostics = new LinkedHashMap<>();
        requestDiagnostics.put(bluePrismLocalizer.getText("diagnostics.username"), executeContext.getUserName());
        requestDiagnostics.put(bluePrismLocalizer.getText("diagnostics.password"), ELIDED_VALUE);
        requestDiagnostics.put(bluePrismLocalizer.getText("diagnostics.hostUrl"), executeContext.getHostUrl());
        requestDiagnostics.put(bluePrismLocalizer.getText("diagnostics.endpoint"), executeContext.getEndpoint());

        // filterOutBase64Content changes the passed element in place and returns the same object,
        // so the caller's envelope also loses its base64 text after this call.
        soapRequestEnvelope = filterOutBase64Content(soapRequestEnvelope);
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        String soapRequest = xmlOutputter.outputString(soapRequestEnvelope);
        requestDiagnostics.put(bluePrismLocalizer.getText("diagnostics.request"), soapRequest);

        return requestDiagnostics;
    }

    public Map<String, Object> createResponseTabDiagnostic(BluePrismResponse responseResult) {
        Map<String, Object> responseMap = new LinkedHashMap<>();
        responseMap.put(bluePrismLocalizer.getText("diagnostics.httpStatusLine"), responseResult.getStatusLine());
        // Headers go in after the status line and before the raw body, which keeps that order in
        // the tab.
        responseMap.putAll(getResponseHeadersAsMap(responseResult.getAllHeaders()));
        responseMap.put(bluePrismLocalizer.getText("diagnostics.rawResponse"), getPrettyPrintEntityString(responseResult));
        return responseMap;
    }

    /**
     * Null or empty bodies give "". Bodies that are not XML are returned unchanged. XML is
     * reparsed and pretty-printed, and a parse failure becomes an IllegalStateException.
     */
    private String getPrettyPrintEntityString(BluePrismResponse response) {
        String entityString = response.getEntityString();
        if (Strings.isNullOrEmpty(entityString)) {
            return "";
        }
        if (!isXmlResponse(response)) {
            return entityString;
        }

        try {
            SAXBuilder saxBuilder = new SAXBuilder();
            saxBuilder.setIgnoringBoundaryWhitespace(true);
            // Do not resolve external entities or DTDs from the response
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            ContentType responseContentType = response.getContentType();
            // The string is encoded back to bytes with the charset from the response content type
            // before parsing.
            Document document = saxBuilder.build(new ByteArrayInputStream(entityString.getBytes(responseContentType.getCharset())));
            XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
            return xmlOutputter.outputString(document.getRootElement());
        } catch (JDOMException | IOException e) {
            throw new IllegalStateException("Unable to pretty print element");
        }
    }

    //This checks if the response is either successful or an appropriate error to derive outputs for
    private boolean isXmlResponse(BluePrismResponse response) {
        //If there are no errors then it was a successful call
        return !response.isError() || response.getException() instanceof BluePrismSoapFaultException;
    }

    /**
     * Walks the tree depth-first. Any element whose xsi:type equals the base64Binary value has its
     * text replaced by a localized message, and its children are still visited.
     */
    private Element filterOutBase64Content(Element soap) {
        if (BluePrismSoapBodyGenerator.XSD_BASE64BINARY_ATTR_VALUE.equals(soap.getAttributeValue("type", BluePrismSoapGenerator.XSI_NS))) {
            soap.setText(bluePrismLocalizer.getText("diagnostics.error.base64Message"));
        }
        for (Iterator<Element> itr = soap.getChildren().iterator(); itr.hasNext(); ) {
            Element child = itr.next();
            filterOutBase64Content(child);
        }
        return soap;
    }

    /**
     * A null header array yields an empty map.
     */
    private Map<String, String> getResponseHeadersAsMap(Header[] headers) {
        if (headers == null) {
            return Collections.emptyMap();
        }

        // NOTE: We need to use a LinkedHashMap to maintain header ordering
        Map<String, String> map = new LinkedHashMap<>();
        for (Header header : headers) {
            String headerKey = header.getName();
            String headerValue = header.getValue();

            // Repeated header names are merged in arrival order: two Set-Cookie values "a=1" and
            // "b=2" become "a=1, b=2". Names are matched case-sensitively, so "Accept" and
            // "accept" stay separate entries.
            String headerValueInMap = map.get(headerKey);
            if (headerValueInMap == null) {
                map.put(headerKey, headerValue);
            } else {
                map.put(headerKey, String.format("%s, %s", headerValueInMap, headerValue));
            }
        }
        return map;
    }
}
