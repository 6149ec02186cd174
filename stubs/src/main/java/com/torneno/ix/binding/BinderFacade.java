// Stand-in for the platform: binds design-object references between their ids in this
// environment and their uuids. Documents are bound through the content store: a document's uuid
// where it has one, else its id as text.
package com.torneno.ix.binding;

import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;

public class BinderFacade {
  private final ContentService contentService;

  public BinderFacade(ContentService contentService) {
    this.contentService = contentService;
  }

  /** The uuid of the content with this id, or null when there is none. */
  public String getUuid(Long id) {
    try {
      Content content = contentService.getVersion(id, ContentConstants.VERSION_CURRENT);
      return content.getUuid() != null ? content.getUuid() : String.valueOf(id);
    } catch (Exception e) {
      return null;
    }
  }

  /** The id of the content with this uuid, or null when there is none. */
  public Long getId(String uuid) {
    try {
      Long id = Long.valueOf(uuid);
      contentService.getVersion(id, ContentConstants.VERSION_CURRENT);
      return id;
    } catch (Exception e) {
      return null;
    }
  }
}
