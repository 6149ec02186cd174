/*
 * Maps connection, document, size and timeout exceptions to error info: the exception type picks a
 * message key, and the endpoint, cut to its base form or stripped of query parameters, becomes the
 * message token. The checks run in the order shown and the first match wins. The last check flags
 * a peer-unverified certificate that names the cloud host on a request sent to some other host.
 * Everything else maps to the general code, and the service context is fetched again on each call.
 */
package com.torneno.connectedsystems.http.execution.httperrorinfoproviders;

import com.torneno.connectedsystems.http.exception.HttpStreamTooLargeException;
import com.torneno.connectedsystems.http.exception.IntegrationTimeoutException;
import com.torneno.connectedsystems.http.execution.URIHelper;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.documentwriting.exceptions.ContentTooLargeException;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suiteapi.common.exceptions.InvalidVersionException;
import com.torneno.suiteapi.common.exceptions.PrivilegeException;
import com.torneno.suiteapi.common.exceptions.TooManyDocumentsException;
import com.torneno.suiteapi.content.exceptions.InvalidContentException;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URISyntaxException;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;

public class HttpGenericExceptionErrorInfoProvider implements HttpErrorInfoProvider {
  /**
   * A request whose host ends with this suffix counts as a request to the cloud site.
   */
  public static final String TALSATRA_CLOUD_HOSTNAME = "appiancloud.com";

  public static final String TALSATRA_CLOUD_COMMON_NAME = "CN=*." + TALSATRA_CLOUD_HOSTNAME;

  private final ServiceContextProvider contextProvider;

  public HttpGenericExceptionErrorInfoProvider(ServiceContextProvider contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public HttpErrorInfo getHttpErrorInfo(String endpoint, Exception e) {
    ServiceContext sc = contextProvider.get();

    String baseEndpoint = URIHelper.buildBaseEndpoint(endpoint);
    // The cloud-specific and general codes use this query-stripped form, and every other branch
    // uses the base endpoint.
    String endpointWithoutQueryParams = URIHelper.stripEndpointQueryParameters(endpoint);

    // Refused connections, unreachable hosts and connect timeouts are all reported as a request timeout.
    // The ConnectException is checked on the cause, since it arrives wrapped in another exception.
    if (e.getCause() instanceof ConnectException || e instanceof NoRouteToHostException || e instanceof ConnectTimeoutException) {
      return new HttpErrorInfo(sc, REQUEST_TIMEOUT_CODE, new String[] { baseEndpoint });
    }
    else if (e instanceof InvalidContentException || e instanceof InvalidVersionException || e instanceof PrivilegeException) {
      return new HttpErrorInfo(sc, DOCUMENT_NOT_VISIBLE_CODE, new String[] { baseEndpoint });
    }
    else if (e instanceof TooManyDocumentsException) {
      return new HttpErrorInfo(sc, TOO_MANY_DOCUMENTS_CODE, new String[] { baseEndpoint });
    }
    else if (e instanceof HttpStreamTooLargeException) {
      // The key comes from the exception itself, so each too-large variant keeps its own code.
      String errorCode = ((HttpStreamTooLargeException) e).getErrorCode();
      return new HttpErrorInfo(sc, errorCode, new String[] { baseEndpoint });
    }
    else if (e instanceof ContentTooLargeException) {
      return new HttpErrorInfo(sc, RESPONSE_STREAM_TOO_LARGE_CODE, new String[] { baseEndpoint });
    }
    else if (e instanceof IntegrationTimeoutException) {
      // This code gets an empty token array instead of the endpoint.
      return new HttpErrorInfo(sc, INTEGRATION_CONFIGURED_TIMEOUT_EXCEPTION, new String[0]);
    }
    else if (potentialHostNotFoundFromCloudSite(endpoint, e)) {
      // Only this branch and the general one below pass the exception along with the tokens.
      return new HttpErrorInfo(sc, TALSATRA_CLOUD_SPECIFIC_CODE, new String[] { endpointWithoutQueryParams }, e);
    }
    return new HttpErrorInfo(sc, GENERAL_ERROR_CODE, new String[] { endpointWithoutQueryParams }, e);
  }

  private boolean potentialHostNotFoundFromCloudSite(String endpoint, Exception e) {
    if (!(e instanceof SSLPeerUnverifiedException)) {
      return false;
    }
    boolean requestToCloudSite;
    try {
      requestToCloudSite = new URI(endpoint).getHost().endsWith(TALSATRA_CLOUD_HOSTNAME);
    } catch (URISyntaxException ignored) {
      // A malformed endpoint cannot be classified, so it falls through to the general code.
      return false;
    }
    boolean errorReferencesCloudCertificate = e.getMessage().contains(TALSATRA_CLOUD_COMMON_NAME);
    // True only for a request to another host whose failure names the cloud wildcard certificate;
    // a request to the cloud host itself is never reported this way.
    return !requestToCloudSite && errorReferencesCloudCertificate;
  }
}
