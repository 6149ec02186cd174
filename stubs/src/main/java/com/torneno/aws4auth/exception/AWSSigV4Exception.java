// Stand-in for the platform's AWS Signature V4 library: a signing failure.
package com.torneno.aws4auth.exception;

public class AWSSigV4Exception extends RuntimeException {
  public AWSSigV4Exception(String message) {
    super(message);
  }
}
