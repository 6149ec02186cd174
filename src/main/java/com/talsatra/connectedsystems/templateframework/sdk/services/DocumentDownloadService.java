package com.talsatra.connectedsystems.templateframework.sdk.services;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;

import java.io.InputStream;

/**
 * Saves content received by an integration as a document in the platform's content store.
 */
@FunctionalInterface
public interface DocumentDownloadService {

    /**
     * @param content  the content of the new document
     * @param folderId the folder to create the document in
     * @param filename the file name, with its extension
     * @return the saved document
     */
    Document downloadDocument(InputStream content, Long folderId, String filename);
}
