/*
 * Turns exceptions raised during Salesforce authentication into localized IntegrationError tuples.
 * getErrorForException tests the exception against six known types in a fixed order. On the first
 * match it builds an ErrorTuple from a resource key, optional title, message or detail parameters,
 * the shared IntegrationErrorBuilder and two localizers. Any other exception goes to the fallback
 * mapper. Both localizers are built once per instance from the execution context's two locales, so
 * each mapper is tied to the context it was constructed with.
 */
package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.bootstrap.error.ErrorTuple;
import com.talsatra.bootstrap.error.ExceptionErrorMapper;
import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.connectedsystems.templateframework.sdk.ExecutionContext;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.connectedsystems.templates.salesforce.authenticator.InvalidSignatureException;
import com.torneno.connectedsystems.templates.salesforce.authenticator.ProxyAuthenticationRequiredException;
import com.torneno.connectedsystems.templates.salesforce.authenticator.SalesforceRedirectException;
import com.torneno.connectedsystems.templates.salesforce.authenticator.SalesforceUpException;
import com.torneno.connectedsystems.templates.salesforce.authenticator.SignatureVerifierConfigurationException;
import com.torneno.connectedsystems.templates.salesforce.authenticator.UnknownUsernamePasswordError;
import com.google.common.annotations.VisibleForTesting;

public class SalesforceUpExceptionToIntegrationErrorMapper {

  /**
   * Receives every exception that matches none of the checks in getErrorForException; the public
   * constructor builds it from the execution context, while the test constructor takes it as
   * given.
   */
  private ExceptionErrorMapper<IntegrationError> fallbackErrorMapper;
  private IntegrationErrorBuilder integrationErrorBuilder;
  /**
   * The designer-locale and execution-locale localizers both come from
   * SalesforceUpLocalizer.createInstance and are passed together into every ErrorTuple.
   */
  private Localizer designerLocalizer;
  private Localizer executionLocalizer;

  /**
   * Test seam that matches the public constructor except that the fallback mapper is injected
   * instead of created by ExceptionErrorMapperFactory.
   */
  @VisibleForTesting
  SalesforceUpExceptionToIntegrationErrorMapper(ExecutionContext executionContext,
      ExceptionErrorMapper<IntegrationError> fallbackErrorMapper) {
    this.executionLocalizer = SalesforceUpLocalizer.createInstance(executionContext.getExecutionLocale());
    this.designerLocalizer = SalesforceUpLocalizer.createInstance(executionContext.getDesignerLocale());
    this.fallbackErrorMapper = fallbackErrorMapper;
    this.integrationErrorBuilder = new IntegrationErrorBuilder();
  }

  public SalesforceUpExceptionToIntegrationErrorMapper(ExecutionContext executionContext) {
    this.executionLocalizer = SalesforceUpLocalizer.createInstance(executionContext.getExecutionLocale());
    this.designerLocalizer = SalesforceUpLocalizer.createInstance(executionContext.getDesignerLocale());
    this.fallbackErrorMapper = ExceptionErrorMapperFactory.createMapper(executionContext);
    this.integrationErrorBuilder = new IntegrationErrorBuilder();

  }

  /**
   * Checks run top to bottom and return at the first instanceof match, so if one of these types
   * extends another, reordering them changes which key is chosen. For example, a
   * SalesforceRedirectException yields the salesforceRedirect key with its redirect location as
   * the only detail parameter.
   */
  public ErrorTuple<IntegrationError> getErrorForException(Exception e) {
    if (e instanceof InvalidSignatureException) {
      return getInvalidSignatureException();
    }

    if (e instanceof SignatureVerifierConfigurationException) {
      return getSignatureVerifierConfigurationException(e);
    }

    if (e instanceof ProxyAuthenticationRequiredException) {
      return getProxyAuthenticationRequiredException();
    }

    if (e instanceof SalesforceUpException) {
      return getSalesforceUpException((SalesforceUpException) e);
    }

    if (e instanceof SalesforceRedirectException) {
      return getSalesforceRedirectError((SalesforceRedirectException) e);
    }

    if (e instanceof UnknownUsernamePasswordError) {
      return getUnknownSalesforceError((UnknownUsernamePasswordError) e);
    }

    return fallbackErrorMapper.getErrorForException(e);
  }

  private ErrorTuple<IntegrationError> getInvalidSignatureException() {
    return new ErrorTuple<>("error.invalidSignature",
        integrationErrorBuilder,
        executionLocalizer,
        designerLocalizer);
  }

  private ErrorTuple<IntegrationError> getSignatureVerifierConfigurationException(Exception e) {
    // The exception's message becomes the single message parameter; no title or detail parameters
    // are set.
    ErrorTuple.ErrorParameters errorParameters = new ErrorTuple.ErrorParameters()
        .messageParameters(new Object[]{e.getMessage()});
    return new ErrorTuple<>("error.signatureVerifierConfiguration",
        integrationErrorBuilder,
        executionLocalizer,
        designerLocalizer,
        errorParameters);
  }

  private ErrorTuple<IntegrationError> getProxyAuthenticationRequiredException() {
    return new ErrorTuple<>("error.invalidProxyCreds",
        integrationErrorBuilder,
        executionLocalizer,
        designerLocalizer);
  }

  private ErrorTuple<IntegrationError> getSalesforceUpException(SalesforceUpException e) {
    // The Salesforce error key fills the message and the error description fills the detail.
    ErrorTuple.ErrorParameters errorParameters = new ErrorTuple.ErrorParameters()
        .messageParameters(new Object[]{e.getErrorKey()})
        .detailParameters(new Object[]{e.getErrorDescription()});
    return new ErrorTuple<>("error.salesforceUp",
        integrationErrorBuilder,
        executionLocalizer,
        designerLocalizer,
        errorParameters);
  }

  private ErrorTuple<IntegrationError> getSalesforceRedirectError(SalesforceRedirectException e) {
    ErrorTuple.ErrorParameters errorParameters = new ErrorTuple.ErrorParameters()
        .detailParameters(new Object[]{e.getRedirectLocation()});
    return new ErrorTuple<>("error.salesforceRedirect",
        integrationErrorBuilder,
        executionLocalizer,
        designerLocalizer,
        errorParameters);
  }

  private ErrorTuple<IntegrationError> getUnknownSalesforceError(UnknownUsernamePasswordError e) {
    // The status code goes into the title and the response body into the message, under the
    // generic default error key rather than a dedicated one.
    ErrorTuple.ErrorParameters errorParameters = new ErrorTuple.ErrorParameters()
        .titleParameters(new Object[]{e.getStatusCode()})
        .messageParameters(new Object[]{e.getBody()});
    return new ErrorTuple<>("error.defaultError",
        integrationErrorBuilder,
        executionLocalizer,
        designerLocalizer,
        errorParameters,
        3);
  }
}
