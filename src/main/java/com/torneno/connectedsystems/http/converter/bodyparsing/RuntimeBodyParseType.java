package com.torneno.connectedsystems.http.converter.bodyparsing;

/**
 * Defines the runtime types for parsing a response body.
 */
public enum RuntimeBodyParseType {
    /**
     * Use the data in its raw form.
     */
    RAW(false),

    /**
     * Attempt to parse the data as a json object.
     */
    JSON(false),

    /**
     * Attempt to parse the data as a json object.
     * This flag also indicates that documents may be created based on the document configs.
     */
    JSON_WITH_DOCS(true),

    /**
     * Attempt to use the data as a binary blob of data.
     */
    BINARY(true),

    /**
     * Attempt to parse the data as a json object using the 19.3 rules.
     */
    JSON_19_3(false),

    /**
     * Attempt to parse the data as a json object using the 19.3 rules.
     * This flag also indicates that documents may be created based on the document configs.
     */
    JSON_WITH_DOCS_19_3(true);

    /**
     * True for JSON_WITH_DOCS, BINARY and JSON_WITH_DOCS_19_3. The 19.3 variants are separate
     * constants, so their names never equal the plain JSON names.
     */
    private final boolean receiveDocs;

    RuntimeBodyParseType(boolean receiveDocs) {
        this.receiveDocs = receiveDocs;
    }

    /**
     * @return whether this parser writes documents.
     */
    public boolean doesReceiveDocs() {
        return receiveDocs;
    }
}
