/*
 * Saves an incoming stream as a document through DocumentService, deactivates the new document
 * straight away, closes the stream, and records the document's id. The ids gathered by one
 * instance can be read back as a read-only view through getDownloadedDocumentIds.
 */
package com.torneno.connectedsystems.templateframework.services;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;
import com.talsatra.connectedsystems.templateframework.sdk.services.DocumentDownloadService;
import com.torneno.connectedsystems.contracts.DocumentService;
import com.torneno.connectedsystems.contracts.UnsavedDocument;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class DocumentDownloadServiceImpl implements DocumentDownloadService {

    private final DocumentService documentService;
    /**
     * Holds the id of each document saved by this instance; it only grows and is never cleared
     * here.
     */
    private final Set<Integer> downloadedDocumentIds;

    public DocumentDownloadServiceImpl(final DocumentService documentService) {
        this.documentService = documentService;
        this.downloadedDocumentIds = new HashSet<>();
    }

    @Override
    public Document downloadDocument(final InputStream content, final Long folderId, final String filename) {
        final UnsavedDocument unsavedDocument =
                new UnsavedDocument(content, folderId, filename);
        final Document document;
        try {
            document = documentService.saveDocument(unsavedDocument);
            documentService.deactivateDocuments(Collections.singletonList(document.getId()));
        } catch (RuntimeException | Error e) {
            try {
                content.close();
            } catch (IOException suppressed) {
                e.addSuppressed(suppressed);
            }
            throw e;
        }
        try {
            content.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            // This runs in finally, so the id is recorded even when closing the stream throws,
            // because the document was already saved and deactivated by then.
            downloadedDocumentIds.add(document.getId());
        }
        return document;
    }

    public Set<Integer> getDownloadedDocumentIds() {
        // The view cannot be modified through, but it reflects ids added later by this instance.
        return Collections.unmodifiableSet(downloadedDocumentIds);
    }
}
