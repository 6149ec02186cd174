// Stand-in for the platform: the maker's bootstrap library. Thrown by InternalHttpClientBase when a
// response body is larger than the client accepts.
package com.talsatra.bootstrap.io;

import java.io.IOException;

public class ResponseSizeException extends IOException {
  private final long sizeInMB;

  public ResponseSizeException(long sizeInMB) {
    super("The response is larger than " + sizeInMB + " MB");
    this.sizeInMB = sizeInMB;
  }

  public long getSizeInMB() {
    return sizeInMB;
  }
}
