/*
 * Builds a JSON request body from a record, dictionary or list held under the "body" parameter.
 * accept only matches when the MIME type is exactly application/json and automatic conversion is
 * enabled. getEntitySupplier defers the work to buildEntity, which converts the body through a
 * JsonContext and logs its size on real runs. It then lets EntitySerializerHelper supply the
 * entity, falling back to a plain UTF-8 string entity.
 */
package com.torneno.connectedsystems.http.execution.entity;

import com.torneno.connectedsystems.http.HttpContentTypeChoices;
import com.torneno.connectedsystems.http.converter.HttpRequestParameterConverter;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.expr.server.scriptingfunctions.JsonFunctions;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.type.TalsatraTypeLong;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.json.JsonContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class JsonEntityFactory implements HttpEntityFactory {

  private final HttpRequestParameterConverter parameterConverter;
  private final ExtendedTypeService extendedTypeService;
  private final EntitySerializerHelper entitySerializerHelper;

  public JsonEntityFactory(ExtendedTypeService extendedTypeService, EntitySerializerHelper entitySerializerHelper,
                           HttpRequestParameterConverter parameterConverter) {
    this.parameterConverter = parameterConverter;
    this.extendedTypeService = extendedTypeService;
    this.entitySerializerHelper = entitySerializerHelper;
  }

  @Override
  public boolean accept(Dictionary parameters, String mimeType) {
    // A missing "body" entry returns false before the type checks below, which would otherwise
    // dereference null.
    Value bodyValue = parameters.getValue("body");

    if (bodyValue == null) {
      return false;
    }

    boolean isCDT = bodyValue.getValue() instanceof com.torneno.core.data.Record;
    boolean isDictionary = bodyValue.getLongType().equals(TalsatraTypeLong.DICTIONARY);
    boolean isList = bodyValue.getType().isListType();
    // String equality is exact, so a MIME type in different letter case or carrying extra
    // parameters such as a charset does not match.
    boolean isJson = mimeType.equals(HttpContentTypeChoices.APPLICATION_JSON.value());
    boolean isAutoParseEnabled = parameterConverter.isAutomaticConversionEnabled(parameters);
    return (isCDT || isDictionary || isList) && isJson && isAutoParseEnabled;
  }

  @Override
  public HttpEntitySupplier getEntitySupplier(Dictionary parameters, String mimeType, boolean forDiagnostics) {
    // Nothing is converted until the supplier is invoked, and each invocation reruns buildEntity
    // on the captured parameters; the lambda's checked IOException and TalsatraException pass
    // through the supplier.
    return () -> buildEntity(parameters, mimeType, forDiagnostics);
  }

  private HttpEntity buildEntity(Dictionary parameters, String mimeType, boolean forDiagnostics)
      throws IOException, TalsatraException {
    JsonContext jsonContext = JsonFunctions.buildJsonContext(extendedTypeService, true);
    boolean isRemoveNullOrEmptyJsonFieldsEnabled = parameterConverter.isRemoveNullOrEmptyJsonFieldsEnabled(parameters);
    // The flag has to be set on the context before the conversion below, because the conversion
    // works through this same context.
    jsonContext.removeNullOrEmptyFields(isRemoveNullOrEmptyJsonFieldsEnabled);
    String jsonBody = parameterConverter.retrieveAndConvertBodyToJson(parameters, jsonContext);

    if (!forDiagnostics) {
      // The size is counted in UTF-8 bytes, the same charset the fallback entity uses; diagnostic
      // builds skip the metric.
      HttpIntegrationProductMetricsLogger.logRequestBodySize(jsonBody.getBytes(StandardCharsets.UTF_8).length);
    }

    ContextAdapter contextAdapter = new ContextAdapter(jsonContext);

    Optional<HttpEntity> httpEntityOptional = entitySerializerHelper.generateEntity(
        parameters, mimeType, forDiagnostics, contextAdapter, jsonBody
    );
    // An empty Optional from the helper means the serialized JSON is sent as is, tagged with the
    // request MIME type and UTF-8.
    if (httpEntityOptional.isPresent()) {
      return httpEntityOptional.get();
    } else {
      return new StringEntity(jsonBody, ContentType.create(mimeType, StandardCharsets.UTF_8));
    }
  }
}
