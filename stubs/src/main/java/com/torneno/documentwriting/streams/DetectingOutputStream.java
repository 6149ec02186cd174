// Stand-in for the platform's document-writing library: finds a file extension from content bytes (Tika).
package com.torneno.documentwriting.streams;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.tika.metadata.Metadata;
import org.apache.tika.mime.MediaType;
import org.apache.tika.mime.MimeTypeException;
import org.apache.tika.mime.MimeTypes;

public final class DetectingOutputStream {
  private static final MimeTypes MIME_TYPES = MimeTypes.getDefaultMimeTypes();

  private DetectingOutputStream() {
  }

  /** The extension (without a dot) for the detected content type, "bin" when nothing more specific is known. */
  public static String getExtension(byte[] content) {
    try {
      MediaType type = MIME_TYPES.detect(new ByteArrayInputStream(content), new Metadata());
      String extension = MIME_TYPES.forName(type.toString()).getExtension();
      return extension == null || extension.isEmpty() ? "bin" : extension.substring(1);
    } catch (IOException | MimeTypeException e) {
      return "bin";
    }
  }
}
