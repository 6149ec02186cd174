// Stand-in for the platform: the proxy HTTP client builder bean.
package com.torneno.http;

import com.torneno.suite.cfg.ProxyConfiguration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProxyHttpClientBuilderSpringConfig {
  @Bean
  public ProxyHttpClientBuilder proxyHttpClientBuilder(ProxyConfiguration proxyConfiguration) {
    return new ProxyHttpClientBuilder(proxyConfiguration);
  }
}
