// Stand-in for the platform's document-writing library: how documents are written, and what was
// written (the ids of the documents and the bytes left of the limit, shared by all of them).
package com.torneno.documentwriting;

import java.util.ArrayList;
import java.util.List;

public class DocumentWriterConfig {
  private final boolean rollbackOnIOException;
  private final Long docFolder;
  private final long bytesLimit;
  private final boolean decodeBase64;
  private final String defaultDocName;
  private final List<Long> documentIds = new ArrayList<>();
  private long bytesRemaining;

  private DocumentWriterConfig(Builder b) {
    this.rollbackOnIOException = b.rollbackOnIOException;
    this.docFolder = b.docFolder;
    this.bytesLimit = b.bytesLimit;
    this.decodeBase64 = b.decodeBase64;
    this.defaultDocName = b.defaultDocName;
    this.bytesRemaining = b.bytesLimit;
  }

  public static Builder builder() {
    return new Builder();
  }

  public boolean isRollbackOnIOException() { return rollbackOnIOException; }
  public Long getDocFolder() { return docFolder; }
  public long getBytesLimit() { return bytesLimit; }
  public boolean isDecodeBase64() { return decodeBase64; }
  public String getDefaultDocName() { return defaultDocName; }

  public List<Long> getDocumentIds() {
    return documentIds;
  }

  public long getBytesRemaining() {
    return bytesRemaining;
  }

  void consume(long bytes) {
    bytesRemaining -= bytes;
  }

  void restore(long bytes) {
    bytesRemaining += bytes;
  }

  public static class Builder {
    private boolean rollbackOnIOException;
    private Long docFolder;
    private long bytesLimit = Long.MAX_VALUE;
    private boolean decodeBase64;
    private String defaultDocName;

    public Builder rollbackOnIOException(boolean v) { this.rollbackOnIOException = v; return this; }
    public Builder docFolder(Long v) { this.docFolder = v; return this; }
    public Builder bytesLimit(long v) { this.bytesLimit = v; return this; }
    public Builder decodeBase64(boolean v) { this.decodeBase64 = v; return this; }
    /** No virus scan here, and the writers keep no temporary files: these two are not kept. */
    public Builder attemptVirusScan(boolean v) { return this; }
    public Builder defaultDocName(String v) { this.defaultDocName = v; return this; }
    public Builder tempFilePrefix(String v) { return this; }

    public DocumentWriterConfig build() {
      return new DocumentWriterConfig(this);
    }
  }
}
