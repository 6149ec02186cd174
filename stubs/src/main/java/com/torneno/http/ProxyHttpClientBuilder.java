// Stand-in for the platform: builds HTTP clients that go through the configured proxy.
package com.torneno.http;

import com.torneno.suite.cfg.ProxyConfigurationData;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

public class ProxyHttpClientBuilder {
  private final ProxyConfigurationData proxyConfiguration;

  public ProxyHttpClientBuilder(ProxyConfigurationData proxyConfiguration) {
    this.proxyConfiguration = proxyConfiguration;
  }

  public CloseableHttpClient build() {
    HttpClientBuilder builder = HttpClientBuilder.create().useSystemProperties();
    if (proxyConfiguration.isEnabled()) {
      HttpHost proxy = new HttpHost(proxyConfiguration.getHost(), proxyConfiguration.getPort());
      builder.setProxy(proxy);
      if (proxyConfiguration.isAuthRequired()) {
        BasicCredentialsProvider credentials = new BasicCredentialsProvider();
        credentials.setCredentials(new AuthScope(proxy),
            new UsernamePasswordCredentials(proxyConfiguration.getUsername(), proxyConfiguration.getPassword()));
        builder.setDefaultCredentialsProvider(credentials);
      }
    }
    return builder.build();
  }
}
