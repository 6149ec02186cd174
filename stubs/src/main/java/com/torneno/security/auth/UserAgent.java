// Stand-in for the platform: reads what kind of client a User-Agent header names.
package com.torneno.security.auth;

import java.util.regex.Pattern;

public class UserAgent {
  private static final Pattern MOBILE = Pattern.compile("(?i)android|iphone|ipad|ipod|mobile|talsatra/");

  private final String header;

  public UserAgent(String header) {
    this.header = header == null ? "" : header;
  }

  /** Whether the request comes from a phone's or tablet's browser or the mobile app. */
  public boolean isMobileBrowser() {
    return MOBILE.matcher(header).find();
  }
}
