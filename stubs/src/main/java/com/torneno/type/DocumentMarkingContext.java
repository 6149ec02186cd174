// Stand-in for the platform: what a conversion context that writes documents into a body keeps: the
// marker text that stands for a document and how many documents it wrote.
package com.torneno.type;

import java.util.UUID;

public abstract class DocumentMarkingContext {
  private final String documentMarkerToken = "DOCUMENT_" + UUID.randomUUID().toString().replace("-", "");
  private int numberOfSerializedDocuments;

  /** The text that stands for a document in the written body, followed by ### and the document id. */
  public String getDocumentMarkerToken() {
    return documentMarkerToken;
  }

  /** How many document markers were written with this context. */
  public int getNumberOfSerializedDocuments() {
    return numberOfSerializedDocuments;
  }

  /** Counts a document marker written with this context and gives its text. */
  public String serializeDocument(long documentId) {
    numberOfSerializedDocuments++;
    return documentMarkerToken + "###" + documentId;
  }
}
