/*
 * Maps the SDK's proxy settings field by field into the HTTP proxy configuration type.
 */
package com.torneno.connectedsystems.templates.blueprism.integrations;

import com.talsatra.bootstrap.http.ProxyConfigData;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;

public class ProxyDataConverter {

  private ProxyDataConverter() {
  }

  /**
   * Host exclusion stays a method reference on data and is checked at each call; null data throws
   * NullPointerException.
   */
  public static ProxyConfigData convert(ProxyConfigurationData data) {
    return new ProxyConfigData(
        data.isEnabled(),
        data.getHost(),
        data.getPort(),
        data.isAuthRequired(),
        data.getUsername(),
        data.getPassword(),
        data::isExcludedHost
    );
  }

}
