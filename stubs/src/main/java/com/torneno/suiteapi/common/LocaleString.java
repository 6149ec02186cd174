// Stand-in for the platform: text with its translations by locale; the stand-in holds one text.
package com.torneno.suiteapi.common;

import java.io.Serializable;

public class LocaleString implements Serializable {
  private static final long serialVersionUID = 1L;
  private final String value;

  public LocaleString(String value) {
    this.value = value;
  }

  public String getValue() {
    return value;
  }

  @Override
  public String toString() {
    return value;
  }
}
