package com.torneno.connectedsystems.templateframework.templates.google.vision;

/**
 * Thrown when a document's base64-encoded content is larger than the Vision API accepts. Sizes are
 * in bytes.
 */
public class DocumentSizeException extends Exception {

    private final long originalFileSize;
    private final long encodedFileSize;

    public DocumentSizeException(long originalFileSize, long encodedFileSize) {
        super(String.format("Encoded image of %d bytes (original %d bytes) exceeds the request limit", encodedFileSize, originalFileSize));
        this.originalFileSize = originalFileSize;
        this.encodedFileSize = encodedFileSize;
    }

    public long getOriginalFileSize() {
        return originalFileSize;
    }

    public long getEncodedFileSize() {
        return encodedFileSize;
    }
}
