/*
 * Builds unknown-host error info for a failed request, with the base form of the endpoint as both
 * message and guidance token; the exception's contents play no part.
 */
package com.torneno.connectedsystems.http.execution.httperrorinfoproviders;

import com.torneno.connectedsystems.http.execution.URIHelper;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;

public class UnknownHostExceptionErrorInfoProvider implements HttpErrorInfoProvider {
  private final ServiceContextProvider contextProvider;

  public UnknownHostExceptionErrorInfoProvider(ServiceContextProvider contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public HttpErrorInfo getHttpErrorInfo(String endpoint, Exception e) {
    ServiceContext sc = contextProvider.get();

    String baseEndpoint = URIHelper.buildBaseEndpoint(endpoint);
    // The exception argument is null, unlike the general-code paths of the other providers.
    return new HttpErrorInfo(sc, UNKNOWN_HOST_CODE, new String[] {baseEndpoint}, new String[] {baseEndpoint}, null);
  }
}
