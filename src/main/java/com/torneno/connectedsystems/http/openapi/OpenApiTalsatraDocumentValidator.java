/*
 * Two independent checks: the extension must equal "yaml" or "json" exactly, so "yml" or "JSON"
 * fail, and getSize must be at most MAX_FILE_SIZE.
 */
package com.torneno.connectedsystems.http.openapi;

import com.torneno.suiteapi.knowledge.Document;

public class OpenApiTalsatraDocumentValidator {
    private static final String YAML_EXTENSION = "yaml";
    public static final String JSON_EXTENSION = "json";
    public static final int MAX_FILE_SIZE = 10485800; // 10 MB

    public boolean isFileTypeValid(Document document) {
        final String extension = document.getExtension();
        return YAML_EXTENSION.equals(extension) ||
                JSON_EXTENSION.equals(extension);
    }

    public boolean isFileSizeValid(Document document) {
        final int fileSize = document.getSize();
        return fileSize <= MAX_FILE_SIZE;
    }
}
