// Stand-in for the platform's document-writing library: writes one document from a byte stream.
package com.torneno.documentwriting;

import com.torneno.suiteapi.content.ContentService;

import java.io.IOException;
import java.io.InputStream;

public class StreamDocumentWriter extends AbstractDocumentWriter implements AutoCloseable {

  public StreamDocumentWriter(ContentService contentService, DocumentWriterConfig config) {
    super(contentService, config);
  }

  public void createDocument(FileResolution resolution) throws IOException {
    open(resolution.getBasename(), resolution.getExtension());
  }

  public void write(InputStream input) throws IOException {
    byte[] buffer = new byte[8192];
    try {
      int n;
      while ((n = input.read(buffer)) != -1) {
        writeBytes(buffer, 0, n);
      }
      finish();
    } catch (IOException e) {
      if (config.isRollbackOnIOException()) {
        rollbackCurrent();
      }
      throw e;
    }
  }

  @Override
  public void close() throws IOException {
    finish();
  }
}
