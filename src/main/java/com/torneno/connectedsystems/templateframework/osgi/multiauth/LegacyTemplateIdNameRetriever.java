/*
 * Derives a connected system template key from a stored template id for migration: the id string
 * is parsed, its unqualified name segment is taken, and bracket escaping is removed.
 */
package com.torneno.connectedsystems.templateframework.osgi.multiauth;

import com.torneno.connectedsystems.data.ConnectedSystemData;
import com.torneno.connectedsystems.templateframework.migration.TemplateIdRetriever;
import com.torneno.connectedsystems.templateframework.registry.v2.TemplateId;

public class LegacyTemplateIdNameRetriever implements TemplateIdRetriever {
  @Override
  public String apply(ConnectedSystemData connectedSystemData) {
    String templateId = connectedSystemData.getConnectedSystemTemplateId();
    TemplateId parsedTemplateId = TemplateId.parse(templateId);
    return getConnectedSystemTemplateKey(parsedTemplateId);
  }

  public String getConnectedSystemTemplateKey(TemplateId templateId) {
    String templateIdName = templateId.getUnqualifiedNameSegment();
    String sanitizedTemplateIdName = unEscape(templateIdName);
    return sanitizedTemplateIdName;
  }

  /**
   * For example, [a\[b\]] loses its outer brackets to give a\[b\], and then both escapes are
   * undone to give a[b]. A name without outer brackets only has its escapes undone.
   */
  private String unEscape(String templateIdName) {
    String connectedSystemTemplateKey = templateIdName;
    // Strip the surrounding brackets of an escaped key and unescape bracket characters.
    if (templateIdName.startsWith("[") && templateIdName.endsWith("]")) {
      connectedSystemTemplateKey = connectedSystemTemplateKey.substring(1, templateIdName.length() - 1);
    }
    connectedSystemTemplateKey = connectedSystemTemplateKey.replace("\\[", "[");
    connectedSystemTemplateKey = connectedSystemTemplateKey.replace("\\]", "]");
    return connectedSystemTemplateKey;
  }
}
