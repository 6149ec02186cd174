// Stand-in for the platform: the maker's invocation library. Response details of any call: the
// response as text, or the exception's kind and message (and those of its causes); the labels
// come from the localizer when its bundle has them.
package com.talsatra.invocation.generics;

import com.talsatra.bootstrap.localization.Localizer;
import com.talsatra.invocation.interfaces.ResponseDetailsProvider;

import java.util.LinkedHashMap;
import java.util.Map;

public class GenericResponseDetailsProvider implements ResponseDetailsProvider {
  private final Localizer localizer;

  public GenericResponseDetailsProvider(Localizer localizer) {
    this.localizer = localizer;
  }

  @Override
  public Map<String, Object> getResponseDetails(Object response, Exception exception) {
    Map<String, Object> details = new LinkedHashMap<>();
    if (response != null) {
      details.put(label("responseDetails.response", "Response"), String.valueOf(response));
    }
    if (exception != null) {
      details.put(label("responseDetails.exception", "Exception"), exception.getClass().getName());
      details.put(label("responseDetails.message", "Message"), exception.getMessage());
      Throwable cause = exception.getCause();
      for (int depth = 1; cause != null && cause != exception; depth++, cause = cause.getCause()) {
        details.put(label("responseDetails.cause", "Cause") + " " + depth, cause.getClass().getName() + ": " + cause.getMessage());
      }
    }
    return details;
  }

  private String label(String key, String fallback) {
    return localizer != null && localizer.hasText(key) ? localizer.getText(key) : fallback;
  }
}
