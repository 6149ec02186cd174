package com.torneno.connectedsystems.http.execution.httperrorinfoproviders;

import com.torneno.connectedsystems.http.exception.LargeIntegrationResponseLockUnavailableException;
import com.torneno.connectedsystems.http.exception.LargeIntegrationResponsePermitUnavailableException;
import com.torneno.connectedsystems.http.exception.LargeIntegrationResponseSizeExceededException;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.services.spring.ServiceContextProvider;

/**
 * Turns the three large-response exceptions into error info: the message key is the exception's
 * bundle key and the tokens are its limits. The instanceof checks run in the order shown, so an
 * exception that matches more than one type takes the first branch's tokens. Any other exception
 * is rejected with IllegalArgumentException.
 */
public class LargeIntegrationResponseSizeExceededErrorInfoProvider implements HttpErrorInfoProvider {
  private final ServiceContextProvider contextProvider;

  public LargeIntegrationResponseSizeExceededErrorInfoProvider(ServiceContextProvider contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public HttpErrorInfo getHttpErrorInfo(String endpoint, Exception e) {
    if (e instanceof LargeIntegrationResponsePermitUnavailableException) {
      LargeIntegrationResponsePermitUnavailableException largeResponseException = (LargeIntegrationResponsePermitUnavailableException) e;
      // Three tokens, in this order: the maximum number of permits, the normal response limit in
      // MB and the large response limit in MB.
      return new HttpErrorInfo(
          contextProvider.get(),
          largeResponseException.getBundleKey(),
          new Object[] {
              largeResponseException.getMaxNumPermits(),
              largeResponseException.getNormalResponseLimitInMb(),
              largeResponseException.getLargeResponseLimitInMb()
          }
      );
    } else if (e instanceof LargeIntegrationResponseLockUnavailableException) {
      LargeIntegrationResponseLockUnavailableException lockUnavailableException = (LargeIntegrationResponseLockUnavailableException) e;
      // Two tokens: the normal limit, then the large limit, both in MB.
      return new HttpErrorInfo(
          contextProvider.get(),
          lockUnavailableException.getBundleKey(),
          new Object[] {
              lockUnavailableException.getNormalResponseLimitInMb(),
              lockUnavailableException.getLargeResponseLimitInMb()
          }
      );
    } else if (e instanceof LargeIntegrationResponseSizeExceededException) {
      LargeIntegrationResponseSizeExceededException sizeExceededException = (LargeIntegrationResponseSizeExceededException) e;
      // One token: the large response limit in MB.
      return new HttpErrorInfo(
          contextProvider.get(),
          sizeExceededException.getBundleKey(),
          new Object[] {
              sizeExceededException.getLargeResponseLimitInMb()
          }
      );
    }
    throw new IllegalArgumentException("Exception must be of type LargeIntegrationResponseSizeExceededException");
  }
}
