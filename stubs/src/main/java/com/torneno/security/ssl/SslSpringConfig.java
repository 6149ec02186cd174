// Stand-in for the platform: the SSL beans.
package com.torneno.security.ssl;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class SslSpringConfig {
  @Bean
  public CertificateSslContextFactory certificateSslContextFactory() {
    return new CertificateSslContextFactory();
  }
}
