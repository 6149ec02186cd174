// Stand-in for the platform: the maker's shared Google library. HTTP transport options of the
// Google client libraries: through the configured proxy (unless the host is excluded), and, for a
// size-limited factory, refusing responses larger than MAX_RESPONSE_SIZE_MB.
package com.talsatra.google.shared;

import com.talsatra.bootstrap.io.ResponseSizeException;
import com.talsatra.connectedsystems.templateframework.sdk.ProxyConfigurationData;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.cloud.ServiceOptions;
import com.google.cloud.TransportOptions;
import com.google.cloud.http.HttpTransportOptions;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

public final class TransportOptionsFactory {
  public static final long MAX_RESPONSE_SIZE_MB = 10;

  private final long maxResponseBytes;

  private TransportOptionsFactory(long maxResponseBytes) {
    this.maxResponseBytes = maxResponseBytes;
  }

  public static TransportOptionsFactory createSizeLimitedFactory() {
    return new TransportOptionsFactory(MAX_RESPONSE_SIZE_MB * 1024 * 1024);
  }

  public TransportOptions createTransportOption(ProxyConfigurationData proxy) {
    return new SizeLimitedOptions(HttpTransportOptions.newBuilder().setHttpTransportFactory(() -> transport(proxy)),
        maxResponseBytes);
  }

  /** A transport that opens each connection through the proxy unless the proxy excludes the host. */
  static HttpTransport transport(ProxyConfigurationData proxy) {
    if (proxy == null || !proxy.isEnabled()) {
      return new NetHttpTransport();
    }
    Proxy viaProxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.getHost(), proxy.getPort()));
    return new NetHttpTransport.Builder().setConnectionFactory((URL url) -> {
      HttpURLConnection connection = (HttpURLConnection) (proxy.isExcludedHost(url.getHost())
          ? url.openConnection(Proxy.NO_PROXY) : url.openConnection(viaProxy));
      if (proxy.isAuthRequired()) {
        connection.setAuthenticator(new java.net.Authenticator() {
          @Override
          protected java.net.PasswordAuthentication getPasswordAuthentication() {
            return getRequestorType() == RequestorType.PROXY
                ? new java.net.PasswordAuthentication(proxy.getUsername(), proxy.getPassword().toCharArray()) : null;
          }
        });
      }
      return connection;
    }).build();
  }

  /** Transport options whose requests fail with ResponseSizeException on a too large response. */
  static final class SizeLimitedOptions extends HttpTransportOptions {
    private final long maxResponseBytes;

    SizeLimitedOptions(HttpTransportOptions.Builder builder, long maxResponseBytes) {
      super(builder);
      this.maxResponseBytes = maxResponseBytes;
    }

    @Override
    public HttpRequestInitializer getHttpRequestInitializer(ServiceOptions<?, ?> serviceOptions) {
      HttpRequestInitializer delegate = super.getHttpRequestInitializer(serviceOptions);
      return request -> {
        delegate.initialize(request);
        request.setResponseInterceptor(response -> {
          Long length = response.getHeaders().getContentLength();
          if (length != null && length > maxResponseBytes) {
            throw new ResponseSizeException(maxResponseBytes / (1024 * 1024));
          }
        });
      };
    }
  }
}
