// Stand-in for the platform's document-writing library: writes documents into the content store,
// within the config's byte limit, and can take back what it wrote.
package com.torneno.documentwriting;

import com.torneno.documentwriting.exceptions.ContentTooLargeException;
import com.torneno.documentwriting.exceptions.DocumentStorageException;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentOutputStream;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

abstract class AbstractDocumentWriter {
  protected final ContentService contentService;
  protected final DocumentWriterConfig config;
  private final List<Long> written = new ArrayList<>();
  private ContentOutputStream out;
  private long currentId;
  private long currentBytes;

  AbstractDocumentWriter(ContentService contentService, DocumentWriterConfig config) {
    this.contentService = contentService;
    this.config = config;
  }

  protected void open(String basename, String extension) throws IOException {
    String name = basename == null || basename.trim().isEmpty() ? config.getDefaultDocName() : basename;
    Document document = new Document(config.getDocFolder(), name, extension == null ? "" : extension);
    try {
      out = contentService.upload(document, ContentConstants.UNIQUE_NONE);
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new DocumentStorageException(e.getMessage(), e);
    }
    currentId = out.getContentId();
    currentBytes = 0;
    written.add(currentId);
  }

  protected void writeBytes(byte[] bytes, int off, int len) throws IOException {
    if (out == null) {
      throw new IOException("No document is open");
    }
    if (len > config.getBytesRemaining()) {
      throw new ContentTooLargeException("The documents are larger than the limit of " + config.getBytesLimit() + " bytes");
    }
    out.write(bytes, off, len);
    config.consume(len);
    currentBytes += len;
  }

  protected void finish() throws IOException {
    if (out != null) {
      out.close();
      out = null;
      config.getDocumentIds().add(currentId);
    }
  }

  public long getCurrentId() {
    return currentId;
  }

  public long getByteCount() {
    return currentBytes;
  }

  /** Deletes the document being written (or last written). */
  public void rollbackCurrent() {
    if (currentId == 0) {
      return;
    }
    discard(currentId);
    config.restore(currentBytes);
    currentBytes = 0;
  }

  /** Deletes every document this writer wrote. */
  public void rollback() {
    for (Long id : new ArrayList<>(written)) {
      discard(id);
    }
  }

  private void discard(long id) {
    if (out != null && id == currentId) {
      try {
        out.close();
      } catch (IOException ignored) {
        // the document is deleted below
      }
      out = null;
    }
    try {
      contentService.delete(id, true);
    } catch (Exception ignored) {
      // already gone
    }
    written.remove(Long.valueOf(id));
    config.getDocumentIds().remove(Long.valueOf(id));
  }
}
