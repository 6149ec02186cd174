// Stand-in for the platform's document-writing library: hands out document writers over the content store.
package com.torneno.documentwriting;

import com.torneno.suiteapi.content.ContentService;

public class DocumentWriterSupplier {
  private final ContentService contentService;

  public DocumentWriterSupplier(ContentService contentService) {
    this.contentService = contentService;
  }

  public CharacterDocumentWriter getCharacterDocWriter(DocumentWriterConfig config) {
    return new CharacterDocumentWriter(contentService, config);
  }

  public StreamDocumentWriter getStreamDocWriter(DocumentWriterConfig config) {
    return new StreamDocumentWriter(contentService, config);
  }
}
