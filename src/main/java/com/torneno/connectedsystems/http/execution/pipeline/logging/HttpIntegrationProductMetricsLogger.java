package com.torneno.connectedsystems.http.execution.pipeline.logging;

import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.http.HttpContentTypeChoices;
import com.torneno.connectedsystems.http.converter.HttpRequestParameterConverter;
import com.torneno.connectedsystems.utils.ConnectedSystemAuthUtil;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.type.cdt.HttpFormPart;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.http.HttpStatus;

/**
 * Produces product metrics for integrations with the http connected system
 */
public class HttpIntegrationProductMetricsLogger {

  // root metric tree key:
  private static final String INTEGRATION = "integration.";

  // all metrics concerned with actual execution:
  static final String INTEGRATION_EXECUTION = INTEGRATION + "execution.";

  // all metrics concerned with test results in design time:
  private static final String INTEGRATION_TEST_RESULT = INTEGRATION + "testResult.";

  // member of system metrics
  static final String INTEGRATION_TYPE = "[system.http]";

  // output key branch:
  static final String OUTPUT = "output.";

  // metrics around raw http responses
  static final String RESPONSE_BODY = "responseBody";

  // body key branch:
  static final String BODY = ".body";

  // base64 key branch:
  private static final String BASE64 = ".base64";

  // binary key branch:
  static final String BINARY = ".binary";

  // authType key branch:
  private static final String AUTH = ".auth";

  // keys:

  public static final String COMBINED_INTEGRATION_FEATURE_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + BODY;
  public static final String READ_INTEGRATION_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".read";
  public static final String WRITE_INTEGRATION_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".write";
  public static final String HTTP_REQUEST_RESPONSE_LOGGED_ENABLED_INTEGRATION_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".requestResponseLogged";
  /**
   * The read and write body keys equal the combined key plus ".read" or ".write", so the combined
   * key is a prefix of both.
   */
  public static final String READ_INTEGRATION_FEATURE_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".body.read";
  public static final String WRITE_INTEGRATION_FEATURE_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".body.write";
  public static final String WITH_CONNECTED_SYSTEM_INTEGRATION_FEATURE_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".withConnectedSystem";
  /**
   * Test results live under "integration.testResult." rather than the execution tree.
   */
  public static final String TEST_RESULT_BASE64_NUMBER_OF_DOCUMENTS_PREPOPULATED_KEY = INTEGRATION_TEST_RESULT + "enableBase64ConversionRowsGenerated";
  public static final String EXEC_DOCUMENT_SIZE_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".body" + ".document.size";
  public static final String EXEC_MULTIPART_DOCUMENT_SIZE_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".body" + ".multipart.document.size";

  /**
   * Output keys omit the system type segment; this one is
   * "integration.execution.output.responseBodyConversionSuccess".
   */
  public static final String EXEC_CONVERSION_SUCCESS_FEATURE_KEY = INTEGRATION_EXECUTION + OUTPUT + "responseBodyConversionSuccess";
  public static final String EXEC_CONVERSION_ERROR_FEATURE_KEY = INTEGRATION_EXECUTION + OUTPUT + "responseBodyConversionError";

  public static final String EXEC_SUCCESS_EVAL_SUCCESS_FEATURE_KEY = INTEGRATION_EXECUTION + OUTPUT + "customSuccessCriteriaEvalSuccess";
  public static final String EXEC_SUCCESS_EVAL_ERROR_FEATURE_KEY = INTEGRATION_EXECUTION + OUTPUT + "customSuccessCriteriaEvalError";

  public static final String EXEC_ERROR_EVAL_SUCCESS_FEATURE_KEY = INTEGRATION_EXECUTION + OUTPUT + "customErrorMessageEvalSuccess";
  public static final String EXEC_ERROR_EVAL_ERROR_FEATURE_KEY = INTEGRATION_EXECUTION + OUTPUT + "customErrorMessageEvalError";

  public static final String EXEC_SEND_BASE64_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + BODY + ".write.%s" + BASE64 + ".%s";
  public static final String EXEC_SUCCESS_CONVERSION_BASE64_FEATURE_KEY = INTEGRATION_EXECUTION + OUTPUT + RESPONSE_BODY + BASE64 + ".conversionSuccess";
  public static final String EXEC_ERROR_CONVERSION_BASE64_FEATURE_KEY = INTEGRATION_EXECUTION + OUTPUT + RESPONSE_BODY + BASE64 + ".conversionError";
  public static final String EXEC_NUMBER_OF_DOCUMENTS_BASE64_KEY = INTEGRATION_EXECUTION + OUTPUT + RESPONSE_BODY + BASE64 + ".numberOfDocs";
  public static final String EXEC_DOCUMENT_SIZE_SUM_PER_REQUEST_BASE64_KEY = INTEGRATION_EXECUTION + OUTPUT + RESPONSE_BODY + BASE64 + ".sumOfDocSizesPerRequestKB";
  public static final String EXEC_DOCUMENT_SIZE_LIMIT_EXCEEDED_BASE64_KEY = INTEGRATION_EXECUTION + OUTPUT + RESPONSE_BODY + BASE64 + ".docSizeLimitExceeded";
  public static final String EXEC_STRING_LENGTH_LIMIT_EXCEEDED_BASE64_KEY = INTEGRATION_EXECUTION + OUTPUT + RESPONSE_BODY + BASE64 + ".stringLengthLimitExceeded";

  public static final String EXEC_SUCCESS_CONVERSION_BINARY_FEATURE_KEY = INTEGRATION_EXECUTION + OUTPUT + RESPONSE_BODY + BINARY + ".conversionSuccess";
  public static final String EXEC_ERROR_CONVERSION_BINARY_FEATURE_KEY = INTEGRATION_EXECUTION + OUTPUT + RESPONSE_BODY + BINARY + ".conversionError";
  public static final String EXEC_DOCUMENT_SIZE_BINARY_KEY = INTEGRATION_EXECUTION + OUTPUT + RESPONSE_BODY + BINARY + ".docSizeKB";
  public static final String EXEC_DOCUMENT_SIZE_LIMIT_EXCEEDED_BINARY_KEY = INTEGRATION_EXECUTION + OUTPUT + RESPONSE_BODY + BINARY + ".docSizeLimitExceeded";

  public static final String EXEC_AUTH_NONE_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".auth.none";
  public static final String EXEC_AUTH_API_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".auth.apiKey";
  public static final String EXEC_AUTH_BASIC_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".auth.basic";
  public static final String EXEC_AUTH_GSA_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".auth.googleServiceAccount";
  public static final String EXEC_AUTH_GSA_DWD_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".auth.googleServiceAccount.withDwd";
  public static final String EXEC_AUTH_OAUTH_CODE_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".auth.oauthAuthorizationCode";
  public static final String EXEC_AUTH_CLIENT_CRED_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".auth.oauthClientCredentials";
  public static final String EXEC_AUTH_CLIENT_CRED_WITH_ADDITIONAL_PARAMS_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".auth.oauthClientCredentialsWithAdditionalParameters";
  public static final String EXEC_AUTH_OAUTH_SAML_GRANT_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".auth.oauthSamlBearerAssertionAsAuthGrant";
  /**
   * For this scheme, OpenID Connect and AWS Signature V4, this class records only the suffixed
   * outcome keys, never the bare scheme key.
   */
  public static final String EXEC_AUTH_OAUTH_SAML_GRANT_KEY_SUCCESS = EXEC_AUTH_OAUTH_SAML_GRANT_KEY + ".success";
  public static final String EXEC_AUTH_OAUTH_SAML_GRANT_KEY_FAILURE = EXEC_AUTH_OAUTH_SAML_GRANT_KEY + ".failure";
  public static final String EXEC_AUTH_OPENID_CONNECT_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".auth.openIdConnect";
  public static final String EXEC_AUTH_OPENID_CONNECT_KEY_SUCCESS = EXEC_AUTH_OPENID_CONNECT_KEY + ".success";
  public static final String EXEC_AUTH_OPENID_CONNECT_KEY_FAILURE = EXEC_AUTH_OPENID_CONNECT_KEY + ".failure";
  public static final String EXEC_AUTH_AWS_SIGNATURE_V4_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + AUTH + ".awsSigV4Auth";
  public static final String EXEC_AWS_SIGNATURE_V4_SIGNING_SUCCESS = EXEC_AUTH_AWS_SIGNATURE_V4_KEY + ".signingSuccess";
  public static final String EXEC_AWS_SIGNATURE_V4_SIGNING_FAILURE = EXEC_AUTH_AWS_SIGNATURE_V4_KEY + ".signingFailure";
  public static final String EXEC_EMPTY_HEADERS_IGNORED_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".numberOfEmptyHeadersIgnored";
  public static final String EXEC_EMPTY_QUERY_PARAMETERS_IGNORED_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".numberOfEmptyQueryParametersIgnored";
  public static final String EXEC_NON_DOC_REQUEST_BODY_SIZE_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".requestSizeKB";
  public static final String EXEC_NON_DOC_RESPONSE_BODY_SIZE_KEY = INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".responseSizeKB";

  // values:

  public static final String SUCCESS_CRITERIA_TYPE_ERROR_CODE = "successCriteriaType";
  public static final String SUCCESS_CRITERIA_EVAL_ERROR_CODE = "successCriteriaEval";
  public static final String ERROR_MESSAGE_TYPE_ERROR_CODE = "errorMessageType";
  public static final String ERROR_MESSAGE_EVAL_ERROR_CODE = "errorMessageEval";
  public static final String DESIGNER_OVERRIDE_ERROR_CODE = "designerOverride";
  public static final String BINARY_DOC_75MB_LIMIT_EXCEEDED_FLAG = "binaryDoc75MbLimitExceeded";

  // misc:

  public static final String ERROR_CODE_KEY = "errorCode";
  public static final String ERROR_DETAIL_KEY = "errorDetail";

  private final HttpRequestParameterConverter httpRequestParameterConverter;

  /**
   * Only the instance methods use the converter; all other logging is static and needs no
   * instance.
   */
  public HttpIntegrationProductMetricsLogger(HttpRequestParameterConverter httpRequestParameterConverter) {
    this.httpRequestParameterConverter = httpRequestParameterConverter;
  }

  /**
   * Records whether the custom success criteria evaluated successfully and, if it did,
   * whether the custom error message evaluated successfully.
   *
   * @param errorCode The error code of an error mapped by the plugin SDK to be known to be an error in executing the integration
   */
  public static void logIntegrationExecutionFromErrorCode(String errorCode) {
    // A success-criteria failure records only the eval-error metric, and the error-message metric
    // is then skipped. Any other code, including null, counts as a success-criteria success. The
    // constant-first equals keeps a null code from throwing.
    if (SUCCESS_CRITERIA_EVAL_ERROR_CODE.equals(errorCode) || SUCCESS_CRITERIA_TYPE_ERROR_CODE.equals(errorCode)) {
      ProductMetricsAggregatedDataCollector.recordData(EXEC_SUCCESS_EVAL_ERROR_FEATURE_KEY);
    } else {
      ProductMetricsAggregatedDataCollector.recordData(EXEC_SUCCESS_EVAL_SUCCESS_FEATURE_KEY);
      logErrorMessageMetric(errorCode);
    }
  }

  private static void logErrorMessageMetric(String errorCode) {
    // Codes other than the three checked here, including null, record no error-message metric at
    // all. A designerOverride code counts as an error-message eval success.
    if (ERROR_MESSAGE_EVAL_ERROR_CODE.equals(errorCode) || ERROR_MESSAGE_TYPE_ERROR_CODE.equals(errorCode)) {
      ProductMetricsAggregatedDataCollector.recordData(EXEC_ERROR_EVAL_ERROR_FEATURE_KEY);
    } else if (DESIGNER_OVERRIDE_ERROR_CODE.equals(errorCode)) {
      ProductMetricsAggregatedDataCollector.recordData(EXEC_ERROR_EVAL_SUCCESS_FEATURE_KEY);
    }
  }

  public static void logJsonResponseParseSuccess() {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_CONVERSION_SUCCESS_FEATURE_KEY);
  }

  public static void logJsonResponseParseError() {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_CONVERSION_ERROR_FEATURE_KEY);
  }

  /**
   * Logs to product metrics that the current execution is of an integration with a connected system.
   */
  public static void logIntegrationWithConnectedSystem() {
    ProductMetricsAggregatedDataCollector.recordData(WITH_CONNECTED_SYSTEM_INTEGRATION_FEATURE_KEY);
  }

  /**
   * Logs to product metrics the size of a document used in the integration execution.
   *
   * @param sizeInBytes file size in bytes
   */
  public static void logIntegrationDocumentSize(long sizeInBytes) {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_DOCUMENT_SIZE_KEY, sizeInBytes);
  }

  /**
   * Logs to product metrics the size of a multi-part document used in the integration execution.
   *
   * @param sizeInBytes file size in bytes
   */
  public static void logIntegrationMultipartDocumentSize(long sizeInBytes) {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_MULTIPART_DOCUMENT_SIZE_KEY, sizeInBytes);
  }

  /**
   * Logs whether the multipart body is defined as a single expression or as individual values.
   *
   * @param isMultipartExpression whether this is a single multipart expression or individual parts.
   * @param key metric key
   */
  private static void logIntegrationMultipartExpression(boolean isMultipartExpression, String key) {
    if (isMultipartExpression) {
      // The suffix is appended to the content-type key, e.g.
      // "<key>.multipart.radioButton.defineSingleExpression".
      ProductMetricsAggregatedDataCollector.recordData(key + ".radioButton.defineSingleExpression");
    } else {
      ProductMetricsAggregatedDataCollector.recordData(key + ".radioButton.specifyIndividualValues");
    }
  }


  /**
   * Logs the number of documents sent in a request for a given content type.
   *
   * @param contentType a String of the content type used
   * @param numberOfDocuments a long of the number of documents about to be sent in the request
   */
  public static void logIntegrationSendBase64NumberOfDocs(String contentType, long numberOfDocuments) {
    // The format fills the content type first and the metric name second, giving keys like
    // "integration.execution.[system.http].body.write.<contentType>.base64.numberOfDocs". The
    // content type goes in as given, not cleaned.
    String numberOfDocsKey = String.format(EXEC_SEND_BASE64_KEY, contentType, "numberOfDocs");
    ProductMetricsAggregatedDataCollector.recordData(numberOfDocsKey, numberOfDocuments);
  }

  /**
   * Logs the size of a file in kilobytes that is converted to a base64 string for a given content type.
   *
   * @param contentType a String of the content type used
   * @param fileSize a long of the file size
   */
  public static void logIntegrationSendBase64DocSizeKB(String contentType, long fileSize) {
    String docSizeKey = String.format(EXEC_SEND_BASE64_KEY, contentType, "docSizeKB");
    // fileSize still in bytes, convert to KB
    ProductMetricsAggregatedDataCollector.recordData(docSizeKey, fileSize / 1024);
  }

  /**
   * Logs the size of all files in kilobytes that is converted to a base64 string for a given content type.
   *
   * @param contentType a String of the content type used
   * @param totalFileSize a long of the sum of all file sizes
   */
  public static void logIntegrationSendBase64SumOfDocSizesPerRequestKB(String contentType, long totalFileSize) {
    String sumOfDocSizesPerRequestKey = String.format(EXEC_SEND_BASE64_KEY, contentType, "sumOfDocSizesPerRequestKB");
    // converting bytes to KB
    ProductMetricsAggregatedDataCollector.recordData(sumOfDocSizesPerRequestKey, totalFileSize / 1024);
  }

  /**
   * Logs when a file is too big to be converted to base64 on write/send for a given content type.
   *
   * @param contentType a String of the content type used
   */
  public static void logIntegrationSendBase64DocSizeLimitExceeded(String contentType) {
    String docSizeLimitExceededKey = String.format(EXEC_SEND_BASE64_KEY, contentType, "docSizeLimitExceeded");
    ProductMetricsAggregatedDataCollector.recordData(docSizeLimitExceededKey);
  }

  /**
   * Logs that a base64 string was converted to one or more documents on receive/read a response.
   */
  public static void logIntegrationReceiveBase64Success() {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_SUCCESS_CONVERSION_BASE64_FEATURE_KEY);
  }

  /**
   * Logs that a base64 string could not be converted to one or more documents on receive/read a response.
   */
  public static void logIntegrationReceiveBase64Error() {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_ERROR_CONVERSION_BASE64_FEATURE_KEY);
  }

  /**
   * Logs all number of documents converted from base64 for receiving/reading a response.
   *
   * @param numberOfDocuments a long of the number of documents in the response
   */
  public static void logIntegrationReceiveBase64NumberOfDocs(long numberOfDocuments) {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_NUMBER_OF_DOCUMENTS_BASE64_KEY, numberOfDocuments);
  }

  /**
   * Logs the sum of the size of all converted documents from base64 for receiving/reading a response.
   *
   * @param totalFileSize a long of the total file size
   */
  public static void logIntegrationReceiveBase64SumOfDocSizesPerRequestKB(long totalFileSize) {
    // Bytes to KB with the same truncation, so a total under 1024 bytes logs 0.
    ProductMetricsAggregatedDataCollector.recordData(EXEC_DOCUMENT_SIZE_SUM_PER_REQUEST_BASE64_KEY, totalFileSize / 1024);
  }

  /**
   * Logs when a received documents are too large to be converted from a base64 string.
   */
  public static void logIntegrationReceiveBase64DocSizeLimitExceeded() {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_DOCUMENT_SIZE_LIMIT_EXCEEDED_BASE64_KEY);
  }

  /**
   * Logs when a received base64 string is too big to be converted to a document.
   */
  public static void logIntegrationReceiveBase64StringLengthLimitExceeded() {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_STRING_LENGTH_LIMIT_EXCEEDED_BASE64_KEY);
  }

  /**
   * Logs the total number of rows that correspond to pre-populated base64 fields
   *
   * @param numDocumentRows an int of the number of rows for pre-population
   */
  public static void logIntegrationBase64DocRowsPrepopulated(int numDocumentRows) {
    ProductMetricsAggregatedDataCollector.recordData(TEST_RESULT_BASE64_NUMBER_OF_DOCUMENTS_PREPOPULATED_KEY, numDocumentRows);
  }

  /**
   * Logs that a binary response was converted to a document.
   */
  public static void logIntegrationBinarySuccess() {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_SUCCESS_CONVERSION_BINARY_FEATURE_KEY);
  }

  /**
   * Logs that a binary response could not be converted to a document.
   */
  public static void logIntegrationBinaryError() {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_ERROR_CONVERSION_BINARY_FEATURE_KEY);
  }

  /**
   * Logs the size of a binary file in kilobytes.
   *
   * @param totalFileSize a long of the total file size
   */
  public static void logIntegrationBinaryDocumentSizeKB(long totalFileSize) {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_DOCUMENT_SIZE_BINARY_KEY, totalFileSize / 1024);
  }

  /**
   * Logs when a received binary file is too large to be converted to a document.
   */
  public static void logIntegrationBinaryDocSizeLimitExceeded() {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_DOCUMENT_SIZE_LIMIT_EXCEEDED_BINARY_KEY);
  }

  /**
   * Records the auth scheme configured on the connected system.
   * For some auth schemes the result of the execution decides which metric is recorded.
   * Execution is combined for reads and writes.
   */
  public static void logConnectedSystemAuthType(ConnectedSystem connectedSystem, Value<Dictionary> result) {
    // Optional.of throws NullPointerException on a null connected system, and a switch on a null
    // string throws too. Any unrecognised auth type falls to the default and is recorded as none.
    String authType = ConnectedSystemAuthUtil.getConnectedSystemAuthType(Optional.of(connectedSystem));

    switch (authType) {
      case "API Key":
        ProductMetricsAggregatedDataCollector.recordData(EXEC_AUTH_API_KEY);
        break;
      case "Basic":
        ProductMetricsAggregatedDataCollector.recordData(EXEC_AUTH_BASIC_KEY);
        break;
      case "Google Service Account":
        if (ConnectedSystemAuthUtil.isServiceAccountDomainWideDelegation(connectedSystem)) {
          ProductMetricsAggregatedDataCollector.recordData(EXEC_AUTH_GSA_DWD_KEY);
        } else {
          ProductMetricsAggregatedDataCollector.recordData(EXEC_AUTH_GSA_KEY);
        }
        break;
      case "OAuth 2.0":
        ProductMetricsAggregatedDataCollector.recordData(EXEC_AUTH_OAUTH_CODE_KEY);
        break;
      case "OAuth Client Credentials Grant":
        // The auth details value is cast to Dictionary; any other type throws ClassCastException
        // here.
        if (ConnectedSystemAuthUtil.hasAdditionalParameters((Dictionary) ConnectedSystemAuthUtil.getAuthDetailsFromCS(connectedSystem).getValue())) {
          ProductMetricsAggregatedDataCollector.recordData(EXEC_AUTH_CLIENT_CRED_WITH_ADDITIONAL_PARAMS_KEY);
        } else {
          ProductMetricsAggregatedDataCollector.recordData(EXEC_AUTH_CLIENT_CRED_KEY);
        }
        break;
      // These three schemes record from the execution result instead of the configuration. A
      // result without the expected field records no auth metric for the execution.
      case "OAuth 2.0: SAML Bearer Assertion as Authorization Grant": {
        logOAuthSamlGrantAuthResult(result);
        break;
      }
      case "OpenID Connect": {
        logOpenIdConnectAuthResult(result);
        break;
      }
      case "AWS Signature V4": {
        logAWSSignatureV4AuthResult(result);
        break;
      }
      default:
        ProductMetricsAggregatedDataCollector.recordData(EXEC_AUTH_NONE_KEY);
        break;
    }
  }

  public static void logIntegrationAuthType(String authType) {
    // Only Basic is told apart here. Every other type, including schemes that
    // logConnectedSystemAuthType distinguishes, is recorded as none. A null authType throws
    // NullPointerException.
    switch (authType) {
      case "Basic":
        ProductMetricsAggregatedDataCollector.recordData(EXEC_AUTH_BASIC_KEY);
        break;
      default:
        ProductMetricsAggregatedDataCollector.recordData(EXEC_AUTH_NONE_KEY);
        break;
    }
  }

  public static void logAWSSignatureV4AuthResult(Value<Dictionary> result) {
    Value value = result.getValue().getValue("result");
    // Nothing is recorded when the result field or its value is missing, or when the record has no
    // statusCode.
    if (value != null && value.getValue() != null) {
      com.torneno.core.data.Record responseValue = ((com.torneno.core.data.Record) value.getValue());
      if (responseValue.get("statusCode") != null) {
        // The cast unboxes the stored object, so the status code must be held as an Integer; any
        // other numeric type throws ClassCastException.
        int statusCode = (int)responseValue.get("statusCode");
        // a forbidden response means the request signature was rejected
        String aWSSignature = statusCode == HttpStatus.FORBIDDEN.value() ? EXEC_AWS_SIGNATURE_V4_SIGNING_FAILURE : EXEC_AWS_SIGNATURE_V4_SIGNING_SUCCESS;
        ProductMetricsAggregatedDataCollector.recordData(aWSSignature);
      }
    }
  }

  public static void logOAuthSamlGrantAuthResult(Value<Dictionary> result) {
    Value value = result.getValue().getValue("success");
    if (value != null) {
      // A success field of false records the failure key; a missing field records nothing.
      boolean isSuccess = value.booleanValue();
      String oauthSaml = isSuccess ? EXEC_AUTH_OAUTH_SAML_GRANT_KEY_SUCCESS : EXEC_AUTH_OAUTH_SAML_GRANT_KEY_FAILURE;
      ProductMetricsAggregatedDataCollector.recordData(oauthSaml);
      }
  }

  public static void logOpenIdConnectAuthResult(Value<Dictionary> result) {
    Value success = result.getValue().getValue("success");
    if (success != null) {
      boolean isSuccess = success.booleanValue();
      String oidcFeatureKey = isSuccess ? EXEC_AUTH_OPENID_CONNECT_KEY_SUCCESS : EXEC_AUTH_OPENID_CONNECT_KEY_FAILURE;
      ProductMetricsAggregatedDataCollector.recordData(oidcFeatureKey);
    }
  }

  /**
   * Sent when a body content type is selected to be auto converted.
   *
   * @param contentType a String of the content type used, typically a MIME type.
   * @param autoConvertCheckboxValue a String of the selected checkbox value
   */
  public static void logIntegrationAutoConvertCheckboxValue(String contentType, String autoConvertCheckboxValue) {
    // The content type and checkbox value go into the key unchanged, unlike the cleaned segments
    // used in logExecution.
    String AutoConvertCheckboxValueKey = String.format("integrationDesigner.requestBody.%s.%s", contentType, autoConvertCheckboxValue);
    ProductMetricsAggregatedDataCollector.recordData(AutoConvertCheckboxValueKey);
  }

  /**
   * Logs the timeout an integration was executed with.
   *
   * @param isWrite a boolean whether the integration is for a write or read operation.
   * @param timeout a Long of the configured timeout in milliseconds
   */
  public static void logIntegrationExecutedWithTimeout(boolean isWrite, Long timeout) {
    // The dots on both sides join the key segments, e.g.
    // "integration.execution.[system.http].write.custom.configuredTimeoutMS".
    String readOrWrite = isWrite ? ".write." : ".read.";
    ProductMetricsAggregatedDataCollector.recordData(INTEGRATION_EXECUTION + INTEGRATION_TYPE + readOrWrite + "custom.configuredTimeoutMS", timeout);
  }

  /**
   * Logs the duration of the queue wait on an execution with timeout.
   *
   * @param waitTime the number of milliseconds spent waiting in the queue.
   */
  public static void logIntegrationTimeoutThreadPoolWait(long waitTime) {
    ProductMetricsAggregatedDataCollector.recordData(INTEGRATION_EXECUTION + INTEGRATION_TYPE + ".threadpool.queueWaitTimeMs", waitTime);
  }

  /**
   * Logs the timeout an integration exceeded.
   *
   * @param isWrite a boolean whether the integration is for a write or read operation.
   * @param timeout a Long of the value in milliseconds that was exceeded.
   */
  public static void logIntegrationExceededConfiguredTimeout(boolean isWrite, Long timeout) {
    String readOrWrite = isWrite ? ".write." : ".read.";
    ProductMetricsAggregatedDataCollector.recordData(INTEGRATION_EXECUTION + INTEGRATION_TYPE + readOrWrite + "custom.exceededTimeoutMS", timeout);
  }

  public static void logNumberOfEmptyHeadersIgnored(int ignoredCount) {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_EMPTY_HEADERS_IGNORED_KEY, ignoredCount);
  }

  public static void logNumberOfEmptyQueryParametersIgnored(int ignoredCount) {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_EMPTY_QUERY_PARAMETERS_IGNORED_KEY, ignoredCount);
  }

  /**
   * Sent whenever an request is executed with HTTP request/response logging enabled
   */
  public static void logIntegrationHttpRequestResponseLoggingEnabled() {
    ProductMetricsAggregatedDataCollector.recordData(HTTP_REQUEST_RESPONSE_LOGGED_ENABLED_INTEGRATION_KEY);
  }

  /**
   * Logs the body content types of a write integration execution.
   *
   * @param parameters a Dictionary of the integration parameters
   */
  public void logWriteIntegration(Dictionary parameters) {
    // The top-level write counter is recorded once per call in addition to the content-type
    // metrics, so it counts executions whatever the body type.
    logExecution(parameters, WRITE_INTEGRATION_FEATURE_KEY);
    // top level metric to count the features
    ProductMetricsAggregatedDataCollector.recordData(WRITE_INTEGRATION_KEY);
  }

  public void logReadIntegration(Dictionary parameters) {
    logExecution(parameters, READ_INTEGRATION_FEATURE_KEY);
    // top level metric to count the features
    ProductMetricsAggregatedDataCollector.recordData(READ_INTEGRATION_KEY);
  }

  /**
   * Combined executions record only the content-type metrics under the shared body key; no
   * top-level read or write counter is added.
   */
  public void logCombinedIntegration(Dictionary parameters) {
    logExecution(parameters, COMBINED_INTEGRATION_FEATURE_KEY);
  }

  /**
   * Logs the request body size in kilobytes.
   *
   * @param requestBodySize long of the size of the body in bytes
   */
  public static void logRequestBodySize(long requestBodySize) {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_NON_DOC_REQUEST_BODY_SIZE_KEY, requestBodySize / 1024);
  }

  /**
   * Logs the response body size in kilobytes.
   *
   * @param responseBodySize long of the size of the body in bytes
   */
  public static void logResponseBodySize(long responseBodySize) {
    ProductMetricsAggregatedDataCollector.recordData(EXEC_NON_DOC_RESPONSE_BODY_SIZE_KEY, responseBodySize / 1024);
  }

  /**
   * We care about the type of content that is being passed into the request in general (including setting a blank content-type header)
   * We also care about multi-parts and when there are multiple content types within the multi-part
   */
  private void logExecution(Dictionary parameters, String key) {
    String contentType = httpRequestParameterConverter.retrieveAndCalculateContentType(parameters);
    String noContentTypeKey = "noContentType";
    // The content type must not be null. An empty one, such as a blank content-type header, is
    // recorded under the noContentType suffix rather than skipped.
    if (contentType.isEmpty()) {
      ProductMetricsAggregatedDataCollector.recordData(key + "." + noContentTypeKey);
    } else {
      String keyWithBodyContentType = key + "." + getCleanedContentTypeToLog(contentType);
      ProductMetricsAggregatedDataCollector.recordData(keyWithBodyContentType);
      // The uncleaned content type is compared, so only an exact match with the multipart choice
      // triggers the per-part metrics.
      if (HttpContentTypeChoices.MULTIPART_FORM_DATA.value().equals(contentType)) {
        boolean isMultipartExpression = httpRequestParameterConverter.isMultipartExpression(parameters);
        logIntegrationMultipartExpression(isMultipartExpression, keyWithBodyContentType);

        List<HttpFormPart> formParts = httpRequestParameterConverter.retrieveMultipartBody(parameters);
        // The part count is recorded before the loop, so an empty part list still records 0 parts
        // and no per-part keys.
        ProductMetricsAggregatedDataCollector.recordData(keyWithBodyContentType + ".numberOfParts", formParts.size());

        // Each part records one count under the multipart key, so two parts of the same type count
        // twice. For example, a part with an empty type records key + ".multipart.noContentType".
        for (HttpFormPart formPart : formParts) {
          String formPartContentType = formPart.getContentType();
          String formPartKeyWithContentType = keyWithBodyContentType;
          // A part's content type must not be null; an empty one gets the same noContentType
          // suffix as the body.
          if (formPartContentType.isEmpty()) {
            formPartKeyWithContentType = formPartKeyWithContentType + "." + noContentTypeKey;
          } else {
            formPartKeyWithContentType = formPartKeyWithContentType + "." + getCleanedContentTypeToLog(formPartContentType);
          }
          ProductMetricsAggregatedDataCollector.recordData(formPartKeyWithContentType);
        }
      }
    }
  }

  private String getCleanedContentTypeToLog(String contentType) {
    boolean valueInEnum = Arrays.stream(HttpContentTypeChoices.values()).map(HttpContentTypeChoices::value).collect(Collectors.toList()).contains(contentType);

    // Multipart is checked before the general mapping so that all multipart bodies share the
    // single segment "multipart", which the per-part keys are then nested under.
    if (contentType.equals(HttpContentTypeChoices.MULTIPART_FORM_DATA.value())) {
      return "multipart";
    } else {
      // Only content types listed in HttpContentTypeChoices keep their own key segment, with
      // spaces and slashes turned into underscores (a listed "a/b" becomes "a_b"). Any other value
      // collapses to "custom", so free-form input cannot add new metric keys.
      return valueInEnum ? contentType.replaceAll("[ /]", "_") : "custom";
    }
  }
}
