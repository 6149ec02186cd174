/*
 * Extends the Apache HttpCore request executor so that request and response details are copied
 * into a DiagnosticBuilder, and so that the entity of a request answered with 303 can be made
 * repeatable when a feature toggle is on. The superclass execute sends through doSendRequest and
 * reads through doReceiveResponse, and both overrides write into the same builder.
 */
package com.torneno.connectedsystems.http.execution;

import com.torneno.core.configuration.FeatureToggles;

import java.io.IOException;
import java.util.Objects;

import org.apache.http.HttpClientConnection;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestExecutor;

public class ApacheCustomHttpRequestExecutor extends HttpRequestExecutor {

  private final DiagnosticBuilder diagnosticBuilder;
  private final FeatureToggles featureToggles;

  public ApacheCustomHttpRequestExecutor(final DiagnosticBuilder diagnosticBuilder, final FeatureToggles featureToggles) {
    this.diagnosticBuilder = Objects.requireNonNull(diagnosticBuilder);
    this.featureToggles = featureToggles;
  }

  @Override
  protected HttpResponse doSendRequest(final org.apache.http.HttpRequest request, final HttpClientConnection conn, final HttpContext context)
      throws IOException, HttpException {
      // Headers and request line are captured before the superclass writes the request to the
      // connection.
      diagnosticBuilder.addRequestHeaders(request.getAllHeaders())
      .addRequestLine(request.getRequestLine().toString());
    return super.doSendRequest(request, conn, context);
  }

  @Override
  public HttpResponse execute(final org.apache.http.HttpRequest request, final HttpClientConnection conn, final HttpContext context)
      throws IOException, HttpException {
    HttpResponse response = super.execute(request, conn, context);
    // With the toggle off the response is returned untouched; with it on, only an entity-carrying
    // request that got status 303 is changed.
    if (!featureToggles.isFollowPostRedirectsEnabled()) {
      return response;
    } else if ((request instanceof HttpEntityEnclosingRequest) && (response.getStatusLine().getStatusCode() == 303)) {
      HttpEntityEnclosingRequest entityEnclosingRequest = (HttpEntityEnclosingRequest) request;
      HttpEntity entity = entityEnclosingRequest.getEntity();
      // A missing or already repeatable entity is left alone; otherwise it is wrapped in a
      // DelegatingEntity set to repeatable and put back on the same request object.
      if (entity != null && !entity.isRepeatable()) {
        DelegatingEntity delegatingEntity = new DelegatingEntity(entity);
        delegatingEntity.setRepeatable(true);

        entityEnclosingRequest.setEntity(delegatingEntity);
      }
    }
    return response;
  }

  @Override
  protected HttpResponse doReceiveResponse(final org.apache.http.HttpRequest request, final HttpClientConnection conn,
      final HttpContext context) throws HttpException, IOException {
    HttpResponse httpResponse = super.doReceiveResponse(request, conn, context);
    // Records the headers of the response read here before it goes back to execute.
    diagnosticBuilder.setInitialResponseHeaders(httpResponse.getAllHeaders());
    return httpResponse;
  }
}
