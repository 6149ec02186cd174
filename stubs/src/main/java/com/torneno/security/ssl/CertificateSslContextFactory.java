// Stand-in for the platform: the SSL context for outbound connections (the JVM's default trust).
package com.torneno.security.ssl;

import javax.net.ssl.SSLContext;

import org.apache.http.ssl.SSLContexts;

public class CertificateSslContextFactory {
  private volatile SSLContext sslContext;

  public SSLContext getOrCreateSslContext() {
    if (sslContext == null) {
      synchronized (this) {
        if (sslContext == null) {
          sslContext = SSLContexts.createSystemDefault();
        }
      }
    }
    return sslContext;
  }
}
