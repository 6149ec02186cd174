// Stand-in for the platform's document-writing library: writes documents from character chunks,
// decoding Base64 as it goes when the config asks for it.
package com.torneno.documentwriting;

import com.torneno.documentwriting.exceptions.Base64DecodingException;
import com.torneno.suiteapi.content.ContentService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.io.FilenameUtils;

public class CharacterDocumentWriter extends AbstractDocumentWriter {
  private final StringBuilder pending = new StringBuilder();

  public CharacterDocumentWriter(ContentService contentService, DocumentWriterConfig config) {
    super(contentService, config);
  }

  public void createDocument(String filename) throws IOException {
    pending.setLength(0);
    String name = filename == null ? "" : filename;
    open(FilenameUtils.getBaseName(name), FilenameUtils.getExtension(name));
  }

  public void write(char[] chars, int off, int len) throws IOException {
    if (!config.isDecodeBase64()) {
      byte[] bytes = new String(chars, off, len).getBytes(StandardCharsets.UTF_8);
      writeBytes(bytes, 0, bytes.length);
      return;
    }
    for (int i = off; i < off + len; i++) {
      if (!Character.isWhitespace(chars[i])) {
        pending.append(chars[i]);
      }
    }
    int complete = pending.length() - pending.length() % 4;
    // keep the last group back: it may hold padding that only the end of the value confirms
    if (complete == pending.length() && complete > 0) {
      complete -= 4;
    }
    if (complete > 0) {
      decodeAndWrite(pending.substring(0, complete));
      pending.delete(0, complete);
    }
  }

  public void close() throws IOException {
    if (config.isDecodeBase64() && pending.length() > 0) {
      decodeAndWrite(pending.toString());
      pending.setLength(0);
    }
    finish();
  }

  @Override
  public void rollbackCurrent() {
    pending.setLength(0);
    super.rollbackCurrent();
  }

  private void decodeAndWrite(String base64) throws IOException {
    byte[] bytes;
    try {
      bytes = Base64.getDecoder().decode(base64);
    } catch (IllegalArgumentException e) {
      try {
        bytes = Base64.getUrlDecoder().decode(base64);
      } catch (IllegalArgumentException urlSafe) {
        throw new Base64DecodingException("The value is not valid Base64: " + e.getMessage(), e);
      }
    }
    writeBytes(bytes, 0, bytes.length);
  }
}
