/*
 * Exception provider variant for connection tests: it overrides only the proxy-credential and
 * unreachable-host branches so their titles come from test-connection keys, while messages and
 * details use the parent's keys. Because the parent's toIntegrationError calls these protected
 * methods, routing and every other conversion are inherited unchanged.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import static com.torneno.connectedsystems.DomainSpecificLanguage.integrationError;

import com.amazonaws.SdkClientException;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.connectedsystems.templateframework.templates.shared.BundleUtils;

import java.util.Locale;

import org.apache.commons.lang3.exception.ExceptionUtils;

class AmlExceptionProviderForTestConnection extends AmlExceptionProvider {

  // Custom SdkExceptions for Test connection
  public static final String AWS_SDK_ERROR_407_TESTCONNECTION_TITLE_KEY = "aws.aml.sdkError.407.testConnection.title";
  public static final String AWS_UNKNOWN_HOST_EXCEPTION_TESTCONNECTION_TITLE_KEY = "aws.aml.sdkError.unknownHostException.testConnection.title";

  /**
   * Package-private and locale-only, so the parent's US-default constructor is not offered here.
   */
  AmlExceptionProviderForTestConnection(final Locale locale) {
    super(locale);
  }

  @Override
  protected IntegrationError convertAmazonInvalidCredentialsForProxyExceptionToIntegrationError() {
    // getString throws MissingResourceException if the test-connection title key is absent.
    String errorTitle = errorResourceBundle.getString(AWS_SDK_ERROR_407_TESTCONNECTION_TITLE_KEY);
    String errorMessage = errorResourceBundle.getString(AWS_SDK_ERROR_407_MESSAGE_KEY);
    String errorDetail = errorResourceBundle.getString(AWS_SDK_ERROR_407_DETAIL_KEY);
    return integrationError()
        .title(errorTitle)
        .message(errorMessage)
        .detail(errorDetail)
        .build();
  }

  //Overwrite the original method to add the special title.
  @Override
  protected IntegrationError convertSdkClientExceptionToIntegrationError(SdkClientException sdkException) {
    Throwable cause = ExceptionUtils.getRootCause(sdkException);
    if (isProxyConnectionException(cause)) {
      String title = BundleUtils.getText(errorResourceBundle, AWS_UNKNOWN_HOST_EXCEPTION_TESTCONNECTION_TITLE_KEY);
      String message = BundleUtils.getText(errorResourceBundle, AWS_UNKNOWN_HOST_EXCEPTION_MESSAGE_KEY);
      String details = BundleUtils.getText(errorResourceBundle, AWS_UNKNOWN_HOST_EXCEPTION_DETAIL_KEY);
      return integrationError()
          .title(title)
          .message(message)
          .detail(details)
          .build();
    }
    // The parent repeats the root-cause check, which fails again, so a non-network client error
    // ends in the default error.
    return super.convertSdkClientExceptionToIntegrationError(sdkException);
  }
}
