// Stand-in for the platform: a URI whose parts can be changed one by one.
package com.torneno.common.net;

import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public class URI {
  private String scheme;
  private String authority;
  private String path;
  private String query;
  private String fragment;

  public URI(String uri) throws URISyntaxException {
    java.net.URI parsed = new java.net.URI(uri);
    this.scheme = parsed.getScheme();
    this.authority = parsed.getRawAuthority();
    this.path = parsed.getRawPath();
    this.query = parsed.getRawQuery();
    this.fragment = parsed.getRawFragment();
  }

  public void setScheme(String scheme) {
    this.scheme = scheme;
  }

  public void setAuthority(String authority) {
    this.authority = authority;
  }

  public void setQuery(String query) {
    this.query = query;
  }

  public String getQuery() {
    return query;
  }

  /** The decoded value of the first query parameter of that name, or null. */
  public String getQueryParameterValue(String name) {
    if (query == null) {
      return null;
    }
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
      if (key.equals(name)) {
        return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
      }
    }
    return null;
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    if (scheme != null) {
      sb.append(scheme).append(':');
    }
    if (authority != null) {
      sb.append("//").append(authority);
    }
    if (path != null) {
      sb.append(path);
    }
    if (query != null) {
      sb.append('?').append(query);
    }
    if (fragment != null) {
      sb.append('#').append(fragment);
    }
    return sb.toString();
  }
}
