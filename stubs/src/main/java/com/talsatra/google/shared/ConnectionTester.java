// Stand-in for the platform: the maker's shared Google library. Tests a Google service account
// connected system's connection for the service the connected system calls.
package com.talsatra.google.shared;

import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.connectiontesting.TestConnectionResult;

public interface ConnectionTester {
  TestConnectionResult testConnection(GSAConfiguration gsaConfiguration, ExecutionContext executionContext);

  /** Checks the configuration first, then tests the connection. */
  TestConnectionResult verifyConnection(GSAConfiguration gsaConfiguration, ExecutionContext executionContext);
}
