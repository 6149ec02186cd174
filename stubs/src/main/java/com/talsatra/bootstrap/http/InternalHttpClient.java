// Stand-in for the platform: the maker's bootstrap HTTP client library.
package com.talsatra.bootstrap.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;

public interface InternalHttpClient extends AutoCloseable {
  HttpResponse execute(HttpRequestBase request) throws IOException;

  HttpResponse execute(HttpRequestBase request, HttpClientContext context) throws IOException;

  @Override
  void close();
}
