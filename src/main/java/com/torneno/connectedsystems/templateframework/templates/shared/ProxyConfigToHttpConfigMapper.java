package com.torneno.connectedsystems.templateframework.templates.shared;

import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * A utility class to map configs of HTTP proxies to HTTP request configuration.
 */
class ProxyConfigToHttpConfigMapper {

  /**
   * Timeout in seconds for making connection to the API.
   */
  public static final int TIMEOUT_SECONDS = 10;

  private final ProxyConfigurationData proxyConfigurationData;

  /**
   * Constructor where ProxyConfigurationData get injected.
   */
  public ProxyConfigToHttpConfigMapper(ProxyConfigurationData proxyConfigurationData) {
    this.proxyConfigurationData = proxyConfigurationData;
  }

  /**
   * For a given request url, this method tells whether it needs to go through proxy or not.
   * @return {@link RequestConfig}
   */
  RequestConfig getRequestConfiguration(String host) {
    // RequestConfig takes milliseconds: 10 * 1000 = 10000 ms each for connecting, leasing a pooled
    // connection and waiting between socket reads.
    RequestConfig.Builder requestConfigBuilder = RequestConfig.custom()
        .setConnectTimeout(TIMEOUT_SECONDS * 1000)
        .setConnectionRequestTimeout(TIMEOUT_SECONDS * 1000)
        .setSocketTimeout(TIMEOUT_SECONDS * 1000);
    // Without both conditions no proxy is set and the request goes directly to the host.
    if (proxyConfigurationData.isEnabled() && !proxyConfigurationData.isExcludedHost(host)) {
      String proxyHost = proxyConfigurationData.getHost();
      int proxyPort = proxyConfigurationData.getPort();
      // HttpHost defaults to the http scheme.
      HttpHost proxy = new HttpHost(proxyHost, proxyPort);
      requestConfigBuilder.setProxy(proxy);
    }
    return requestConfigBuilder.build();
  }

  /**
   * Create basic credentialsProvider for proxy server username/password authentication.
   * @return {@link CredentialsProvider}
   */
  CredentialsProvider getProxyCredentialsProvider() {
    CredentialsProvider credentialsProvider = new BasicCredentialsProvider();
    // Credentials are scoped to the proxy host and port only; otherwise an empty provider is
    // returned, never null. This does not check whether the target host is excluded.
    if (proxyConfigurationData.isEnabled() && proxyConfigurationData.isAuthRequired()) {
      AuthScope authScope = new AuthScope(proxyConfigurationData.getHost(), proxyConfigurationData.getPort());
      Credentials credentials = new UsernamePasswordCredentials(proxyConfigurationData.getUsername(), proxyConfigurationData.getPassword());
      credentialsProvider.setCredentials(authScope, credentials);
    }
    return credentialsProvider;
  }
}
