/*
 * Classifies an SSL failure by the root cause of its exception chain. An expired certificate or a
 * failed certificate-path build each gets its own code, with the base endpoint as both message and
 * guidance token. Any other cause gets the general code, with the full endpoint and the exception
 * itself.
 */
package com.torneno.connectedsystems.http.execution.httperrorinfoproviders;

import com.torneno.connectedsystems.http.execution.URIHelper;
import com.torneno.connectedsystems.http.execution.error.HttpErrorInfo;
import com.torneno.services.ServiceContext;
import com.torneno.services.spring.ServiceContextProvider;

import java.security.cert.CertPathBuilderException;
import java.security.cert.CertificateExpiredException;

import org.apache.commons.lang.exception.ExceptionUtils;

public class SslExceptionErrorInfoProvider implements HttpErrorInfoProvider {
  private final ServiceContextProvider contextProvider;

  public SslExceptionErrorInfoProvider(ServiceContextProvider contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public HttpErrorInfo getHttpErrorInfo(String endpoint, Exception e) {
    String baseEndpoint = URIHelper.buildBaseEndpoint(endpoint);
    String typeOfSslException = determineSslExceptionType(e);
    ServiceContext sc = contextProvider.get();
    if (typeOfSslException.equals(GENERAL_ERROR_CODE)) {
      return new HttpErrorInfo(sc, GENERAL_ERROR_CODE, new String[] { endpoint }, e);
    }
    return new HttpErrorInfo(sc, typeOfSslException, new String[] { baseEndpoint }, new String[] { baseEndpoint });
  }

  private String determineSslExceptionType(Exception e) {
    // An expired certificate as root cause gets its own error code
    if (ExceptionUtils.getRootCause(e) instanceof CertificateExpiredException) {
      return SSL_EXPIRED_CERTIFICATE_CODE;
    }
    // A failed certificate path build (e.g. PKIX path building failed) as root cause
    else if (ExceptionUtils.getRootCause(e) instanceof CertPathBuilderException) {
      return SSL_CERT_PATH_INVALID_CODE;
    }
    return GENERAL_ERROR_CODE;
  }
}
