/*
 * Holds a boxed index and a filename as final fields; DocumentTokens keys these pairs by qualified
 * path name and reads back only the filename.
 */
package com.torneno.connectedsystems.http.converter.bodyparsing.document;

/**
 * Object for storing both the index and filename
 */
public class IndexFilenamePair {
    private final Integer index;
    private final String filename;

    public IndexFilenamePair(Integer index, String filename) {
        this.index = index;
        this.filename = filename;
    }

    public Integer getIndex() {
        return index;
    }

    public String getFilename() {
        return filename;
    }
}
