// Stand-in for the platform: lets the logging handler add its interceptors to an HTTP client builder.
package com.torneno.integration.logging;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.impl.client.HttpClientBuilder;

public class TalsatraHttpClientBuilderLoggingWrapper {
  private final HttpClientBuilder httpClientBuilder;

  public TalsatraHttpClientBuilderLoggingWrapper(HttpClientBuilder httpClientBuilder) {
    this.httpClientBuilder = httpClientBuilder;
  }

  public TalsatraHttpClientBuilderLoggingWrapper addRequestInterceptor(HttpRequestInterceptor interceptor) {
    httpClientBuilder.addInterceptorLast(interceptor);
    return this;
  }

  public TalsatraHttpClientBuilderLoggingWrapper addResponseInterceptor(HttpResponseInterceptor interceptor) {
    httpClientBuilder.addInterceptorLast(interceptor);
    return this;
  }

  public HttpClientBuilder getHttpClientBuilder() {
    return httpClientBuilder;
  }
}
