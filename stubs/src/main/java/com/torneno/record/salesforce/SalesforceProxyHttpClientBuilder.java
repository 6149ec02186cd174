// Stand-in for the platform: the host's record replication service.
package com.torneno.record.salesforce;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Builds the HTTP client the platform's Salesforce calls go through, with the JVM's proxy
 * settings (http.proxyHost, ...).
 */
public class SalesforceProxyHttpClientBuilder {
  public CloseableHttpClient build() {
    return HttpClients.custom().useSystemProperties().build();
  }
}
