package com.torneno.connectedsystems.http.execution;

import java.util.Arrays;
import java.util.Optional;

import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpOptions;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpTrace;

/**
 * Container class for all supported HttpMethods information.
 * <p>
 * Enums aren't really supposed to have state but they do have the ability to have functions and properties when each
 * enum invokes a constructor so it is basically the same thing.  We use an immutable object stored as an attribute
 * that each enum is instantiated with.
 * <p>
 */
public enum HttpMethods {
  /**
   * Each constant pairs the wire method name with a constructor reference, so every lookup builds
   * a fresh request object that no other caller shares.
   */
  GET("GET", HttpGet::new),
  TRACE("TRACE", HttpTrace::new),
  HEAD("HEAD", HttpHead::new),
  OPTIONS("OPTIONS", HttpOptions::new),
  POST("POST", HttpPost::new),
  PUT("PUT", HttpPut::new),
  DELETE("DELETE", HttpDeleteWithBody::new),
  PATCH("PATCH", HttpPatch::new);

  private final String methodName;
  private final transient MethodBuilder builder;

  private HttpMethods(String method, MethodBuilder builder) {
    this.methodName = method;
    this.builder = builder;
  }

  /**
   * Create request bases based on the methods supported by the http client.  If not supported, then return an empty Optional.
   * <p>
   * @param requestedMethod is the method to be generated.
   * @return the appropriate requested method or an empty Optional
   */
  public static Optional<HttpRequestBase> generateSupportedMethod(String requestedMethod) {
    // Matching is case-insensitive. A null name matches nothing and yields an empty Optional.
    for (HttpMethods method : HttpMethods.values()) {
      if (method.methodName.equalsIgnoreCase(requestedMethod)) {
        return Optional.of(method.builder.build());
      }
    }
    return Optional.ofNullable(null);
  }

  /**
   * Rather than maintaining a static list, the best approach is to determine if the method is extending
   * HttpEntityEnclosingRequestBase by generating an Http method and testing for its type
   * <p>
   * @param requestedMethod is the method used to send the request
   * @return whether or not the requested HTTP method supports a request body
   */
  public static boolean doesMethodSupportBody(String requestedMethod) {
    // Builds a throwaway request only to test its type. In the Apache client, GET, TRACE, HEAD and
    // OPTIONS do not extend the entity-enclosing base, while POST, PUT and PATCH do. Unknown or
    // null names return false.
    for (HttpMethods method : HttpMethods.values()) {
      if (method.methodName.equalsIgnoreCase(requestedMethod)) {
        return method.builder.build() instanceof HttpEntityEnclosingRequestBase;
      }
    }
    return false;
  }

  public static boolean isSupportedMethod(String requestedMethod) {
    // Matches on the enum constant name rather than methodName; the two are identical for every
    // constant here.
    return Arrays.stream(HttpMethods.values()).anyMatch(m -> m.name().equalsIgnoreCase(requestedMethod));
  }

  /**
   * A small function signature for a lambda object
   */
  private interface MethodBuilder {
    HttpRequestBase build();
  }
}
