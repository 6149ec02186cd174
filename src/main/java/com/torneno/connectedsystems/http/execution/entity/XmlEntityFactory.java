/*
 * Converts a record held under "body" into an XML request body when the MIME type is exactly
 * application/xml and automatic conversion is enabled. buildEntity converts the record through an
 * XmlConversionContext and logs the UTF-8 size on real runs. It then lets EntitySerializerHelper
 * produce the entity, falling back to a UTF-8 string entity holding the XML text.
 */
package com.torneno.connectedsystems.http.execution.entity;

import com.torneno.connectedsystems.http.HttpContentTypeChoices;
import com.torneno.connectedsystems.http.converter.HttpRequestParameterConverter;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.torneno.type.ExtendedTypeService;
import com.torneno.type.xmlconversion.XmlConversionContext;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;

public class XmlEntityFactory implements HttpEntityFactory {

  private final HttpRequestParameterConverter parameterConverter;
  private final ExtendedTypeService extendedTypeService;
  private final EntitySerializerHelper entitySerializerHelper;

  public XmlEntityFactory(ExtendedTypeService extendedTypeService, EntitySerializerHelper entitySerializerHelper,
                          HttpRequestParameterConverter parameterConverter) {
    this.parameterConverter = parameterConverter;
    this.extendedTypeService = extendedTypeService;
    this.entitySerializerHelper = entitySerializerHelper;
  }

  @Override
  public boolean accept(Dictionary parameters, String mimeType) {
    Value bodyValue = parameters.getValue("body");

    if (bodyValue == null) {
      return false;
    }

    // Only a Record qualifies here; dictionaries and lists make accept return false, unlike the
    // JSON factory.
    boolean isCDT = bodyValue.getValue() instanceof com.torneno.core.data.Record;

    boolean isXml = mimeType.equals(HttpContentTypeChoices.APPLICATION_XML.value());
    boolean isAutoParseEnabled = parameterConverter.isAutomaticConversionEnabled(parameters);
    return isCDT && isXml && isAutoParseEnabled;
  }

  @Override
  public HttpEntitySupplier getEntitySupplier(Dictionary parameters, String mimeType, boolean forDiagnostics) {
    // Conversion is deferred until the supplier runs, and each run converts the captured
    // parameters again.
    return () -> buildEntity(parameters, mimeType, forDiagnostics);
  }

  private HttpEntity buildEntity(Dictionary parameters, String mimeType, boolean forDiagnostics)
      throws IOException, TalsatraException {

    XmlConversionContext xmlContext = new XmlConversionContext(extendedTypeService, false, true);

    String xmlBody = null;
    try {
      xmlBody = parameterConverter.retrieveAndConvertBodyToXml(parameters, xmlContext);
    } catch (TalsatraException e) {
      throw new RuntimeException(e);
    }

    if (!forDiagnostics) {
      HttpIntegrationProductMetricsLogger.logRequestBodySize(xmlBody.getBytes(StandardCharsets.UTF_8).length);
    }

    // The adapter wraps the same context that produced xmlBody, so the helper works with the
    // context used for the conversion.
    ContextAdapter contextAdapter = new ContextAdapter(xmlContext);

    Optional<HttpEntity> httpEntityOptional = entitySerializerHelper.generateEntity(
      parameters, mimeType, forDiagnostics, contextAdapter, xmlBody
    );
    if (httpEntityOptional.isPresent()) {
      return httpEntityOptional.get();
    } else {
      return new StringEntity(xmlBody, ContentType.create(mimeType, StandardCharsets.UTF_8));
    }
  }
}
