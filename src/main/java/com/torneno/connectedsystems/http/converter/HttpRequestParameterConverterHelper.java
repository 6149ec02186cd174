/*
 * Provides stateless helpers that read name and value fields from records and flags from
 * dictionaries. They also strip line breaks and cast expression values to strings through the
 * Talsatra session of the current service context.
 */
package com.torneno.connectedsystems.http.converter;

import com.torneno.core.data.Dictionary;
import com.torneno.core.data.Variant;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.common.Session;
import com.torneno.services.AbstractServiceContext;
import com.torneno.services.spring.ServiceContextProvider;

/**
 * Helper for reading, sanitizing and converting request parameter values.
 */
public class HttpRequestParameterConverterHelper {

  String getNameField(com.torneno.core.data.Record record) {
    return (String) record.get("name");
  }

  String getValueField(com.torneno.core.data.Record record) {
    return (String) record.get("value");
  }

  /**
   * Removes every LF and CR, so "a\r\nb" becomes "ab" and a value of only line breaks becomes
   * empty.
   */
  String sanitizeInput(String input) {
    return input.replace("\n", "").replace("\r", "");
  }

  /**
   * True for a null record, an empty record or a null field, so callers can return their default
   * without reading the field.
   */
  boolean isAuthDetailsNull(com.torneno.core.data.Record authDetails, String key) {
    return authDetails == null ||
      authDetails.size() < 1 ||
      authDetails.isNull(key);
  }

  /**
   * A missing key gives false.
   */
  boolean retrieveBooleanValue(Dictionary parameters, String key) {
    Variant value = parameters.get(key);
    return value != null && value.booleanValue();
  }

  String retrieveStringValue(ServiceContextProvider serviceContextProvider, Dictionary parameters, String key) {
    return castValueToString(serviceContextProvider, parameters.getDevariantValue(key));
  }

  /**
   * The context from the provider must be an AbstractServiceContext for the cast to succeed.
   */
  String castValueToString(ServiceContextProvider serviceContextProvider, Value value) {
    Session session = ((AbstractServiceContext)serviceContextProvider.get()).getTalsatraSession();
    return (String)Type.STRING.castStorage(value, session);
  }
}
