package com.torneno.connectedsystems.http.converter.bodyparsing.document;

/**
 * Where a document sits in a response body and the file name it is saved under.
 */
public class DocumentConfig {
    private final String filename;
    private final String location;

    public DocumentConfig(String filename, String location) {
        this.filename = filename;
        this.location = location;
    }

    public String getFilename() {
        return filename;
    }

    public String getLocation() {
        return location;
    }
}
