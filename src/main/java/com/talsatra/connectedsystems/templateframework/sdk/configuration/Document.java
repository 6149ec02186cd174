package com.talsatra.connectedsystems.templateframework.sdk.configuration;

import java.io.InputStream;

/**
 * A document in the platform's content store, as a template sees it: its id, content and file
 * details. A document made from an id alone stands for a designer's document input.
 */
public final class Document {

  private static final Document EMPTY_DOCUMENT = new Document(null);

  private final Integer id;
  private final InputStream inputStream;
  private final String extension;
  private final String fileName;
  private final Integer fileSize;
  private final Long folderId;

  public Document(Integer id) {
    this(id, null, null, null, null, null);
  }

  public Document(Integer id, InputStream inputStream, String extension, String fileName, Integer fileSize, Long folderId) {
    this.id = id;
    this.inputStream = inputStream;
    this.extension = extension;
    this.fileName = fileName;
    this.fileSize = fileSize;
    this.folderId = folderId;
  }

  /**
   * @return the one document that stands for "no document"
   */
  public static Document emptyDocument() {
    return EMPTY_DOCUMENT;
  }

  public Integer getId() {
    return id;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public String getExtension() {
    return extension;
  }

  public String getFileName() {
    return fileName;
  }

  public Integer getFileSize() {
    return fileSize;
  }

  public Long getFolderId() {
    return folderId;
  }
}
