/*
 * Sends one HTTP request through Apache HttpClient and returns its response. Callers set the
 * request base and optionally set an auth scheme, a body supplier, a diagnostics builder or a
 * client builder; execute() then fills the shared client builder with SSL, timeouts, user agent,
 * request executor and proxy, builds a client and runs the request in the held context. The
 * request base must be set before execute() or any of the configure and delegate methods, since
 * they read it directly. The returned response is wrapped so that closing it also closes the
 * client built for that call.
 */
package com.torneno.connectedsystems.http.execution;

import com.torneno.connectedsystems.http.apikey.APIConfiguration;
import com.torneno.connectedsystems.http.execution.entity.HttpEntitySupplier;
import com.torneno.core.configuration.FeatureToggles;
import com.torneno.security.ssl.CertificateSslContextFactory;
import com.torneno.suite.cfg.ProxyConfiguration;
import com.torneno.suite.cfg.ProxyConfigurationData;
import com.torneno.suiteapi.common.exceptions.TalsatraException;
import com.google.common.primitives.Ints;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHeaders;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpRequestExecutor;

/**
 * Class representing a request object that uses URI, header and Request type to enable sending the request.
 * <p>
 */
public class HttpRequest {

  /**
   * Default timeout of 2 hours
   */
  private static final Integer DEFAULT_TIMEOUT_MILLIS = Ints.checkedCast(TimeUnit.HOURS.toMillis(2));
  /**
   * Sent as the User-Agent on every client that execute() builds.
   */
  private static final String DEFAULT_AGENT = "Talsatra";

  private final CertificateSslContextFactory contextFactory;
  private final ProxyConfigurationData proxyConfiguration;
  private final FeatureToggles featureToggles;

  /**
   * Execution context passed to the client; the auth configure methods replace it, and
   * configureProxy() adds proxy credentials to whichever context is current at execute time.
   */
  private HttpClientContext context;
  private HttpRequestBase requestBase;
  /**
   * Produces the body at execute time; the default returns null, which leaves the entity unset.
   */
  private HttpEntitySupplier runtimeEntitySupplier;
  private DiagnosticBuilder diagnosticBuilder;
  /**
   * Recomputed by each execute() call, so it describes only the most recent execution.
   */
  private boolean isProxyAuthEnabled;
  /**
   * Reused across execute() calls, so settings applied in one call stay on it for the next.
   */
  private HttpClientBuilder httpClientBuilder;
  /**
   * The builder on which configureProxy() last set the configured proxy, or null if none is set.
   */
  private HttpClientBuilder proxiedBuilder;

  public HttpRequest(
      CertificateSslContextFactory contextFactory,
      ProxyConfigurationData proxyConfiguration,
      FeatureToggles featureToggles
  ) {
    // Fails fast with NullPointerException rather than at execute time.
    this.contextFactory = Objects.requireNonNull(contextFactory);
    this.proxyConfiguration = Objects.requireNonNull(proxyConfiguration);
    this.featureToggles = Objects.requireNonNull(featureToggles);
    this.runtimeEntitySupplier = () -> null;
    this.diagnosticBuilder = new TimingDiagnosticBuilder();
    this.context = HttpClientContext.create();
    this.httpClientBuilder = HttpClients.custom();
  }

  /**
   * The caller owns the returned response and must close it, which closes the client too. The
   * client is closed here when execution throws.
   */
  public CloseableHttpResponse execute(Integer connectionTimeoutMillis) throws IOException, TalsatraException {

    // A null timeout falls back to two hours (7,200,000 ms) for all three timeouts.
    RequestConfig requestConfig = getRequestConfig(connectionTimeoutMillis);
    HttpRequestExecutor requestExec = new ApacheCustomHttpRequestExecutor(diagnosticBuilder, featureToggles);
    // These setters mutate the held builder in place, so a builder passed to
    // setHttpClientBuilder() receives them too.
    HttpClientBuilder clientBuilder = httpClientBuilder.useSystemProperties().setSslcontext(contextFactory.getOrCreateSslContext()).setUserAgent(DEFAULT_AGENT)
        .setDefaultRequestConfig(requestConfig).setRequestExecutor(requestExec);
    // Must run after the URI is set, because the excluded-host check reads the request's host.
    configureProxy(clientBuilder);
    CloseableHttpClient client = clientBuilder.build();

    // Only entity-enclosing methods get a body; a null entity from the supplier sends none.
    if (requestBase instanceof HttpEntityEnclosingRequestBase) {
      HttpEntity httpEntity = runtimeEntitySupplier.get();
      if (httpEntity != null) {
        ((HttpEntityEnclosingRequestBase) requestBase).setEntity(httpEntity);
      }
    }

    diagnosticBuilder.markRequestStartTime();
    CloseableHttpResponse httpResponse = null;
    try {
      httpResponse = client.execute(requestBase, context);
      diagnosticBuilder.markRequestEndTime().addStatusLine(httpResponse.getStatusLine().toString())
          .setFinalResponseHeaders(httpResponse.getAllHeaders());
    } catch (Exception e) {
      // The response is non-null here only when execution succeeded but reading its status line or
      // headers threw.
      if (httpResponse != null) {
        httpResponse.close();
      }
      if (client != null) {
        client.close();
      }

      throw e;
    }

    // Closing the response also closes the client built for it, with its connection manager.
    final CloseableHttpResponse response = httpResponse;
    // Dynamic proxy forwarding every CloseableHttpResponse call to the real response; unwrapping
    // InvocationTargetException rethrows the real response's own exception, and the finally block
    // closes the client on close() even if closing the response throws.
    return (CloseableHttpResponse) Proxy.newProxyInstance(CloseableHttpResponse.class.getClassLoader(),
        new Class<?>[] {CloseableHttpResponse.class}, (proxy, method, args) -> {
          try {
            return method.invoke(response, args);
          } catch (InvocationTargetException e) {
            throw e.getCause();
          } finally {
            if ("close".equals(method.getName())) {
              client.close();
            }
          }
        });
  }

  /*
   * Exposed Apache Request methods
   */

  public CredentialsProvider getCredentialsProvider() {
    // Reflects the current context, which configureBasicAuth() or configureAPIKey() may have
    // replaced.
    return context.getCredentialsProvider();
  }

  public URI getURI() {
    return requestBase.getURI();
  }

  public void abort() {
    requestBase.abort();
  }

  public Header[] getHeaders(String headerName) {
    return requestBase.getHeaders(headerName);
  }

  public HttpRequest configureBasicAuth(String username, String password, Boolean isPreemptive) {
    // Replaces the whole context, so nothing set on the previous context object carries over.
    this.context = HttpContextFactoryByAuth.createBasicAuthContextWithUsernamePw(requestBase, username, password, isPreemptive);
    return this;
  }

  public HttpRequest configureAPIKey(APIConfiguration apiConfiguration) {
    this.context = HttpContextFactoryByAuth.createContextWithAPIAuth(requestBase, apiConfiguration);
    return this;
  }

  public HttpRequest configureOAuth(String token) {
    Header authHeader = new BasicHeader(HttpHeaders.AUTHORIZATION, "Bearer " + token);
    // Overwrites an existing Authorization header instead of adding a second one.
    if (requestBase.containsHeader(HttpHeaders.AUTHORIZATION)) {
      requestBase.setHeader(authHeader);
    } else {
      requestBase.addHeader(authHeader);
    }
    return this;
  }

  public HttpRequest configureOAuthTokenBaseRequest(HttpPost method) {
    // Swaps in a fresh diagnostics builder so timings of the token request stay apart from any
    // earlier request.
    this.diagnosticBuilder = new TimingDiagnosticBuilder();
    this.requestBase = method;
    return this;
  }

  /*
   * Private Methods
   */

  private RequestConfig getRequestConfig(Integer connectionTimeoutMillis) {
    if (connectionTimeoutMillis == null) {
      connectionTimeoutMillis = DEFAULT_TIMEOUT_MILLIS;
    }
    // Disabling URI normalization sends the path exactly as built, without collapsing segments or
    // changing encoding.
    return RequestConfig.custom().setConnectionRequestTimeout(connectionTimeoutMillis).setConnectTimeout(connectionTimeoutMillis)
        .setSocketTimeout(connectionTimeoutMillis).setNormalizeUri(false).build();
  }

  private HttpClientBuilder configureProxy(HttpClientBuilder client) {
    // Reset first so a call that ends up not proxied reports false.
    this.isProxyAuthEnabled = false;
    // If proxy is disabled, proceed with normal execution
    if (proxyConfiguration.isEnabled() && !isExcludedHost(proxyConfiguration.getExcludedHosts())) {
      String proxyHostname = proxyConfiguration.getHost();
      int proxyPort = proxyConfiguration.getPort();
      HttpHost proxyHost = new HttpHost(proxyHostname, proxyPort);

      if (proxyConfiguration.isAuthRequired()) {
        isProxyAuthEnabled = true;
        String proxyUser = proxyConfiguration.getUsername();
        String proxyPass = proxyConfiguration.getPassword();

        // Guards against a context left null by a configure method, so the credentials always have
        // a home.
        if (context == null) {
          context = HttpClientContext.create();
        }

        CredentialsProvider credsProvider = context.getCredentialsProvider();
        if (credsProvider == null) {
          credsProvider = new BasicCredentialsProvider();
          context.setCredentialsProvider(credsProvider);
        }

        // Credentials are scoped to the proxy host and port only, so they are not offered to the
        // target server.
        credsProvider.setCredentials(new AuthScope(proxyHost), new UsernamePasswordCredentials(proxyUser, proxyPass));
      }

      client.setProxy(proxyHost);
      proxiedBuilder = client;
    } else if (proxiedBuilder == client) {
      client.setProxy(null);
      proxiedBuilder = null;
    }
    return client;
  }

  // Check that the hostname matches an exact entry or wildcard pattern from the excluded hosts
  private boolean isExcludedHost(String excludedHosts) {
    ProxyConfiguration.ExcludedHostsUtil comparer = new ProxyConfiguration.ExcludedHostsUtil(excludedHosts);
    // Matches against the host of the current request URI, so the request base must already be
    // set.
    return comparer.isMatch(getURI().getHost());
  }

  public boolean isProxyAuthEnabled() {
    return isProxyAuthEnabled;
  }

  public void setRequestBase(HttpRequestBase requestBase) {
    this.requestBase = requestBase;
  }

  public HttpUriRequest getRequestBase() {
    return this.requestBase;
  }

  public String getMethod() {
    return requestBase.getMethod();
  }

  public void setDiagnosticBuilder(DiagnosticBuilder diagnosticBuilder) {
    this.diagnosticBuilder = diagnosticBuilder;
  }

  public HttpEntitySupplier getRuntimeEntitySupplier() {
    return runtimeEntitySupplier;
  }

  public HttpRequest setRuntimeEntitySupplier(HttpEntitySupplier runtimeEntitySupplier) {
    this.runtimeEntitySupplier = runtimeEntitySupplier;
    return this;
  }

  /**
   * Passing in your customized httpClientBuilder. Note the HttpClientBuilder is mutable and mustn't be modified until after
   * execute() is called. Internally, we call build() to finalize the build before request execution begins in execute(). One caveat,
   * setProxy() is called in the HttpRequest.execute() method to handle proxy authentication. If you need to set a proxy for your httpClient
   * those httpClientBuilder settings will be overwritten.
   *
   * @param httpClientBuilder the HttpClientBuilder used to execute requests
   */
  public void setHttpClientBuilder(HttpClientBuilder httpClientBuilder) {
    // A null argument is ignored and the current builder is kept.
    if (httpClientBuilder != null) {
      this.httpClientBuilder = httpClientBuilder;
    }
  }

  public HttpClientBuilder getHttpClientBuilder() {
    return this.httpClientBuilder;
  }
}
