// Stand-in for the platform: the maker's invocation library. Describes a service call's response
// (or the exception that took its place) for the designer's response diagnostic.
package com.talsatra.invocation.interfaces;

import java.util.Map;

public interface ResponseDetailsProvider {
  Map<String, Object> getResponseDetails(Object response, Exception exception);
}
