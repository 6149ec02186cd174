// Stand-in for the platform: marks outgoing integration requests with a W3C traceparent header
// when a trace is running.
package com.torneno.object.remote.tracing;

import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.SafeTracer;

import java.security.SecureRandom;

import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.protocol.HttpContext;

public class TracingHttpRequestInterceptor implements HttpRequestInterceptor {
  private static final SecureRandom RANDOM = new SecureRandom();

  private final SafeTracer safeTracer;

  public TracingHttpRequestInterceptor(SafeTracer safeTracer) {
    this.safeTracer = safeTracer;
  }

  @Override
  public void process(HttpRequest request, HttpContext context) {
    try (CloseableSpan span = safeTracer.createCloseableSpanIfParent("integration http request")) {
      if (span != null && !span.isNoOp() && !request.containsHeader("traceparent")) {
        request.addHeader("traceparent", "00-" + hex(16) + "-" + hex(8) + "-01");
      }
    }
  }

  private static String hex(int bytes) {
    byte[] id = new byte[bytes];
    RANDOM.nextBytes(id);
    StringBuilder sb = new StringBuilder();
    for (byte b : id) {
      sb.append(String.format("%02x", b));
    }
    return sb.toString();
  }
}
