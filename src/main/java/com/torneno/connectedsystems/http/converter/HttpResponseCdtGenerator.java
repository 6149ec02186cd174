/*
 * Turns an HTTP response into a platform value, guided by a second value input.
 */
package com.torneno.connectedsystems.http.converter;

import com.torneno.core.expr.portable.Value;

import org.apache.http.HttpResponse;

public interface HttpResponseCdtGenerator {

    Value toHttpResponseCdt(HttpResponse response, Value dataTypeFinderInput);
}
