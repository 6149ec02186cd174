package com.torneno.connectedsystems.templateframework.osgi.multiauth.xml;

import com.talsatra.connectedsystems.templateframework.sdk.ConnectedSystemTemplate;

/**
 * Holds the data of a connected system template defined in plugin XML.
 */
public class ConnectedSystemTemplateXml {

  private String key;
  private Class<? extends ConnectedSystemTemplate> clazz;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public Class<? extends ConnectedSystemTemplate> getTemplateClass() {
    return clazz;
  }

  public void setTemplateClass(Class clazz) {
    this.clazz = clazz;
  }
}
