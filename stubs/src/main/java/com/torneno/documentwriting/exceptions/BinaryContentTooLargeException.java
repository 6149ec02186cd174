// Stand-in for the platform's document-writing library: a binary document over the byte limit.
package com.torneno.documentwriting.exceptions;

public class BinaryContentTooLargeException extends ContentTooLargeException {
  private final long bytesLimit;

  public BinaryContentTooLargeException(long bytesLimit) {
    super("The document is larger than the limit of " + bytesLimit + " bytes");
    this.bytesLimit = bytesLimit;
  }

  public long getMegabytesLimit() {
    return bytesLimit / 1_000_000L;
  }
}
