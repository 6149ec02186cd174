// Stand-in for the platform: binds object references to the objects of this environment. A
// document is referred to by its uuid in exported form and by its id here.
package com.torneno.ix.binding;

import com.torneno.suiteapi.content.ContentConstants;
import com.torneno.suiteapi.content.ContentService;

public class BinderFacade {
  private final ContentService contentService;

  public BinderFacade(ContentService contentService) {
    this.contentService = contentService;
  }

  /** The uuid of the document with that id, or null when there is none. */
  public String getDocumentUuid(Integer id) {
    try {
      return contentService.getVersion(id.longValue(), ContentConstants.VERSION_CURRENT).getUuid();
    } catch (Exception e) {
      return null;
    }
  }

  /** The id of the document with that uuid, or null when there is none. */
  public Integer getDocumentId(String uuid) {
    Long id = contentService.getIdByUuid(uuid);
    return id == null ? null : Math.toIntExact(id);
  }
}
