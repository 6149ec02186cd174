/*
 * Routes each exception from a failed HTTP request to the provider registered for its exact
 * runtime class, or to the default provider when none is registered, and returns that provider's
 * error info unchanged.
 */
package com.torneno.connectedsystems.http.execution.httperrorinfoproviders;

import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;

import java.util.Map;

public class HttpErrorInfoProviderAggregate implements HttpErrorInfoProvider {
  private final Map<Class, HttpErrorInfoProvider> PROVIDERS;
  private final HttpErrorInfoProvider DEFAULT_PROVIDER; // Default converter for any exception class that is not found

  public HttpErrorInfoProviderAggregate(Map<Class, HttpErrorInfoProvider> providers, HttpErrorInfoProvider defaultProvider) {
    this.PROVIDERS = providers;
    this.DEFAULT_PROVIDER = defaultProvider;
  }

  private HttpErrorInfoProvider getConverter(Exception exception) {
    // The lookup uses getClass(), not instanceof, so a subclass of a mapped exception type does
    // not match and goes to the default provider.
    HttpErrorInfoProvider converter = PROVIDERS.get(exception.getClass());
    if (converter != null) {
      return converter;
    }
    return DEFAULT_PROVIDER;
  }

  @Override
  public HttpErrorInfo getHttpErrorInfo(String endpoint, Exception e) {
    return getConverter(e).getHttpErrorInfo(endpoint, e);
  }
}
