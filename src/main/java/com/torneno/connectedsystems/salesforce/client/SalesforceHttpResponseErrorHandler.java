/*
 * Defines how an HTTP response is handled and supplies static helpers that turn a Salesforce error
 * body into text. The body is parsed as a JSON array of SalesforceError, and each error's toString
 * is joined with ", ". appendSalesforceErrorsToMessage adds that text to a caller's message and
 * returns the message unchanged when the body can't be read or parsed.
 */
package com.torneno.connectedsystems.salesforce.client;

import com.torneno.connectedsystems.salesforce.client.entities.SalesforceError;
import com.torneno.core.expr.portable.string.Strings;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.log4j.Logger;

public interface SalesforceHttpResponseErrorHandler {

    public static final int SALESFORCE_SERVER_ERROR_STATUS_CODE = 500;
    public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();
    public static final Logger LOG = Logger.getLogger(SalesforceHttpResponseErrorHandler.class);

    void handle(HttpResponse response);

    static String readErrorMessagesFromBodyToString(HttpEntity errorResponse) throws IOException {
        // Reads the entity's content stream, so the body can be consumed only once; a body that is
        // not a JSON array throws here.
        SalesforceError[] errors = OBJECT_MAPPER.readValue(errorResponse.getContent(), SalesforceError[].class);
        return Arrays.stream(errors).map(e -> e.toString()).collect(Collectors.joining(", "));
    }

    static String appendSalesforceErrorsToMessage(String message, HttpResponse response) {
        String errorMessage = message;
        try {
            String salesforceErrorMessages = readErrorMessagesFromBodyToString(response.getEntity());
            // Example: message "Query failed" with errors A and B yields "Query failed, Salesforce
            // response:A, B", with no space after the colon; an empty message yields just "A, B".
            if (!Strings.isNullOrEmpty(salesforceErrorMessages)) {
                if (!errorMessage.isEmpty()) {
                    errorMessage = errorMessage + ", Salesforce response:";
                }
                errorMessage = errorMessage + salesforceErrorMessages;
            }
        } catch (Exception e) {
            LOG.warn("Unable to parse salesforce error messages from response body.", e);
        }
        return errorMessage;
    }
}
