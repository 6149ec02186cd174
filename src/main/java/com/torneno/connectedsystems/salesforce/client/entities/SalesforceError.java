/*
 * Jackson fills this through its setters and ignores all other properties; toString renders the
 * error as one line of text.
 */
package com.torneno.connectedsystems.salesforce.client.entities;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * One element of the JSON error array Salesforce answers a failed request with.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesforceError {
    private String message;
    private String errorCode;
    private List<String> fields;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }

    @Override
    public String toString() {
        // Example: code INVALID_FIELD, message bad and fields [Name] give "INVALID_FIELD: bad
        // [Name]". With null or empty fields, the bracket part is omitted.
        return errorCode + ": " + message + (fields == null || fields.isEmpty() ? "" : " " + fields);
    }
}
