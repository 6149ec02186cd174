package com.torneno.connectedsystems.templateframework.osgi.multiauth.xml;

import com.talsatra.connectedsystems.templateframework.sdk.ClientApi;

/**
 * Holds the data of a client API defined in plugin XML.
 */
public class ClientApiTemplateXml {

  private String key;
  private Class<? extends ClientApi> clazz;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public Class<? extends ClientApi> getTemplateClass() {
    return clazz;
  }

  public void setTemplateClass(Class clazz) {
    this.clazz = clazz;
  }
}
