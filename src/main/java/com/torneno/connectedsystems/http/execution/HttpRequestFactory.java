/*
 * Builds HttpRequest objects from a parameter dictionary and shared parameters.
 * httpRequestFromParameters() reads method, headers, query parameters, content type and URL
 * through the parameter converter, passes them to httpRequestFromValues() to create the request
 * base, then attaches a body supplier for execution and a separately built one for diagnostics.
 * Bodies come from the entity factory registry only for methods whose Apache request class is
 * entity enclosing; other methods get a supplier that returns null.
 */
package com.torneno.connectedsystems.http.execution;

import com.torneno.connectedsystems.ConnectedSystem;
import com.torneno.connectedsystems.http.HttpContentTypeChoices;
import com.torneno.connectedsystems.http.converter.HttpRequestParameterConverter;
import com.torneno.connectedsystems.http.execution.entity.HttpEntityFactoryRegistry;
import com.torneno.connectedsystems.http.execution.entity.HttpEntitySupplier;
import com.torneno.connectedsystems.utils.SharedParameterUtil;
import com.torneno.core.configuration.FeatureToggles;
import com.torneno.core.data.Dictionary;
import com.torneno.security.ssl.CertificateSslContextFactory;
import com.torneno.suite.cfg.ProxyConfigurationData;
import com.torneno.suiteapi.common.exceptions.TalsatraException;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Optional;

import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.util.EntityUtils;

public class HttpRequestFactory {

  private final ProxyConfigurationData proxyConfiguration;
  private final CertificateSslContextFactory contextFactory;
  private final HttpRequestParameterConverter parameterConverter;
  private final HttpEntityFactoryRegistry entityFactoryRegistry;
  private final FeatureToggles featureToggles;

  public HttpRequestFactory(
      CertificateSslContextFactory contextFactory,
      ProxyConfigurationData proxyConfiguration,
      HttpRequestParameterConverter parameterConverter,
      HttpEntityFactoryRegistry httpEntityFactoryRegistry,
      FeatureToggles featureToggles
  ) {
    this.contextFactory = contextFactory;
    this.proxyConfiguration = proxyConfiguration;
    this.parameterConverter = parameterConverter;
    this.entityFactoryRegistry = httpEntityFactoryRegistry;
    this.featureToggles = featureToggles;
  }

  public HttpRequest httpRequestFromParameters(
      Dictionary parameters,
      Dictionary sharedParameters,
      DiagnosticBuilder diagnosticBuilder,
      Optional<ConnectedSystem> connectedSystem
  ) throws URISyntaxException, IOException, TalsatraException {
    String mimeType = parameterConverter.retrieveAndCalculateContentType(parameters);
    // The URL is either the connected system's base URL joined with a relative path or the
    // explicit URL, as decided by getEndpointUrl().
    String endpointUrl = getEndpointUrl(sharedParameters, connectedSystem);
    String method = parameterConverter.retrieveMethod(parameters);
    List<Header> headers = parameterConverter.retrieveHeaders(parameters);
    List<NameValuePair> queryParameters = parameterConverter.retrieveQueryParameters(parameters);
    // Built now but evaluated only when execute() asks for the body.
    HttpEntitySupplier runtimeEntitySupplier = httpRequestBodySupplierForExecution(parameters);
    boolean isBodyDoc = parameterConverter.isBodyDocument(parameters);

    HttpRequest httpRequest = httpRequestFromValues(endpointUrl, method, headers, queryParameters, mimeType, isBodyDoc);
    httpRequest.setRuntimeEntitySupplier(runtimeEntitySupplier);

    // Generating the string body separately to only compute it when necessary
    diagnosticBuilder.addRequestBody(() -> createStringRequestBody(parameters, httpRequest));

    // Replaces the request's default diagnostics builder, so timings go to the caller's builder
    // that also holds the body.
    httpRequest.setDiagnosticBuilder(diagnosticBuilder);
    return httpRequest;
  }

  public HttpEntitySupplier httpRequestBodySupplierForDiagnostics(Dictionary parameters) {
    return httpRequestBodySupplierFromParameters(parameters, true);
  }

  public HttpEntitySupplier httpRequestBodySupplierForExecution(Dictionary parameters) {
    return httpRequestBodySupplierFromParameters(parameters, false);
  }

  public HttpEntitySupplier httpRequestBodySupplierFromParameters(Dictionary parameters, Boolean forDiagnostics) {
    // A method without body support, e.g. GET, gets a supplier returning null, which execute()
    // treats as no body.
    if (!HttpMethods.doesMethodSupportBody(parameterConverter.retrieveMethod(parameters))) {
      return () -> null;
    }
    String mimeType = parameterConverter.retrieveAndCalculateContentType(parameters);
    // The registry picks a factory by parameters and content type; the flag tells that factory
    // whether the entity is for diagnostics or for sending.
    return entityFactoryRegistry.getFactory(parameters, mimeType).getEntitySupplier(parameters, mimeType, forDiagnostics);
  }

  public HttpRequest httpRequestFromValues(
      String endpointUrl,
      String method,
      List<Header> headers,
      List<NameValuePair> queryParameters,
      String mimeType,
      boolean isBodyDoc
  ) throws URISyntaxException {
    HttpRequest httpRequest = new HttpRequest(contextFactory, proxyConfiguration, featureToggles);

    // An unsupported method name gives an empty Optional, and get() then throws
    // NoSuchElementException.
    HttpRequestBase httpRequestBase = HttpMethods.generateSupportedMethod(method).get();
    URIBuilder uriBuilder = new URIBuilder(new URI(endpointUrl));

    // Query parameters are appended to any query already in the endpoint URL.
    if (!queryParameters.isEmpty()) {
      uriBuilder.addParameters(queryParameters);
    }
    httpRequestBase.setURI(uriBuilder.build());

    // Add headers
    httpRequestBase.setHeaders(headers.toArray(new Header[] {}));
    if (httpRequestBase instanceof HttpEntityEnclosingRequestBase) {
      String contentTypeHeader;
      // Multipart requests get a fixed boundary parameter in the header rather than a charset.
      if (HttpContentTypeChoices.MULTIPART_FORM_DATA.value().equals(mimeType)) {
        contentTypeHeader = "multipart/form-data; boundary=TnQmfygKfP801A_kE1bGL-7YAFk_k6gl9";
      } else if (isBodyDoc) {
        // Document bodies use the mime type as is, with no charset parameter appended.
        contentTypeHeader = mimeType;
      } else {
        // Other bodies get a UTF-8 charset, e.g. "application/json" becomes "application/json;
        // charset=UTF-8".
        contentTypeHeader = ContentType.create(mimeType, Consts.UTF_8).toString();
      }
      // Add the content type if the user didn't define one in the headers.
      // Checking against name case insensitive because HTTP headers are case insensitive
      if (headers.stream().noneMatch((header -> HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(header.getName())))) {
        httpRequestBase.addHeader(HttpHeaders.CONTENT_TYPE, contentTypeHeader);
      }
    }
    httpRequest.setRequestBase(httpRequestBase);

    return httpRequest;
  }

  public String getEndpointUrl(Dictionary sharedParameters, Optional<ConnectedSystem> connectedSystem) {
    boolean inheritUrl = parameterConverter.retrieveIsInheritedUrlOptionSelected(sharedParameters);
    String url;
    // Inheritance applies only when the option is selected and a connected system is present;
    // otherwise the explicit URL is used.
    if (inheritUrl && connectedSystem.isPresent()) {
      String baseUrl = SharedParameterUtil.getBaseUrl(connectedSystem.get());
      String relativePath = parameterConverter.retrieveRelativePath(sharedParameters);
      url = URIHelper.appendPathToBaseUrl(baseUrl, relativePath);
    } else {
      url = parameterConverter.retrieveUrl(sharedParameters);
    }
    return url;
  }

  private String createStringRequestBody(Dictionary parameters, HttpRequest httpRequest) throws TalsatraException, IOException {
    // Uses the diagnostics supplier, a different entity from the one sent, so rendering the body
    // here does not consume the request entity.
    HttpEntity diagnosticHttpEntity = httpRequestBodySupplierForDiagnostics(parameters).get();

    if (diagnosticHttpEntity != null && httpRequest.getRequestBase() instanceof HttpEntityEnclosingRequestBase) {
      // Decoded with the platform default charset; an empty string is returned when there is no
      // entity or the method carries no body.
      return EntityUtils.toString(diagnosticHttpEntity, Charset.defaultCharset());
    } else {
      return "";
    }
  }

}
