// Stand-in for the platform's AWS Signature V4 library: a request to sign; signing adds to its headers.
package com.torneno.aws4auth.model;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.NameValuePair;

public class AWSSigV4Request {
  private final InputStream content;
  private final AWSSigV4Method method;
  private final String endpointUrl;
  private final long timeMillis;
  private final List<Header> headers;
  private final List<NameValuePair> parameters;

  public AWSSigV4Request(InputStream content, AWSSigV4Method method, String endpointUrl, long timeMillis,
      List<Header> headers, List<NameValuePair> parameters) {
    this.content = content;
    this.method = method;
    this.endpointUrl = endpointUrl;
    this.timeMillis = timeMillis;
    this.headers = headers == null ? new ArrayList<>() : headers;
    this.parameters = parameters == null ? new ArrayList<>() : parameters;
  }

  public InputStream getContent() {
    return content;
  }

  public AWSSigV4Method getMethod() {
    return method;
  }

  public String getEndpointUrl() {
    return endpointUrl;
  }

  public long getTimeMillis() {
    return timeMillis;
  }

  public List<Header> getHeaders() {
    return headers;
  }

  public List<NameValuePair> getParameters() {
    return parameters;
  }
}
