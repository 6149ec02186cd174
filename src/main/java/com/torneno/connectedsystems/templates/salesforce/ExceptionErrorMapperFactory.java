/*
 * Builds the framework's exception-to-error mapper from an execution context, pairing
 * execution-locale and designer-locale localizers with the proxy-enabled flag and an
 * IntegrationErrorBuilder that produces the resulting errors.
 */
package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.bootstrap.error.ExceptionErrorMapper;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

public class ExceptionErrorMapperFactory {

  /**
   * Private so the class is used only through its static method.
   */
  private ExceptionErrorMapperFactory() {}

  public static ExceptionErrorMapper<IntegrationError> createMapper(ExecutionContext executionContext) {
    return new ExceptionErrorMapper<>(new SalesforceLocalizer(executionContext.getExecutionLocale()),
        new SalesforceLocalizer(executionContext.getDesignerLocale()),
        executionContext.getProxyConfigurationData().isEnabled(),
        new IntegrationErrorBuilder());
  }
}
