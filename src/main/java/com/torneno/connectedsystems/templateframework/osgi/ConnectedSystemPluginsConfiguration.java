package com.torneno.connectedsystems.templateframework.osgi;

public interface ConnectedSystemPluginsConfiguration {

  boolean isCstSdkPluginTemplateIdEnabled(String templateId);

  /**
   * The configured value of the template's property key, or null when none is configured.
   */
  String getProperty(String templateId, String key);
}
