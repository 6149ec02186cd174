/*
 * Reads the parts of an outgoing HTTP request from expression dictionaries and authentication
 * records, and returns them as Java strings, booleans, form-part lists, encoded documents, Apache
 * headers and query pairs. Most string reads go through the helper. The helper casts each value
 * with the Talsatra session of the current service context, so those calls need a service context
 * to be available. Encrypted credentials are decrypted by one of two encryption services; the
 * second handles usernames and retries failed passwords. Header and parameter records share one
 * generic loop that strips line breaks, can drop empty values and reports how many it dropped to
 * the metrics logger.
 */
package com.torneno.connectedsystems.http.converter;

import com.torneno.connectedsystems.http.HttpContentTypeChoices;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.core.API;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.HttpFormPartConstants;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.encryption.InternalEncryptionService;
import com.torneno.expr.server.scriptingfunctions.JsonFunctions;
import com.torneno.services.AbstractServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.TalsatraTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.cdt.EncodedDocument;
import com.torneno.type.cdt.HttpFormPart;
import com.torneno.type.json.JsonContext;
import com.torneno.type.refs.DocumentRefImpl;
import com.torneno.type.xmlconversion.XmlConversionContext;
import com.torneno.type.xmlconversion.XmlConverterWithContext;
import com.torneno.util.BundleUtils;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * Reads HTTP integration settings from expression dictionaries and records. It turns them into
 * strings, documents, form parts and Apache HttpClient headers or query parameters. Every cast to
 * string uses the Talsatra session of the current service context.
 */
public class HttpRequestParameterConverter {
  /**
   * These are bundle keys, not message text; getErrorMessage resolves them in the integration
   * designer bundle for the current locale.
   */
  private static final String NULL_DOCUMENT_BODY = "testResult.nullDocumentBody";
  private static final String FORMPART_VALIDATION_MESSAGE = "httpFormPart.validation";

  /**
   * Primary decryptor, used by getDecryptedString for passwords and API keys whose type is
   * encrypted text.
   */
  private final InternalEncryptionService encryptionService;
  private final ServiceContextProvider serviceContextProvider;
  private final ExtendedTypeService extendedTypeService;
  private final ContentTypeDetector contentTypeDetector;
  /**
   * Second decryptor: always used for encrypted usernames, and for passwords only after the
   * primary service throws DecryptionException.
   */
  private final EncryptionService usernameAndFallbackEncryptionService;
  private final HttpRequestParameterConverterHelper helper;

  public HttpRequestParameterConverter(InternalEncryptionService encryptionService,
                                       ServiceContextProvider serviceContextProvider,
                                       ExtendedTypeService extendedTypeService,
                                       ContentTypeDetector contentTypeDetector,
                                       EncryptionService usernameAndFallbackEncryptionService) {
    this.encryptionService = encryptionService;
    this.serviceContextProvider = serviceContextProvider;
    this.extendedTypeService = extendedTypeService;
    this.contentTypeDetector = contentTypeDetector;
    this.usernameAndFallbackEncryptionService = usernameAndFallbackEncryptionService;

    // The helper has no fields, so one instance is built here rather than injected.
    this.helper = new HttpRequestParameterConverterHelper();
  }

  public String retrieveUrl(Dictionary sharedParameters) {
    return helper.retrieveStringValue(serviceContextProvider, sharedParameters, "url");
  }

  public String retrieveRelativePath(Dictionary sharedParameters) {
    return helper.retrieveStringValue(serviceContextProvider, sharedParameters, "relativePath");
  }

  /**
   * Gives false when the key is missing or its value is not true.
   */
  public boolean retrieveIsInheritedUrlOptionSelected(Dictionary sharedParameters) {
    return helper.retrieveBooleanValue(sharedParameters, "isInheritedUrlOptionSelected");
  }

  public String retrieveMethod(Dictionary parameters) {
    return helper.retrieveStringValue(serviceContextProvider, parameters, "method");
  }

  /**
   * With the auto-detect choice, the content type is not read from the settings but detected from
   * the body. The body is resolved to a document, and its id is handed to the detector. Any other
   * content type value is returned exactly as read.
   */
  public String retrieveAndCalculateContentType(Dictionary parameters) {
    String contentType = helper.retrieveStringValue(serviceContextProvider, parameters, "contentType");
    if (HttpContentTypeChoices.AUTO_DETECT.value().equals(contentType)) {
      EncodedDocument encodedDocument = retrieveDocumentBody(parameters);
      // retrieveDocumentBody builds the document ref from a long id, which is why getId() can be
      // cast to Long here. A null body throws before this point.
      return contentTypeDetector.retrieveContentType((Long) encodedDocument.getDocument().getId());
    }
    return contentType;
  }

  public String retrieveUsername(com.torneno.core.data.Record authDetails) {
    return decryptUsername(authDetails);
  }

  /**
   * Returns null when the record is null or empty, or when its password is null. A
   * DecryptionException from the primary service triggers one retry with the second service, and
   * any exception from that retry is not caught here.
   */
  public String retrievePassword(com.torneno.core.data.Record authDetails) {
    if (helper.isAuthDetailsNull(authDetails, "password")) {
      return null;
    }
    Value fieldValue = authDetails.getValue("password").getRuntimeValue();
    try {
      return getDecryptedString(fieldValue);
    } catch (DecryptionException e) {
      // Retry with the username and fallback encryption service
      return usernameAndFallbackEncryptionService.decrypt((TypedValue) API.valueToTypedValue(fieldValue));
    }
  }

  /**
   * Takes the same route as a password, but without the retry on the second service.
   */
  public String retrieveAPIKey(Value apiKey) {
    return getDecryptedString(apiKey);
  }

  /**
   * Only values whose long type is encrypted text count as encrypted. Every other value is cast to
   * a string as plain text.
   */
  private boolean isEncryptedField(Value fieldValue) {
    return TalsatraTypeLong.ENCRYPTED_TEXT.equals(fieldValue.getLongType());
  }

  /**
   * Unlike a password, an encrypted username goes straight to the second encryption service and
   * never tries the primary one.
   */
  private String decryptUsername(com.torneno.core.data.Record authDetails) {
    if (helper.isAuthDetailsNull(authDetails, "username")) {
      return null;
    }
    Value fieldValue = authDetails.getValue("username").getRuntimeValue();
    if (isEncryptedField(fieldValue)) {
      return usernameAndFallbackEncryptionService.decrypt((TypedValue) API.valueToTypedValue(fieldValue));
    } else {
      return helper.castValueToString(serviceContextProvider, fieldValue);
    }
  }

  /**
   * Shared by retrievePassword and retrieveAPIKey. Plain values are cast with the session of the
   * current service context.
   */
  public String getDecryptedString(Value fieldValue) {
    if (isEncryptedField(fieldValue)){
      return encryptionService.decrypt((TypedValue) API.valueToTypedValue(fieldValue));
    } else {
      return helper.castValueToString(serviceContextProvider, fieldValue);
    }
  }

  /**
   * Gives false for a null or empty record or a null field. Otherwise it gives the field's boolean
   * value, and a null Value also gives false.
   */
  public boolean retrieveIsPreemptive(com.torneno.core.data.Record authDetails) {
    if (helper.isAuthDetailsNull(authDetails, "isPreemptive")) {
      return false;
    }
    Value isPreemptive = authDetails.getValue("isPreemptive");
    return (isPreemptive != null) && isPreemptive.booleanValue();
  }

  public String retrieveTextBody(Dictionary parameters) {
    return helper.retrieveStringValue(serviceContextProvider, parameters, "body");
  }

  /**
   * A null body or an empty list gives an empty list. Otherwise the body must be exactly one form
   * part or a list of form parts. It is then cast to the list-of-form-part type, so
   * HttpFormPart.listOf receives that type whichever shape came in.
   */
  public List<HttpFormPart> retrieveMultipartBody(Dictionary parameters) {
    Value bodyValue = parameters.getDevariantValue("body");
    // isNull is tested first; getLength() == 0 catches a body that is an empty list.
    if (!(bodyValue.isNull() || bodyValue.getLength() == 0)) {
      Type formPartType = Type.getType(HttpFormPartConstants.QNAME);
      // Validation runs before the cast, so a body of any other type fails with the localized
      // form-part message.
      validateBodyIsFormPart(bodyValue, formPartType);
      Session session = ((AbstractServiceContext)serviceContextProvider.get()).getTalsatraSession();
      bodyValue = formPartType.listOf().cast(bodyValue, session);
      return HttpFormPart.listOf((TypedValue) API.valueToTypedValue(bodyValue), extendedTypeService);
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * Uses exact type equality, so a body whose type is neither the form-part type nor its list type
   * is rejected, even when its fields look alike.
   */
  private void validateBodyIsFormPart(Value bodyValue, Type formPartType) {
    final Type bodyValueType = bodyValue.getType();
    final boolean isFormPartSingular = formPartType.equals(bodyValueType);
    final boolean isFormPartList = formPartType.listOf().equals(bodyValueType);
    final boolean isValid = isFormPartSingular || isFormPartList;
    if (!isValid) {
      String errorMsg = getErrorMessage(FORMPART_VALIDATION_MESSAGE);
      // Unchecked, and it carries only the localized text with no cause attached.
      throw new RuntimeException(errorMsg);
    }
  }

  /**
   * The message language follows the locale of the current service context.
   */
  private String getErrorMessage(String messageCode) {
    Locale locale = serviceContextProvider.get().getLocale();
    ResourceBundle bundle = BundleUtils.getBundle("text.java.com.torneno.core.designer.integration", locale);
    return BundleUtils.getText(bundle, messageCode);
  }

  /**
   * The typed body is serialized by JsonFunctions.tojson, and formatting choices come only from
   * the JsonContext passed in.
   */
  public String retrieveAndConvertBodyToJson(Dictionary parameters, JsonContext context) {
    TypedValue body = (TypedValue) parameters.getDevariantValue("body").toTypedValue();
    return JsonFunctions.tojson(extendedTypeService, body, context);
  }

  /**
   * Builds a new converter on each call from the given context, and serializes the typed body with
   * the current service context.
   */
  public String retrieveAndConvertBodyToXml(Dictionary parameters, XmlConversionContext xmlConversionContext)
    throws TalsatraException {
    XmlConverterWithContext xmlConverter = new XmlConverterWithContext(xmlConversionContext);
    TypedValue body = (TypedValue) parameters.getDevariantValue("body").toTypedValue();
    return xmlConverter.toXml(serviceContextProvider.get(), extendedTypeService, null, body, false, null, null);
  }

  /**
   * True exactly when the content type is the auto-detect choice. retrieveAndCalculateContentType
   * uses the same test to treat the body as a document.
   */
  public boolean isBodyDocument(Dictionary parameters) {
    String contentType = helper.retrieveStringValue(serviceContextProvider, parameters, "contentType");
    return HttpContentTypeChoices.AUTO_DETECT.value().equals(contentType);
  }

  public boolean isAutomaticConversionEnabled(Dictionary parameters) {
    return helper.retrieveBooleanValue(parameters, "automaticallyConvert");
  }

  public boolean isRemoveNullOrEmptyJsonFieldsEnabled(Dictionary parameters) {
    return helper.retrieveBooleanValue(parameters, "removeNullOrEmptyJsonFields");
  }

  public boolean isMultipartExpression(Dictionary parameters) {
    return helper.retrieveBooleanValue(parameters, "isMultipartExpression");
  }

  /**
   * Throws a RuntimeException with the localized null-body message when the body is missing or
   * null. Otherwise the body is cast to the document type, whose value is an Integer id, widened
   * to long and wrapped in a document ref. For example, a body naming document 42 gives an
   * EncodedDocument whose ref id is 42L.
   */
  public EncodedDocument retrieveDocumentBody(Dictionary parameters) {
    Value bodyVal = parameters.getDevariantValue("body");
    if (bodyVal == null || bodyVal.isNull()) {
      String errorMsg = getErrorMessage(NULL_DOCUMENT_BODY);
      throw new RuntimeException(errorMsg);
    }
    Session session = ((AbstractServiceContext)serviceContextProvider.get()).getTalsatraSession();
    Value<Integer> castedDoc = Type.DOCUMENT.cast(bodyVal, session);
    EncodedDocument encodedDocument = new EncodedDocument(extendedTypeService);
    Long id = ((Integer)castedDoc.getValue()).longValue();
    encodedDocument.setDocument(new DocumentRefImpl(id));
    return encodedDocument;
  }

  /**
   * Headers come from the "headers" entry, and anything other than a record array gives an empty
   * list. With excludeNullHeaders set, records whose value is null or empty are dropped and
   * counted for the metrics logger.
   */
  public List<Header> retrieveHeaders(Dictionary parameters) {
    boolean excludeNullHeaders = helper.retrieveBooleanValue(parameters, "excludeNullHeaders");
    com.torneno.core.data.Record[] headers = retrieveHeadersOrParameters(parameters.getAtKey("headers"));
    return transformNameValuePairs(headers, BasicHeader::new, excludeNullHeaders, "headers");
  }

  /**
   * Works like retrieveHeaders, reading the "parameters" entry and the excludeNullParams flag
   * instead.
   */
  public List<NameValuePair> retrieveQueryParameters(Dictionary parameters) {
    boolean excludeNullParams = helper.retrieveBooleanValue(parameters, "excludeNullParams");
    com.torneno.core.data.Record[] queryParameters = retrieveHeadersOrParameters(parameters.getAtKey("parameters"));
    return transformNameValuePairs(queryParameters, BasicNameValuePair::new, excludeNullParams, "parameters");
  }

  /**
   * Any other shape, including null or a single record, becomes an empty array, so both callers
   * always get an array.
   */
  private com.torneno.core.data.Record[] retrieveHeadersOrParameters(Object parameter) {
    return parameter instanceof com.torneno.core.data.Record[] ?
            (com.torneno.core.data.Record[])parameter :
            new com.torneno.core.data.Record[0];
  }

  /**
   * Builds one T per record, in input order, removing CR and LF from names and values before the
   * transformer sees them. With excludeNulls set, a record with a null or empty value is skipped.
   * For example, values "a", "" and null give one pair and an ignored count of 2.
   */
  private <T> List<T> transformNameValuePairs(com.torneno.core.data.Record[] records,
                                              NameValueTransformer<T> nameValueTransformer,
                                              boolean excludeNulls,
                                              String pairType) {
    List<T> nameValuePair = Lists.newArrayList();
    if (records == null) {
      return nameValuePair;
    }
    int ignoredCount = 0;
    for (com.torneno.core.data.Record record : records) {
      String name = helper.sanitizeInput(helper.getNameField(record));
      String valueField = helper.getValueField(record);
      // The empty check runs on the raw value, so a value made only of line breaks passes here and
      // becomes an empty string after sanitizing.
      if (excludeNulls && (valueField == null || valueField.isEmpty())) {
        ignoredCount++;
        continue;
      }
      String value = helper.sanitizeInput(valueField);
      nameValuePair.add(nameValueTransformer.transform(name, value));
    }
    // Called even when nothing was skipped; the logger is reached only for a positive count.
    logIgnoredValueCount(pairType, ignoredCount);
    return nameValuePair;
  }

  /**
   * pairType must be "headers" or "parameters". Any other key throws IllegalArgumentException, but
   * only when the count is positive, so with a count of zero any key passes.
   */
  private void logIgnoredValueCount(String pairType, int ignoredCount) {
    if (ignoredCount > 0) {
      if ("headers".equals(pairType)) {
        HttpIntegrationProductMetricsLogger.logNumberOfEmptyHeadersIgnored(ignoredCount);
      } else if ("parameters".equals(pairType)) {
        HttpIntegrationProductMetricsLogger.logNumberOfEmptyQueryParametersIgnored(ignoredCount);
      } else {
        throw new IllegalArgumentException(String.format("Key must be one of %s or %s",
          "headers",
          "parameters"));
      }
    }
  }

  /**
   * Lets BasicHeader::new and BasicNameValuePair::new share the same loop, since both constructors
   * take a name and a value.
   */
  private interface NameValueTransformer<T> {
    T transform(String name, String value);
  }
}
