package com.talsatra.connectedsystems.templateframework.sdk.services.exceptions;

/**
 * Thrown when a document received by an integration cannot be saved; the cause is the storage
 * error.
 */
public class DocumentDownloadException extends RuntimeException {

    private final String filename;
    private final Long folderId;

    public DocumentDownloadException(Throwable cause, String filename, Long folderId) {
        super(cause);
        this.filename = filename;
        this.folderId = folderId;
    }

    public String getFilename() {
        return filename;
    }

    public Long getFolderId() {
        return folderId;
    }
}
