// Stand-in for the platform: the maker's shared Google library. The connected system of a Google
// service: its form takes the service account's JSON key, and its connection test is the
// service's own ConnectionTester.
package com.talsatra.google.shared;

import com.talsatra.connectedsystems.simplified.sdk.configuration.SimpleConfiguration;
import com.talsatra.connectedsystems.simplified.sdk.connectiontesting.SimpleTestableConnectedSystemTemplate;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;

import java.util.Collections;

public abstract class GoogleServiceAccountConnectedSystem extends SimpleTestableConnectedSystemTemplate {
  private final ConnectionTester connectionTester;

  protected GoogleServiceAccountConnectedSystem(ConnectionTester connectionTester) {
    this.connectionTester = connectionTester;
  }

  @Override
  protected SimpleConfiguration getConfiguration(SimpleConfiguration configuration, ExecutionContext executionContext) {
    configuration.setProperties(encryptedTextProperty(GSAConfiguration.SERVICE_ACCOUNT_KEY)
        .label("Service Account Key")
        .instructionText("The service account's JSON key, as downloaded from the Google Cloud console")
        .isRequired(true)
        .isImportCustomizable(true)
        .build());
    Object key = configuration.getValue(GSAConfiguration.SERVICE_ACCOUNT_KEY);
    configuration.setErrors(GSAConfiguration.SERVICE_ACCOUNT_KEY,
        key == null || GSAConfiguration.from(configuration).isValid() ? Collections.emptyList()
            : Collections.singletonList("The value is not a service account's JSON key"));
    return configuration;
  }

  @Override
  protected TestConnectionResult testConnection(SimpleConfiguration configuration, ExecutionContext executionContext) {
    return connectionTester.verifyConnection(GSAConfiguration.from(configuration), executionContext);
  }
}
