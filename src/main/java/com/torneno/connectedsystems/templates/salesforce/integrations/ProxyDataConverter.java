/*
 * Maps proxy settings from the template framework's type to the HTTP client's type field by field,
 * with the excluded-host check passed on as a function.
 */
package com.torneno.connectedsystems.templates.salesforce.integrations;

import com.talsatra.bootstrap.http.ProxyConfigData;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;

/**
 * Converts ProxyConfigurationData (comes from templateframework) into ProxyConfigData (comes from
 * bootstrap-http-client-java)
 */
public class ProxyDataConverter {
  /**
   * The private constructor keeps this static-only helper from being instantiated.
   */
  private ProxyDataConverter() {}

  public static ProxyConfigData convert(ProxyConfigurationData data) {
    // Binding data::isExcludedHost delegates each host check back to the original settings object.
    return new ProxyConfigData(
        data.isEnabled(),
        data.getHost(),
        data.getPort(),
        data.isAuthRequired(),
        data.getUsername(),
        data.getPassword(),
        data::isExcludedHost);
  }
}
