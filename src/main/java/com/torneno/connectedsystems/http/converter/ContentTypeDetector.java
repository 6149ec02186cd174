package com.torneno.connectedsystems.http.converter;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;

import java.io.InputStream;

import org.apache.tika.Tika;

public class ContentTypeDetector {
  private final LegacyServiceProvider legacyServiceProvider;
  private final Tika tika;

  public ContentTypeDetector(LegacyServiceProvider legacyServiceProvider) {
    this.legacyServiceProvider = legacyServiceProvider;
    // One Tika instance is created per detector and reused for every call.
    this.tika = new Tika();
  }

  /**
   * Given a document id, {@code retrieveContentType} will download the current version of the document
   * from the ContentService and use Tika to detect its mime type.
   *
   * @param id the id of the document
   * @return String the detected mime type
   */
  String retrieveContentType(Long id) {
    try {
      ContentService contentService = legacyServiceProvider.getContentService();
      // Only the first document returned for the current version is examined; the display name
      // lets Tika use the file extension as a hint alongside the content.
      final Document doc = contentService.download(id, Content.VERSION_CURRENT, false)[0];
      try (InputStream in = doc.getInputStream()) {
        return tika.detect(in, doc.getDisplayName());
      }
    } catch (Exception e) {
      // Any failure, including an empty download result, surfaces as an unchecked exception
      // carrying only the original message.
      throw new RuntimeException(e.getMessage());
    }
  }
}
