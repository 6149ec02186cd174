package com.torneno.connectedsystems.templateframework.osgi;

public interface ConnectedSystemPluginsConfiguration {

  boolean isCstSdkPluginTemplateIdEnabled(String templateId);

  /**
   * Falls back to defaultValue when no value is configured for key.
   */
  String getProperty(String key, String defaultValue);
}
