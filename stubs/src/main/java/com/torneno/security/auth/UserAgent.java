// Stand-in for the platform: reads a User-Agent header.
package com.torneno.security.auth;

import java.util.regex.Pattern;

public class UserAgent {
  private static final Pattern MOBILE = Pattern.compile("Mobile|Android|iPhone|iPad|iPod|Talsatra(?:Mobile)?/", Pattern.CASE_INSENSITIVE);

  private final String header;

  public UserAgent(String header) {
    this.header = header == null ? "" : header;
  }

  public boolean isMobileBrowser() {
    return MOBILE.matcher(header).find();
  }
}
