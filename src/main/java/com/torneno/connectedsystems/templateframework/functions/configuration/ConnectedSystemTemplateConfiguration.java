package com.torneno.connectedsystems.templateframework.functions.configuration;

import com.torneno.connectedsystems.contracts.IntegrationConfiguration;

public class ConnectedSystemTemplateConfiguration {

  private final IntegrationConfiguration integrationConfiguration;

  /**
   * Create a ConnectedSystemTemplateConfiguration
   * @param integrationConfiguration object from which to retrieve configuration
   */
  public ConnectedSystemTemplateConfiguration(IntegrationConfiguration integrationConfiguration) {
    this.integrationConfiguration = integrationConfiguration;
  }

  /**
   * @return thread pool size maximum
   */
  public int getThreadPoolSize() {
    // Falls back to 30 threads when the integration configuration has no "threadPoolSize" entry.
    return integrationConfiguration.getInt("threadPoolSize", 30);
  }
}
