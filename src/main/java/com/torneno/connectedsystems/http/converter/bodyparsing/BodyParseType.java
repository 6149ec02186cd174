/*
 * Lists the options for parsing an HTTP response body. Each carries a string value, and apart from
 * DEFAULT that value is a MIME type taken from the HTTP client's ContentType constants.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing;

import org.apache.http.entity.ContentType;

/**
 * An enum that contains the types for parsing a HTTP response body.
 */
public enum BodyParseType {
    DEFAULT("default"),
    JSON(ContentType.APPLICATION_JSON.getMimeType()),
    JSON19_3(ContentType.APPLICATION_JSON.getMimeType() + "+19.3"),
    XML(ContentType.APPLICATION_XML.getMimeType()),
    BINARY(ContentType.APPLICATION_OCTET_STREAM.getMimeType()),
    TEXT(ContentType.TEXT_PLAIN.getMimeType()),
    ;

    private final String value;

    BodyParseType(String value) {
        this.value = value;
    }

    /**
     * JSON and JSON19_3 return the same MIME type except for the "+19.3" suffix.
     */
    public String getValue() {
        return this.value;
    }


}
