/*
 * Mutable bean holding the data of one integration template entry from plugin XML: its key, its
 * implementing class, its request policy in both raw string and typed form, and a
 * read-your-own-writes flag.
 */
package com.torneno.connectedsystems.templateframework.osgi.multiauth.xml;

import com.talsatra.connectedsystems.templateframework.sdk.IntegrationTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.metadata.IntegrationTemplateRequestPolicy;

/**
 * Holds the data of an integration template defined in plugin XML.
 */
public class IntegrationTemplateXml {

  private String key;
  /**
   * Raw policy text. It is set independently of requestPolicy below, and nothing here keeps the
   * two consistent.
   */
  private String requestPolicyValue;
  /**
   * Defaults to false unless setSupportsRYOW is called.
   */
  private boolean supportsRYOW;
  private IntegrationTemplateRequestPolicy requestPolicy;
  private Class<? extends IntegrationTemplate> clazz;

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public Class<? extends IntegrationTemplate> getTemplateClass() {
    return clazz;
  }

  /**
   * Takes a raw Class and stores it in a field typed as a subclass of IntegrationTemplate.
   */
  public void setTemplateClass(Class clazz) {
    this.clazz = clazz;
  }

  public IntegrationTemplateRequestPolicy getRequestPolicy() {
    return requestPolicy;
  }

  public void setRequestPolicy(IntegrationTemplateRequestPolicy requestPolicy) {
    this.requestPolicy = requestPolicy;
  }

  public void setSupportsRYOW(boolean supportsRYOW) {
    this.supportsRYOW = supportsRYOW;
  }

  public boolean supportsRYOW() {
    return supportsRYOW;
  }

  public String getRequestPolicyValue() {
    return requestPolicyValue;
  }

  public void setRequestPolicyValue(String requestPolicyValue) {
    this.requestPolicyValue = requestPolicyValue;
  }

}
