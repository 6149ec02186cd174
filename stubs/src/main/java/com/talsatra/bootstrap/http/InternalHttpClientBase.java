// Stand-in for the platform: the maker's bootstrap HTTP client library. An Apache HttpClient that
// goes through the configured proxy (unless the target host is excluded) and reads each response
// body into memory, refusing bodies above MAX_RESPONSE_SIZE_MB.
package com.talsatra.bootstrap.http;

import com.talsatra.bootstrap.io.ResponseSizeException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class InternalHttpClientBase implements InternalHttpClient {
  public static final long MAX_RESPONSE_SIZE_MB = 10;
  private static final long MAX_RESPONSE_BYTES = MAX_RESPONSE_SIZE_MB * 1024 * 1024;

  private final CloseableHttpClient client;
  private final ProxyConfigData proxy;

  public InternalHttpClientBase(ProxyConfigData proxy) {
    this.proxy = proxy;
    HttpClientBuilder builder = HttpClientBuilder.create();
    if (proxy != null && proxy.isEnabled()) {
      HttpHost proxyHost = new HttpHost(proxy.getHost(), proxy.getPort());
      DefaultProxyRoutePlanner viaProxy = new DefaultProxyRoutePlanner(proxyHost);
      DefaultRoutePlanner direct = new DefaultRoutePlanner(null);
      builder.setRoutePlanner((target, request, context) -> proxy.isExcludedHost(target.getHostName())
          ? direct.determineRoute(target, request, context)
          : viaProxy.determineRoute(target, request, context));
    }
    this.client = builder.build();
  }

  @Override
  public HttpResponse execute(HttpRequestBase request) throws IOException {
    return execute(request, HttpClientContext.create());
  }

  @Override
  public HttpResponse execute(HttpRequestBase request, HttpClientContext context) throws IOException {
    addProxyCredentials(context);
    HttpResponse response = client.execute(request, context);
    HttpEntity entity = response.getEntity();
    if (entity != null) {
      response.setEntity(buffer(entity));
    }
    return response;
  }

  private void addProxyCredentials(HttpContext context) {
    if (proxy == null || !proxy.isEnabled() || !proxy.isAuthRequired()) {
      return;
    }
    HttpClientContext clientContext = HttpClientContext.adapt(context);
    CredentialsProvider credentials = clientContext.getCredentialsProvider();
    if (credentials == null) {
      credentials = new BasicCredentialsProvider();
      clientContext.setCredentialsProvider(credentials);
    }
    credentials.setCredentials(new AuthScope(proxy.getHost(), proxy.getPort()),
        new UsernamePasswordCredentials(proxy.getUsername(), proxy.getPassword()));
  }

  private static HttpEntity buffer(HttpEntity entity) throws IOException {
    if (entity.getContentLength() > MAX_RESPONSE_BYTES) {
      EntityUtils.consumeQuietly(entity);
      throw new ResponseSizeException(MAX_RESPONSE_SIZE_MB);
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (InputStream in = entity.getContent()) {
      byte[] chunk = new byte[8192];
      for (int n; (n = in.read(chunk)) != -1; ) {
        bytes.write(chunk, 0, n);
        if (bytes.size() > MAX_RESPONSE_BYTES) {
          throw new ResponseSizeException(MAX_RESPONSE_SIZE_MB);
        }
      }
    }
    ByteArrayEntity buffered = new ByteArrayEntity(bytes.toByteArray());
    buffered.setContentType(entity.getContentType());
    buffered.setContentEncoding(entity.getContentEncoding());
    return buffered;
  }

  @Override
  public void close() {
    try {
      client.close();
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
