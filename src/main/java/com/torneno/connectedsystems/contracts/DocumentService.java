/*
 * Declares fetching and saving documents, bulk delete, deactivate and reactivate by id, and a
 * factory interface for getting an instance.
 */
package com.torneno.connectedsystems.contracts;

import com.talsatra.connectedsystems.templateframework.sdk.configuration.Document;

import java.util.Collection;

public interface DocumentService {
  /**
   * A document is fetched by a Long id, while the bulk methods take Integer ids.
   */
  Document getDocument(Long documentId) throws DocumentServiceException;
  Document saveDocument(UnsavedDocument document);

  void deleteDocuments (Collection<Integer> documentIdsToDelete);

  void deactivateDocuments (Collection<Integer> documentIdsToDeactivate);

  void reactivateDocuments (Collection<Integer> documentIdsToReactivate);

  @FunctionalInterface
  interface Factory {
    DocumentService get();
  }
}
