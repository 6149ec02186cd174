/*
 * An unchecked exception tagged with one of two types, each mapped to a string key. Only content
 * errors carry a document id.
 */
package com.torneno.connectedsystems.contracts;

public final class DocumentServiceException extends RuntimeException {

  public enum Type {
    CONTENT_ERROR("documentContentException"),
    BAD_TYPE_ERROR("documentTypeException");

    String key;

    Type(String key) {
      this.key = key;
    }

    public String getKey() {
      return key;
    }
  }

  private final Long documentId;
  private final Type exceptionType;

  /**
   * Leaves documentId null, so getDocumentId returns null for bad-type errors.
   */
  private DocumentServiceException(Type exceptionType) {
    this(exceptionType, null);
  }

  private DocumentServiceException(Type exceptionType, Long documentId) {
    this.exceptionType = exceptionType;
    this.documentId = documentId;
  }

  public static DocumentServiceException badTypeException() {
    return new DocumentServiceException(Type.BAD_TYPE_ERROR);
  }

  /**
   * The id is stored exactly as given, so it may be null.
   */
  public static DocumentServiceException contentException(Long documentId) {
    return new DocumentServiceException(Type.CONTENT_ERROR, documentId);
  }

  public Long getDocumentId() {
    return documentId;
  }

  public Type getExceptionType() {
    return exceptionType;
  }

}
