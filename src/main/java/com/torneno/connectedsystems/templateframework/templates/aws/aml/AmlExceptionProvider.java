/*
 * Turns exceptions raised while calling the machine learning service into localized
 * IntegrationError values. toIntegrationError is the single entry point: it picks a branch by
 * exception type and HTTP status, and each branch reads its title, message and detail text from
 * the error bundle loaded for the provider's locale. Proxy and unreachable-host failures get fixed
 * bundle texts, and service errors get a title chosen by error code with the service's own message
 * as detail. Missing template fields list their localized labels, and anything else gets a default
 * title with the exception's message. The proxy and client-exception branches are protected so a
 * subclass can swap their titles.
 */
package com.torneno.connectedsystems.templateframework.templates.aws.aml;

import static com.torneno.connectedsystems.DomainSpecificLanguage.integrationError;

import com.amazonaws.SdkClientException;
import com.amazonaws.services.machinelearning.model.AmazonMachineLearningException;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;
import com.torneno.connectedsystems.templateframework.templates.shared.BundleUtils;
import com.google.common.collect.ImmutableMap;

import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.http.conn.HttpHostConnectException;

public class AmlExceptionProvider {

  /**
   * Error-text bundle, loaded once per instance for its locale and read by subclasses through the
   * same keys.
   */
  protected final ResourceBundle errorResourceBundle;
  /**
   * Resolves missing-field keys to display labels in the same locale as the error bundle.
   */
  private final AmlInternationalizer amlInternationalizer;

  // Map the amazon SDK Exception type to the keys in our aml.error resource bundle file.
  private static final Map<String, String> exceptionGuidanceMap =
      new ImmutableMap.Builder<String, String>()
          .put("IdempotentParameterMismatchException", "aws.aml.sdkError.idempotentParameterMismatchException.title")
          .put("InternalServerException", "aws.aml.sdkError.internalServerException.title")
          .put("InvalidInputException", "aws.aml.sdkError.invalidInputException.title")
          .put("InvalidTagException", "aws.aml.sdkError.invalidTagException.title")
          .put("LimitExceededException", "aws.aml.sdkError.limitExceededException.title")
          .put("PredictorNotMountedException", "aws.aml.sdkError.predictorNotMountedException.title")
          .put("ResourceNotFoundException", "aws.aml.sdkError.resourceNotFoundException.title")
          .put("TagLimitExceededException", "aws.aml.sdkError.tagLimitExceededException.title")
          .put("InvalidSignatureException", "aws.aml.sdkError.invalidSignatureException.title")
          .put("UnrecognizedClientException", "aws.aml.sdkError.unrecognizedClientException.title")
          .put("AccessDeniedException", "aws.aml.sdkError.accessDeniedException.title")
          .build();

  public static final String AML_MAIN_RESOURCE_BUNDLE = "system.aws.ml.resources";
  public static final String AML_ERROR_RESOURCE_BUNDLE = "system.aws.ml.error";
  // Default Error refers to an unhandled error
  private static final String AML_DEFAULT_ERROR_TITLE_KEY = "aws.aml.defaultError.title";
  // Custom SdkExceptions
  public static final String AWS_AML_SDK_ERROR_407_TITLE = "aws.aml.sdkError.407.title";
  public static final String AWS_SDK_ERROR_407_MESSAGE_KEY = "aws.aml.sdkError.407.message";
  public static final String AWS_SDK_ERROR_407_DETAIL_KEY = "aws.aml.sdkError.407.detail";
  public static final String AWS_UNKNOWN_HOST_EXCEPTION_TITLE_KEY = "aws.aml.sdkError.unknownHostException.title";
  public static final String AWS_UNKNOWN_HOST_EXCEPTION_MESSAGE_KEY = "aws.aml.sdkError.unknownHostException.message";
  public static final String AWS_UNKNOWN_HOST_EXCEPTION_DETAIL_KEY = "aws.aml.sdkError.unknownHostException.detail";
  private static final String AML_RESOURCE_PREFIX = "aws.aml.labels.";
  // Template User Exception
  public static final String AML_TEMPLATE_USER_EXCEPTION_TITLE_KEY = "aws.aml.templateError.templateUserException.title";
  public static final String AML_TEMPLATE_USER_EXCEPTION_MESSAGE_KEY = "aws.aml.templateError.templateUserException.message";

  /**
   * Defaults to Locale.US for both the error bundle and the label lookups.
   */
  public AmlExceptionProvider() {
    this.errorResourceBundle = BundleUtils.getBundle(AML_ERROR_RESOURCE_BUNDLE, Locale.US);
    this.amlInternationalizer = new AmlInternationalizer(Locale.US);
  }

  /**
   * Uses the caller's locale for both, so error titles and field labels come out in the same
   * language.
   */
  public AmlExceptionProvider(final Locale locale) {
    this.errorResourceBundle = BundleUtils.getBundle(AML_ERROR_RESOURCE_BUNDLE, locale);
    this.amlInternationalizer = new AmlInternationalizer(locale);
  }


  /**
   * Branch order matters: in the AWS SDK an AmazonMachineLearningException is itself an
   * SdkClientException, through AmazonServiceException, so testing the service exception first
   * keeps it out of the generic client branch. Any other exception except missing fields,
   * including any RuntimeException, lands on the default error.
   */
  public IntegrationError toIntegrationError(final Exception exception) {
    if (exception instanceof AmazonMachineLearningException) {
      AmazonMachineLearningException amlException = (AmazonMachineLearningException) exception;
      // 407 is the HTTP Proxy Authentication Required status, so it gets the fixed
      // proxy-credential texts instead of the error-code lookup.
      if (amlException.getStatusCode() == 407) {
        return convertAmazonInvalidCredentialsForProxyExceptionToIntegrationError();
      }
      return convertAmazonMachineLearningExceptionToIntegrationError(amlException);
    } else if (exception instanceof SdkClientException) {  // Other Sdk Exceptions
      SdkClientException sdkException = (SdkClientException) exception;
      return convertSdkClientExceptionToIntegrationError(sdkException);
    } else if (exception instanceof AmlTemplateMissingFieldsException) {
      return convertMissingFieldsExceptionToIntegrationError((AmlTemplateMissingFieldsException)exception);
    }
    return convertExceptionToIntegrationError(exception);
  }

  /**
   * Matches a root cause against three network failures meaning the host or proxy could not be
   * reached; a null cause gives false, since instanceof is false for null.
   */
  public static boolean isProxyConnectionException(Throwable cause) {
    return cause instanceof UnknownHostException || cause instanceof HttpHostConnectException || cause instanceof NoRouteToHostException;
  }

  /**
   * Uses ResourceBundle.getString directly, which throws MissingResourceException if any of the
   * three keys is absent. The test-connection subclass overrides this to change only the title.
   */
  protected IntegrationError convertAmazonInvalidCredentialsForProxyExceptionToIntegrationError() {
    String errorTitle = errorResourceBundle.getString(AWS_AML_SDK_ERROR_407_TITLE);
    String errorMessage = errorResourceBundle.getString(AWS_SDK_ERROR_407_MESSAGE_KEY);
    String errorDetail = errorResourceBundle.getString(AWS_SDK_ERROR_407_DETAIL_KEY);
    return integrationError()
        .title(errorTitle)
        .message(errorMessage)
        .detail(errorDetail)
        .build();
  }

  // This method construct IntegrationError for AmazonMachineLearningException.
  private IntegrationError convertAmazonMachineLearningExceptionToIntegrationError(AmazonMachineLearningException amlException) {
    // Title comes from the error code, the message embeds the code, and the detail is the
    // service's own text; e.g. code "LimitExceededException" yields the limit-exceeded title and a
    // message built around that code.
    String errorTitle = generateSdkErrorTitle(amlException);
    String errorMessage = generateSdkErrorMessage(amlException);
    String errorDetail = generateSdkErrorDetail(amlException);
    return integrationError()
        .title(errorTitle)
        .message(errorMessage)
        .detail(errorDetail)
        .build();
  }

  protected IntegrationError convertSdkClientExceptionToIntegrationError(SdkClientException sdkException) {
    // The SDK wraps the network exception, so the root cause is inspected instead of the exception
    // itself.
    Throwable cause = ExceptionUtils.getRootCause(sdkException);
    if (isProxyConnectionException(cause)) {
      String title = BundleUtils.getText(errorResourceBundle, AWS_UNKNOWN_HOST_EXCEPTION_TITLE_KEY);
      String message = BundleUtils.getText(errorResourceBundle, AWS_UNKNOWN_HOST_EXCEPTION_MESSAGE_KEY);
      String details = BundleUtils.getText(errorResourceBundle, AWS_UNKNOWN_HOST_EXCEPTION_DETAIL_KEY);
      return integrationError()
          .title(title)
          .message(message)
          .detail(details)
          .build();
    }
    // Client failures that are not reachability problems get the generic default error, carrying
    // the SDK's message.
    return convertExceptionToIntegrationError(sdkException);
  }

  // This method construct IntegrationError for generic Exception.
  private IntegrationError convertExceptionToIntegrationError(final Exception exception) {
    return integrationError()
        .title(getDefaultErrorTitle())
        .message(getDefaultErrorMessage(exception))
        .build();
  }

  private IntegrationError convertMissingFieldsExceptionToIntegrationError(final AmlTemplateMissingFieldsException exception) {
    // Each missing key becomes its label, e.g. "accessKey" becomes the text at
    // "aws.aml.labels.accessKey", and labels are joined by a bare comma with no space, so two
    // fields read "Label1,Label2". An empty list gives an empty string.
    String commaSeparatedMissingComponents = exception.getComponentsNotFound().stream()
            .map(v -> amlInternationalizer.getLabelTextByKey(v))
            .collect(Collectors.joining(","));
    String title = BundleUtils.getText(errorResourceBundle, AML_TEMPLATE_USER_EXCEPTION_TITLE_KEY);
    // The joined labels are the single parameter of the message text.
    String message = BundleUtils.getText(errorResourceBundle, AML_TEMPLATE_USER_EXCEPTION_MESSAGE_KEY, commaSeparatedMissingComponents);

    return integrationError()
        .title(title)
        .message(message)
        .build();
  }

  private String generateSdkErrorMessage(AmazonMachineLearningException amlException) {
    String errorCode = amlException.getErrorCode();
    return BundleUtils.getText(errorResourceBundle, "aws.aml.sdkError.message", errorCode);
  }

  private String generateSdkErrorDetail(AmazonMachineLearningException amlException) {
    // Detail is the raw service message and is not localized.
    return amlException.getErrorMessage();
  }

  private String generateSdkErrorTitle(AmazonMachineLearningException amlException) {
    String errorType = amlException.getErrorCode();
    // Codes absent from the guidance map, such as any code not listed there, get the generic SDK
    // title key.
    String key = exceptionGuidanceMap.getOrDefault(errorType, "aws.aml.sdkError.defaultException.title");
    return BundleUtils.getText(errorResourceBundle, key);
  }

  private String getDefaultErrorTitle() {
    return BundleUtils.getText(errorResourceBundle, AML_DEFAULT_ERROR_TITLE_KEY);
  }

  private String getDefaultErrorMessage(final Exception exception) {
    // getLocalizedMessage can be null for exceptions built without a message, and that null is
    // passed on as the parameter.
    String localizedMessage = exception.getLocalizedMessage();
    return BundleUtils.getText(errorResourceBundle, "aws.aml.defaultError.message", localizedMessage);
  }
}
