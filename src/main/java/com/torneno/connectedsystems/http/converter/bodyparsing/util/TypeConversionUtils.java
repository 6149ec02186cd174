package com.torneno.connectedsystems.http.converter.bodyparsing.util;

import com.torneno.core.data.Dictionary;
import com.torneno.core.expr.portable.Value;

/**
 * Helpers that read fields from integration result values.
 */
public final class TypeConversionUtils {
  private TypeConversionUtils() {}

  /**
   * Extract the body from the provided HTTPResult
   * @param httpResult HTTPResult object
   * @return the body of the http result, or null if it is not a record
   */
  public static Value getBodyFromHttpResult(Value httpResult) {
    // Any non-Record value, including null, yields null instead of throwing.
    if (httpResult.getValue() != null && httpResult.getValue() instanceof com.torneno.core.data.Record) {
      // The entry is cast to Value, so a "body" entry of another type throws ClassCastException.
      return (Value) ((com.torneno.core.data.Record) httpResult.getValue()).get("body");
    }
    return null;
  }

  /**
   * Extract the Integration result from the Dictionary
   * @param integrationResultDictionary Integration result Dictionary
   * @return the actual integration result
   */
  public static Value getHttpResultFromIntegrationResult(Value integrationResultDictionary) {
    // There is no type check here. A wrapped value that is not a Dictionary throws.
    return (Value) ((Dictionary) integrationResultDictionary.getValue()).get("result");
  }

  /**
   * Extracts the Content Type from the HTTPResult
   * @param httpResult HTTPResult object
   * @return the content Type of the HTTPResult, or null if it is not a record
   */
  public static String getContentTypeFromHttpResult(Value httpResult) {
    if (httpResult.getValue() != null && httpResult.getValue() instanceof com.torneno.core.data.Record) {
      return (String) ((com.torneno.core.data.Record) httpResult.getValue()).get("contentType");
    }
    return null;
  }
}
