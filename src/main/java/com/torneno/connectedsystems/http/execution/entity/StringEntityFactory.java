/*
 * Sends the text body unchanged under whatever MIME type is given, and accepts every request. The
 * private buildEntity reads the text and logs its size on real runs. It then passes the text to
 * the protected overload, which checks the UTF-8 size limit before building the entity.
 */
package com.torneno.connectedsystems.http.execution.entity;

import com.torneno.connectedsystems.http.constants.HttpCommunicationDirection;
import com.torneno.connectedsystems.http.converter.HttpRequestParameterConverter;
import com.torneno.connectedsystems.http.execution.pipeline.logging.HttpIntegrationProductMetricsLogger;
import com.torneno.connectedsystems.http.validator.HttpBodyValidator;
import com.torneno.core.data.Dictionary;

import java.nio.charset.StandardCharsets;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.client.entity.EntityBuilder;
import org.apache.http.entity.ContentType;

public class StringEntityFactory implements HttpEntityFactory {

  protected final HttpRequestParameterConverter parameterConverter;

  public StringEntityFactory(HttpRequestParameterConverter parameterConverter) {
    this.parameterConverter = parameterConverter;
  }

  @Override
  public boolean accept(Dictionary parameters, String mimeType) {
    // No condition is checked, so this factory matches any parameters and any MIME type.
    return true;
  }

  @Override
  public HttpEntitySupplier getEntitySupplier(Dictionary parameters, String mimeType, boolean forDiagnostics) {
    return () -> buildEntity(parameters, mimeType, forDiagnostics);
  }

  protected HttpEntity buildEntity(String body, String mimeType) {
    // The size check runs before the entity is built, while the caller logs the metric before this
    // check, so an oversized body is still recorded.
    HttpBodyValidator.validateBodySizeLimit(body, Consts.UTF_8, HttpCommunicationDirection.REQUEST);
    return EntityBuilder.create()
        .setText(body)
        .setContentType(ContentType.create(mimeType, Consts.UTF_8))
        .build();
  }

  private HttpEntity buildEntity(Dictionary parameters, String mimeType, boolean forDiagnostics) {
    String body = parameterConverter.retrieveTextBody(parameters);

    if (!forDiagnostics) {
      HttpIntegrationProductMetricsLogger.logRequestBodySize(body.getBytes(StandardCharsets.UTF_8).length);
    }

    return buildEntity(body, mimeType);
  }

}
