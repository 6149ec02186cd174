// Stand-in for the platform: what JSON conversions need: the type service.
package com.torneno.type.json;

import com.torneno.suiteapi.type.TypeService;

public class JsonContext {
  private final TypeService typeService;

  public JsonContext(TypeService typeService) {
    this.typeService = typeService;
  }

  private boolean removeNullOrEmptyFields;

  /** Whether null and empty fields are left out of JSON objects written with this context. */
  public void removeNullOrEmptyFields(boolean remove) {
    this.removeNullOrEmptyFields = remove;
  }

  public boolean isRemoveNullOrEmptyFields() {
    return removeNullOrEmptyFields;
  }

  private final String documentMarkerToken = "DOCUMENT_" + java.util.UUID.randomUUID().toString().replace("-", "");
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

  public TypeService getTypeService() {
    return typeService;
  }
}
