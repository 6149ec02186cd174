/*
 * Builds the HTTP response record that an integration returns from an Apache response and an
 * already parsed body. The record holds the status line, the numeric status code, the headers as a
 * dictionary of strings, the content type and that body.
 */
package com.torneno.connectedsystems.http.converter;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.HttpResponseConstants;
import com.torneno.core.util.FluentDictionary;
import com.torneno.core.util.FluentRecord;

import org.apache.http.Header;
import org.apache.http.HttpResponse;

public class HttpResponseCdtGeneratorImpl implements HttpResponseCdtGenerator{
  /**
   * Resolved on first use and then cached for the life of this instance.
   */
  private Type httpResponseType;

  @Override
  public Value toHttpResponseCdt(HttpResponse httpResponse, Value body) {
    FluentRecord fluentRecord = FluentRecord.create((getHttpResponseType()));

    // A missing Content-Type header becomes an empty string, not null.
    String contentType = HttpResponseUtils.getContentType(httpResponse).orElse("");
    fluentRecord
      .put("statusLine", stringToValue(httpResponse.getStatusLine().toString()))
      .put("statusCode", Type.INTEGER.valueOf(httpResponse.getStatusLine().getStatusCode()))
      .put("headers", convertHeadersToTypedValue(httpResponse.getAllHeaders()))
      .put("contentType", stringToValue(contentType))
      .put("body", body);

    return fluentRecord.toValue();
  }

  private Type getHttpResponseType(){
    if (httpResponseType == null){
      httpResponseType = Type.getType(HttpResponseConstants.QNAME);
    }
    return httpResponseType;
  }

  private Value convertHeadersToTypedValue(Header[] headers){
    FluentDictionary fluentDictionary = new FluentDictionary();
    // Each header is put under its own name, in the order the response returns them.
    for (Header header : headers){
      fluentDictionary.put(header.getName(), stringToValue(header.getValue()));
    }
    return fluentDictionary.toValue();
  }

  private Value stringToValue(String stringValue){
    return Type.STRING.valueOf(stringValue);
  }
}
