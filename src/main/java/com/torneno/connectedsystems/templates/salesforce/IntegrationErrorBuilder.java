/*
 * Implements the three-argument function to build an IntegrationError, taking title, message and
 * detail in that argument order.
 */
package com.torneno.connectedsystems.templates.salesforce;

import com.talsatra.bootstrap.utils.TriFunction;
import com.talsatra.connectedsystems.templateframework.sdk.IntegrationError;

public class IntegrationErrorBuilder implements TriFunction<String, String, String, IntegrationError> {
  @Override
  public IntegrationError apply(String t, String m, String d) {
    return IntegrationError.builder()
        .title(t)
        .message(m)
        .detail(d)
        .build();
  }
}
