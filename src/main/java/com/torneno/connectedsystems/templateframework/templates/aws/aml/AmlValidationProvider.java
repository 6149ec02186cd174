/*
 * Turns connection failures and missing fields into single localized validation strings,
 * delegating every lookup to AmlInternationalizer. Failures are routed by status code, error code
 * and root cause.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.machinelearning.model.AmazonMachineLearningException;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class AmlValidationProvider {

  private final AmlInternationalizer amlInternationalizer;

  static final String AML_ACCESS_DENIED_KEY = "accessDenied";
  static final String AML_INVALID_ENDPOINT_KEY = "endpointNotEnabled";
  static final String AML_407_PROXY_ERROR_KEY = "proxyInvalidCredentials";
  static final String AML_UNKNOWN_HOST_ERROR_KEY = "unknownHost";

  public AmlValidationProvider(final AmlInternationalizer amlInternationalizer) {
    this.amlInternationalizer = amlInternationalizer;
  }

  public List<String> getLocalizedConnectedSystemRequiredFields(final List<String> keysNotFound) {
    // One "required" message per missing key, in input order.
    return keysNotFound.stream().map(key -> amlInternationalizer.getResourceRequiredText(key)).collect(Collectors.toList());
  }

  /**
   * Overloads are chosen by static type, and this one is more specific than the SdkClientException
   * one, so callers holding a service exception get the 407 and error-code handling here.
   */
  public String getLocalizedConnectedSystemError(final AmazonMachineLearningException e) {
    if (e.getStatusCode() == 407) {
      return amlInternationalizer.getResourceCustomValidation(AML_407_PROXY_ERROR_KEY);
    }
    return getLocalizedConnectedSystemInvalidField(e);
  }

  public String getLocalizedConnectedSystemError(SdkClientException e) {
    Throwable cause = ExceptionUtils.getRootCause(e);
    if (AmlExceptionProvider.isProxyConnectionException(cause)) {
      return getLocalizedUnknownHostError();
    }
    // Non-network client failures return the SDK message unlocalized.
    return e.getMessage();
  }

  private String getLocalizedConnectedSystemInvalidField(final AmazonMachineLearningException e) {
    final String errorCode = e.getErrorCode();
    // Codes outside the known list are shown raw as "code: message"; e.g. code "Foo" with message
    // "bar" gives "Foo: bar".
    if (!AmlConstants.ErrorCodes.AML_ERROR_CODES.contains(errorCode)) {
      return errorCode + ": " + e.getErrorMessage();
    }
    // Access denied is reached only if its code is in the known list, and then gets its own custom
    // text instead of the generic invalid template.
    if ("AccessDeniedException".equals(errorCode)) {
      return getLocalizedAccessDeniedToAws();
    }
    return amlInternationalizer.getResourceInvalidText(errorCode);
  }

  private String getLocalizedUnknownHostError() {
    return amlInternationalizer.getResourceCustomValidation(AML_UNKNOWN_HOST_ERROR_KEY);
  }

  public String getLocalizedModelEndpointNotEnabled() {
    return amlInternationalizer.getResourceCustomValidation(AML_INVALID_ENDPOINT_KEY);
  }

  public String getLocalizedAccessDeniedToAws() {
    return amlInternationalizer.getResourceCustomValidation(AML_ACCESS_DENIED_KEY);
  }

}
