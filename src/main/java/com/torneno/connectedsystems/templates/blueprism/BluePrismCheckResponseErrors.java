package com.torneno.connectedsystems.templates.blueprism;

import com.torneno.connectedsystems.templates.blueprism.exceptions.BluePrismHttpException;
import com.torneno.connectedsystems.templates.blueprism.exceptions.BluePrismSoapFaultException;

import java.io.IOException;
import java.io.StringReader;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * Static helpers that turn a non-200 status or a SOAP fault into typed exceptions; the private
 * constructor prevents instances.
 */
public final class BluePrismCheckResponseErrors {

    private BluePrismCheckResponseErrors() {

    }

    /**
     * Checks if the response code is 200.
     * If there are any http errors this method will throw a BluePrismHttpException
     * @param httpResponse the http response
     *
     * @throws BluePrismHttpException if there are any http errors
     */
    public static void checkForHttpErrors(HttpResponse httpResponse) throws BluePrismHttpException {
        StatusLine statusLine = httpResponse.getStatusLine();
        // Only exactly 200 passes; any other code, including other 2xx codes such as 204, raises
        // the exception.
        if (statusLine.getStatusCode() != 200) {
            throw BluePrismHttpException.create(httpResponse);
        }
    }

    /**
     * Checks if there are any soap fault errors in the soap response.
     * If there are any soap fault errors this method will throw a BluePrismSoapFaultException
     * @param entityString string representation of the http response
     *
     * @throws BluePrismSoapFaultException if there are any soap fault errors
     */
    public static void checkForSoapFaultErrors(String entityString) throws BluePrismSoapFaultException, JDOMException, IOException {
        SAXBuilder saxBuilder = new SAXBuilder();
        // Do not resolve external entities or DTDs from the response
        saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        Document soapResponse = saxBuilder.build(new StringReader(entityString));
        // The response must have a Body element in the SOAP envelope namespace; elements are
        // matched by namespace, not by prefix.
        Element body = soapResponse.getRootElement().getChild("Body", BluePrismSoapGenerator.SOAP_NS);

        Element fault = body.getChild("Fault", BluePrismSoapGenerator.SOAP_NS);
        if (fault != null) {
            // The faultstring text becomes the exception message; a response without a Fault
            // returns normally. SOAP 1.1 leaves faultstring unqualified.
            String errorMessage = fault.getChild("faultstring").getText();
            throw new BluePrismSoapFaultException(errorMessage);
        }
    }
}
