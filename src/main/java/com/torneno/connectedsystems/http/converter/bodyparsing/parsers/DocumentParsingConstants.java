/*
 * Holds the default document name that the JSON parser hands to its Base64 document writer
 * configuration.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.parsers;

public final class DocumentParsingConstants {
    public static final String DEFAULT_DOC_NAME = "Untitled document from integration";

    private DocumentParsingConstants() { }
}
